/*
 * Drives a test screen that encrypts typed text through KeystoreHelper, shows and stores the
 * ciphertext, and decrypts it back on request. onCreate first binds the views, then checks
 * keystore support, then restores the last ciphertext from SharedPreferences, and only then wires
 * the buttons. That order matters because each later step writes to the view fields that initViews
 * fills. The field lastEncrypted is the state the handlers share: encrypt sets and saves it,
 * decrypt and copy read it, and delete-key clears it and its stored copy.
 */
package com.jaltaria.rcloud;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.jaltaria.rcloud.utils.KeystoreHelper;

/**
 * Android Keystore 测试 Activity
 */
public final class KeystoreTestActivity extends AppCompatActivity {
    /**
     * View references are null until initViews runs, and the other methods use them without null
     * checks, so initViews must come first.
     */
    @Nullable
    private EditText etInput;
    @Nullable
    private TextView tvSupportStatus;
    @Nullable
    private TextView tvEncrypted;
    @Nullable
    private TextView tvDecrypted;
    @Nullable
    private Button btnEncrypt;
    @Nullable
    private Button btnDecrypt;
    @Nullable
    private Button btnCopy;
    @Nullable
    private Button btnDeleteKey;

    /**
     * Latest ciphertext, or an empty string when there is none; the decrypt and copy handlers test
     * for length zero rather than null.
     */
    private String lastEncrypted = "";

