/*
 * Binds the activity_login layout, whose views are mostly Trace-prefixed widgets, to typed fields.
 * It covers two card-wrapped input fields with their cancel icons, a send-code text view and a
 * login card. inflate creates the tree unattached, adds it to a parent only when asked, and
 * delegates to bind. bind resolves eight child ids in a fixed order, stopping at the first one not
 * found. It then logs and throws, and only a complete set of views produces a binding whose
 * getRoot is the TraceLinearLayout.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceCardView;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

/**
 * Each public field references a view in the inflated tree. Nothing here reads or changes those
 * views; callers use the fields directly.
 */
public final class ActivityLoginBinding implements ViewBinding {
    @NonNull
    public final TraceImageView cancelCode;
    @NonNull
    public final TraceImageView cancelEmail;
    @NonNull
    public final TraceMaterialCardView emailCard;
    @NonNull
    public final EditText emailEditText;
    @NonNull
    public final TraceCardView loginButton;
    @NonNull
    public final TraceTextView sendVerificationCode;
    @NonNull
    public final TraceMaterialCardView verificationCard;
    @NonNull
    public final EditText verificationEditText;
    /**
     * The root is typed as TraceLinearLayout, so getRoot returns that subtype without a cast at
     * the call site.
     */
    @NonNull
    private final TraceLinearLayout rootView;

    /**
     * Private, and reached only through bind. The two TraceImageView, two TraceMaterialCardView
     * and two EditText parameters share types, so their positions alone decide which field each
     * view lands in.
     */
    private ActivityLoginBinding(@NonNull TraceLinearLayout traceLinearLayout, @NonNull TraceImageView traceImageView, @NonNull TraceImageView traceImageView2, @NonNull TraceMaterialCardView traceMaterialCardView, @NonNull EditText editText, @NonNull TraceCardView traceCardView, @NonNull TraceTextView traceTextView, @NonNull TraceMaterialCardView traceMaterialCardView2, @NonNull EditText editText2) {
        this.rootView = traceLinearLayout;
        this.cancelCode = traceImageView;
        this.cancelEmail = traceImageView2;
        this.emailCard = traceMaterialCardView;
        this.emailEditText = editText;
        this.loginButton = traceCardView;
        this.sendVerificationCode = traceTextView;
        this.verificationCard = traceMaterialCardView2;
        this.verificationEditText = editText2;
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View view) {
        // i is updated to each id just before its lookup. If, say, the login button is missing, i
        // equals R.id.loginButton when control falls through to the error lines.
        int i = R.id.cancel_code;
        // The lookup searches the children of view and returns null on no match. The cast then
        // requires the found view to be a TraceImageView, or a ClassCastException is thrown.
        TraceImageView traceImageView = (TraceImageView) ViewBindings.findChildViewById(view, R.id.cancel_code);
        if (traceImageView != null) {
            i = R.id.cancel_email;
            TraceImageView traceImageView2 = (TraceImageView) ViewBindings.findChildViewById(view, R.id.cancel_email);
            if (traceImageView2 != null) {
                i = R.id.emailCard;
                TraceMaterialCardView traceMaterialCardView = (TraceMaterialCardView) ViewBindings.findChildViewById(view, R.id.emailCard);
                if (traceMaterialCardView != null) {
                    i = R.id.emailEditText;
                    EditText editText = (EditText) ViewBindings.findChildViewById(view, R.id.emailEditText);
                    if (editText != null) {
                        i = R.id.loginButton;
                        TraceCardView traceCardView = (TraceCardView) ViewBindings.findChildViewById(view, R.id.loginButton);
                        if (traceCardView != null) {
                            i = R.id.sendVerificationCode;
                            TraceTextView traceTextView = (TraceTextView) ViewBindings.findChildViewById(view, R.id.sendVerificationCode);
                            if (traceTextView != null) {
                                i = R.id.verificationCard;
                                TraceMaterialCardView traceMaterialCardView2 = (TraceMaterialCardView) ViewBindings.findChildViewById(view, R.id.verificationCard);
                                if (traceMaterialCardView2 != null) {
                                    i = R.id.verificationEditText;
                                    EditText editText2 = (EditText) ViewBindings.findChildViewById(view, R.id.verificationEditText);
                                    if (editText2 != null) {
                                        // The root itself is not looked up; view is cast directly,
                                        // so it must be a TraceLinearLayout or a
                                        // ClassCastException is thrown.
                                        return new ActivityLoginBinding((TraceLinearLayout) view, traceImageView, traceImageView2, traceMaterialCardView, editText, traceCardView, traceTextView, traceMaterialCardView2, editText2);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. The message names that view, and a
        // NullPointerException is thrown.
        ErrorLogger.logError("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
        // getResourceName turns the numeric id in i into its resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean z) {
        // Inflates with viewGroup only to resolve layout parameters. Attaching is decided by z,
        // and addView on a null viewGroup throws a NullPointerException.
        View inflate = layoutInflater.inflate(R.layout.activity_login, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        // bind runs after any addView, so a missing view throws after the tree has already joined
        // viewGroup.
        return bind(inflate);
    }

    @Override
    @NonNull
    public TraceLinearLayout getRoot() {
        // Returns the root passed to bind, unchanged.
        return this.rootView;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater layoutInflater) {
        // Uses no parent and no attachment, leaving placement of the root to the caller.
        return inflate(layoutInflater, null, false);
    }
}
