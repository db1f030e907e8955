/*
 * Binds the activity_keystore_test layout, made up of four buttons, an input field and three text
 * views, to typed fields under a LinearLayout root. inflate builds the tree unattached, may add it
 * to a parent, then calls bind. bind finds the eight children by id one after another and
 * constructs the binding only when all exist. If any is missing it logs, then throws.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;

import unnamed.ErrorLogger;

/**
 * The eight public fields plus the private root are assigned once, in the constructor, and never
 * change afterwards.
 */
public final class ActivityKeystoreTestBinding implements ViewBinding {
    @NonNull
    public final Button btnCopy;
    @NonNull
    public final Button btnDecrypt;
    @NonNull
    public final Button btnDeleteKey;
    @NonNull
    public final Button btnEncrypt;
    @NonNull
    public final EditText etInput;
    @NonNull
    public final TextView tvDecrypted;
    @NonNull
    public final TextView tvEncrypted;
    @NonNull
    public final TextView tvSupportStatus;
    @NonNull
    private final LinearLayout rootView;

    /**
     * Called only from bind. The argument order must match the field assignments: for example,
     * button4 becomes btnEncrypt and textView3 becomes tvSupportStatus.
     */
    private ActivityKeystoreTestBinding(@NonNull LinearLayout linearLayout, @NonNull Button button, @NonNull Button button2, @NonNull Button button3, @NonNull Button button4, @NonNull EditText editText, @NonNull TextView textView, @NonNull TextView textView2, @NonNull TextView textView3) {
        this.rootView = linearLayout;
        this.btnCopy = button;
        this.btnDecrypt = button2;
        this.btnDeleteKey = button3;
        this.btnEncrypt = button4;
        this.etInput = editText;
        this.tvDecrypted = textView;
        this.tvEncrypted = textView2;
        this.tvSupportStatus = textView3;
    }

    @NonNull
    public static ActivityKeystoreTestBinding bind(@NonNull View view) {
        // Before each lookup, i is set to the id about to be searched, so after any null result it
        // still names that missing view.
        int i = R.id.btnCopy;
        Button button = (Button) ViewBindings.findChildViewById(view, R.id.btnCopy);
        if (button != null) {
            i = R.id.btnDecrypt;
            Button button2 = (Button) ViewBindings.findChildViewById(view, R.id.btnDecrypt);
            if (button2 != null) {
                i = R.id.btnDeleteKey;
                Button button3 = (Button) ViewBindings.findChildViewById(view, R.id.btnDeleteKey);
                if (button3 != null) {
                    i = R.id.btnEncrypt;
                    Button button4 = (Button) ViewBindings.findChildViewById(view, R.id.btnEncrypt);
                    if (button4 != null) {
                        i = R.id.etInput;
                        EditText editText = (EditText) ViewBindings.findChildViewById(view, R.id.etInput);
                        if (editText != null) {
                            i = R.id.tvDecrypted;
                            TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.tvDecrypted);
                            if (textView != null) {
                                i = R.id.tvEncrypted;
                                TextView textView2 = (TextView) ViewBindings.findChildViewById(view, R.id.tvEncrypted);
                                if (textView2 != null) {
                                    i = R.id.tvSupportStatus;
                                    TextView textView3 = (TextView) ViewBindings.findChildViewById(view, R.id.tvSupportStatus);
                                    if (textView3 != null) {
                                        // view is cast to LinearLayout here, so a layout with a
                                        // different root class throws ClassCastException rather
                                        // than reaching the logging path.
                                        return new ActivityKeystoreTestBinding((LinearLayout) view, button, button2, button3, button4, editText, textView, textView2, textView3);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Logs the missing resource name and throws a NullPointerException.
        ErrorLogger.logError("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
        // The message is built a second time from i, so the thrown text matches what was logged.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    @NonNull
    public static ActivityKeystoreTestBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean z) {
        // Inflates against viewGroup for layout parameters without attaching. If z is true, the
        // view is added as the parent's last child, which requires viewGroup to be non-null.
        View inflate = layoutInflater.inflate(R.layout.activity_keystore_test, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        // A failed lookup throws after addView, leaving the inflated tree inside viewGroup.
        return bind(inflate);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the LinearLayout root given to bind, so callers can pass it to setContentView.
        return this.rootView;
    }

    @NonNull
    public static ActivityKeystoreTestBinding inflate(@NonNull LayoutInflater layoutInflater) {
        // Inflates with no parent and no attachment, which suits a caller that sets the root as
        // the activity content.
        return inflate(layoutInflater, null, false);
    }
}