    // SharedPreferences相关常量
    private final String PREFS_NAME = "keystore_test_prefs";
    /**
     * Preference key in the PREFS_NAME file that holds lastEncrypted, so it survives restarts of
     * the activity.
     */
    private final String KEY_ENCRYPTED_DATA = "encrypted_data";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews, because findViewById searches the content
        // view set here.
        this.setContentView(R.layout.activity_keystore_test);
        this.initViews();
        this.checkKeystoreSupport();
        this.loadSavedData();
        this.setupListeners();
    }

    private final void initViews() {
        View view = this.findViewById(R.id.etInput);
        this.etInput = (EditText)view;
        view = this.findViewById(R.id.tvSupportStatus);
        this.tvSupportStatus = (TextView)view;
        view = this.findViewById(R.id.tvEncrypted);
        this.tvEncrypted = (TextView)view;
        view = this.findViewById(R.id.tvDecrypted);
        this.tvDecrypted = (TextView)view;
        view = this.findViewById(R.id.btnEncrypt);
        this.btnEncrypt = (Button)view;
        view = this.findViewById(R.id.btnDecrypt);
        this.btnDecrypt = (Button)view;
        view = this.findViewById(R.id.btnCopy);
        this.btnCopy = (Button)view;
        view = this.findViewById(R.id.btnDeleteKey);
        this.btnDeleteKey = (Button)view;
    }

    private final void checkKeystoreSupport() {
        // The result only changes the status text and whether the encrypt and decrypt buttons are
        // enabled; copy and delete-key stay active either way.
        boolean isSupported = KeystoreHelper.INSTANCE.isKeystoreSupported();
        TextView supportStatus;
        if (isSupported) {
            supportStatus = this.tvSupportStatus;
            supportStatus.setText("✓ Keystore 支持 (Android " + Build.VERSION.SDK_INT + ")");
            supportStatus = this.tvSupportStatus;
            supportStatus.setTextColor(this.getColor(android.R.color.holo_green_dark));
        } else {
            supportStatus = this.tvSupportStatus;
            supportStatus.setText("✗ Keystore 不支持 (需要 Android 6.0+)");
            supportStatus = this.tvSupportStatus;
            supportStatus.setTextColor(this.getColor(android.R.color.holo_red_dark));
            // Without keystore support, encryption and decryption cannot be tested
            Button button = this.btnEncrypt;
            button.setEnabled(false);
            button = this.btnDecrypt;
            button.setEnabled(false);
        }

    }

    private final void setupListeners() {
        Button button = this.btnEncrypt;
        // The handlers are static and take the activity explicitly, so each lambda passes this
        // along with the clicked view.
        button.setOnClickListener(v -> KeystoreTestActivity.handleEncrypt(this, v));
        button = this.btnDecrypt;
        button.setOnClickListener(v -> KeystoreTestActivity.handleDecrypt(this, v));
        button = this.btnCopy;
        button.setOnClickListener(v -> KeystoreTestActivity.handleCopy(this, v));
        button = this.btnDeleteKey;
        button.setOnClickListener(v -> KeystoreTestActivity.handleDeleteKey(this, v));
    }

    private final void loadSavedData() {
        // The same file name and key are used by the save and clear methods.
        SharedPreferences prefs = this.getSharedPreferences(this.PREFS_NAME, Context.MODE_PRIVATE);
        // The default of "" makes a missing key look the same as no saved data, and the null guard
        // below keeps lastEncrypted non-null.
        String saved = prefs.getString(this.KEY_ENCRYPTED_DATA, "");
        if (saved == null) {
            saved = "";
        }

        this.lastEncrypted = saved;
        // Only a non-empty saved value replaces the layout's text, showing the ciphertext and a
        // prompt to try decrypting it.
        if (this.lastEncrypted.length() > 0) {
            TextView textView = this.tvEncrypted;
            textView.setText(this.lastEncrypted);
            textView = this.tvDecrypted;
            textView.setText("检测到保存的加密数据，点击解密测试");
        }

    }

    private final void saveEncryptedData(String encrypted) {
        // apply() writes asynchronously; the value written here is what loadSavedData restores on
        // the next onCreate.
        this.getSharedPreferences(this.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(this.KEY_ENCRYPTED_DATA, encrypted).apply();
    }

    private final void clearSavedData() {
        // Only the key is removed, so the next loadSavedData reads the "" default and leaves the
        // views unchanged.
        this.getSharedPreferences(this.PREFS_NAME, Context.MODE_PRIVATE).edit().remove(this.KEY_ENCRYPTED_DATA).apply();
    }

    private static final void handleEncrypt(KeystoreTestActivity activity, View view) {
        EditText input = activity.etInput;
        String plaintext = input.getText().toString();
        // Empty input is rejected before any keystore call.
        if (plaintext.length() == 0) {
            Toast.makeText(activity, "请输入要加密的文本", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // lastEncrypted is replaced only if encrypt returns; on an exception it keeps the
                // previous ciphertext, so decrypt still works on that older value even though
                // tvEncrypted now shows the error.
                activity.lastEncrypted = KeystoreHelper.INSTANCE.encrypt(plaintext);
                String encrypted = activity.lastEncrypted;
                TextView textView = activity.tvEncrypted;
                textView.setText(encrypted);
                textView = activity.tvDecrypted;
                textView.setText("等待解密...");
                // The ciphertext is persisted only on success, after it is displayed.
                activity.saveEncryptedData(activity.lastEncrypted);
                Toast.makeText(activity, "加密成功", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                TextView textView = activity.tvEncrypted;
                textView.setText("加密失败: " + e.getMessage());
                Toast.makeText(activity, "加密失败", Toast.LENGTH_SHORT).show();
            }

        }
    }

    private static final void handleDecrypt(KeystoreTestActivity activity, View view) {
        // Blocks the keystore call when nothing has been encrypted or restored yet.
        if (activity.lastEncrypted.length() == 0) {
            Toast.makeText(activity, "请先加密文本", Toast.LENGTH_SHORT).show();
        } else {
            TextView textView;
            try {
                // The decrypted text goes only to tvDecrypted; lastEncrypted stays as it is, so
                // decrypt can be pressed repeatedly.
                String plaintext = KeystoreHelper.INSTANCE.decrypt(activity.lastEncrypted);
                textView = activity.tvDecrypted;
                textView.setText(plaintext);
                Toast.makeText(activity, "解密成功", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any exception from decrypt is shown with its message in place of the plaintext.
                textView = activity.tvDecrypted;
                textView.setText("解密失败: " + e.getMessage());
                Toast.makeText(activity, "解密失败", Toast.LENGTH_SHORT).show();
            }

        }
    }

    private static final void handleCopy(KeystoreTestActivity activity, View view) {
        if (activity.lastEncrypted.length() == 0) {
            Toast.makeText(activity, "没有可复制的加密结果", Toast.LENGTH_SHORT).show();
        } else {
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("加密结果", activity.lastEncrypted));
            Toast.makeText(activity, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
        }
    }

    private static final void handleDeleteKey(KeystoreTestActivity activity, View view) {
        try {
            // Local state, views and the stored ciphertext are reset only after deleteKey returns;
            // if it throws, all of them remain as they were.
            KeystoreHelper.INSTANCE.deleteKey();
            activity.lastEncrypted = "";
            TextView textView = activity.tvEncrypted;
            textView.setText("密钥已删除，请重新加密");
            textView = activity.tvDecrypted;
            textView.setText("等待解密...");
            activity.clearSavedData();
            Toast.makeText(activity, "密钥已删除", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, "删除密钥失败", Toast.LENGTH_SHORT).show();
        }

    }
}
