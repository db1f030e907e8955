/*
 * Encrypts and decrypts strings with an AES/GCM key kept in the Android Keystore under one fixed
 * alias. encrypt and decrypt both fetch the key through getOrCreateSecretKey, which generates it
 * on first use, so no setup call is needed. After deleteKey, the next call creates a different
 * key, and earlier ciphertext no longer decrypts. Ciphertext is one string: the Base64 IV, a
 * colon, then the Base64 encrypted bytes. encrypt and decrypt log a failure and rethrow the
 * original exception.
 */
package com.jaltaria.rcloud.utils;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Android Keystore 加密工具类
 * 用于安全地存储和检索敏感数据
 */
public final class KeystoreHelper {

        public static final KeystoreHelper INSTANCE = new KeystoreHelper();
        
        // 加密相关常量
        private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
        /**
         * Every encrypt and decrypt call uses this one alias, so changing it leaves all stored
         * ciphertext tied to a key that is no longer looked up.
         */
        private static final String KEY_ALIAS = "PlaytimeEncryptionKey";
        /**
         * The key is created for GCM with no padding, and keystore keys accept only the modes they
         * were created for, so this string has to match that spec.
         */
        private static final String TRANSFORMATION = "AES/GCM/NoPadding";
        private static final int KEY_SIZE = 256;
        private static final String TAG = "KeystoreHelper";
    
        private KeystoreHelper() {}
        
        /**
         * 检查设备是否支持Keystore
         */
        public final boolean isKeystoreSupported() {
            return true;
        }
        
        /**
         * 创建新的密钥
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        private final SecretKey createSecretKey() throws InvalidAlgorithmParameterException,
                NoSuchAlgorithmException,
                NoSuchProviderException {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);

            // The key material is generated inside the keystore. Requiring randomized encryption
            // means the cipher picks the IV on encrypt, which encrypt then reads back rather than
            // supplying its own.
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(false)
                    .setRandomizedEncryptionRequired(true)
                    .build();

            keyGenerator.init(keyGenParameterSpec);

            return keyGenerator.generateKey();

        }
        
        /**
         * 获取或创建密钥
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        private final SecretKey getOrCreateSecretKey() throws IOException,
                InvalidAlgorithmParameterException,
                KeyStoreException,
                NoSuchAlgorithmException,
                NoSuchProviderException,
                UnrecoverableEntryException,
                CertificateException {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);

            // An AndroidKeyStore instance has to be loaded, with null parameters, before its
            // entries can be read.
            keyStore.load(null);

            KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
            // A missing alias and an entry of another type both lead to a new key being generated
            // under the same alias.
            KeyStore.SecretKeyEntry existingKey = entry instanceof KeyStore.SecretKeyEntry
                    ? (KeyStore.SecretKeyEntry) entry
                    : null;

            SecretKey currentKey = existingKey != null ? existingKey.getSecretKey() : null;

            if (currentKey != null) {
                return currentKey;
            } else {
                return createSecretKey();

            }
        }
        
        /**
         * 加密字符串
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        public final String encrypt(String source) {
            try {
                SecretKey secretKey = getOrCreateSecretKey();
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                // The IV exists only after init, and it is stored with the output because decrypt
                // needs the same IV.
                byte[] iv = cipher.getIV();
                byte[] plainBytes = source.getBytes(Charsets.UTF_8);
                // With GCM, doFinal returns the ciphertext with the authentication tag appended.
                byte[] encryptedBytes = cipher.doFinal(plainBytes);
        
            // 组合IV和加密数据
            return android.util.Base64.encodeToString(iv, android.util.Base64.NO_WRAP) + ":" +
                    android.util.Base64.encodeToString(encryptedBytes, android.util.Base64.NO_WRAP);
            } catch (Exception e) {
                Log.e(KeystoreHelper.TAG, "加密失败: " + e.getMessage(), e);
                // sneakyThrow rethrows the original exception, checked or not. The throw keyword
                // here only tells the compiler that the method ends.
                throw sneakyThrow(e);
            }
        }
        
        /**
         * 解密字符串
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        public final String decrypt(String encryptedString) {
            try {
                // Base64 output never contains ':', so valid input splits into exactly two parts.
                // "a:b:c", text without a colon and the empty string are all rejected.
                List<String> parts = StringsKt.split(encryptedString, new String[]{":"}, false, 0);
            if (parts.size() != 2) {
                throw new IllegalArgumentException("加密格式错误");
            }
            
            byte[] iv = android.util.Base64.decode(
                    parts.get(0), 
                    android.util.Base64.NO_WRAP);
            byte[] encryptedData = android.util.Base64.decode(
                    parts.get(1), 
                    android.util.Base64.NO_WRAP);
            
            // If no key exists, this creates one, and the tag check below then fails for any older
            // data.
            SecretKey secretKey = getOrCreateSecretKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The tag length is 128 bits. doFinal throws AEADBadTagException when the tag does not
            // match, as with altered data or a different key.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
            
            byte[] ret = cipher.doFinal(encryptedData);
            return new String( Objects.requireNonNull(ret), 
                    Charsets.UTF_8);
            } catch (Exception e) {
                Log.e(KeystoreHelper.TAG, "解密失败: " + e.getMessage(), e);
                throw sneakyThrow(e);
            }
        }
        
        /**
         * 删除密钥
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        public final void deleteKey() {
            try {
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);

                keyStore.load(null);

                keyStore.deleteEntry(KEY_ALIAS);
                Log.d(KeystoreHelper.TAG, "密钥已删除");
            } catch (Exception e) {
                // Errors are only logged here, so a failed delete does not reach the caller.
                Log.e(KeystoreHelper.TAG, "删除密钥失败: " + e.getMessage(), e);
            }
        }

        // 原样重新抛出异常，无需声明受检异常
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased at run time, so no ClassCastException occurs and the
            // exception leaves as its real type.
            throw (T) thrown;
        }
}
