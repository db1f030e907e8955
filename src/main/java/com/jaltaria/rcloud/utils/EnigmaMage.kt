package com.jaltaria.rcloud.utils

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 上报数据加密
 *
 * Encrypts request payloads for the backend (used for the "data" field of api/duration). The
 * scheme is AES-256-GCM with a 128-bit tag and a fresh random 12-byte IV per call; the key is the
 * SHA-256 digest of [SHARED_KEY_SEED], which the server holds as well. The result has the same
 * shape as KeystoreHelper's: Base64(iv) + ":" + Base64(ciphertext + tag), both NO_WRAP, so it can
 * travel as a plain form field.
 */
object EnigmaMage {

    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_LENGTH = 12
    private const val TAG_LENGTH_BITS = 128
    private const val SHARED_KEY_SEED = "rcloud-api-duration-v1"

    private val secretKey: SecretKeySpec by lazy {
        val keyBytes = MessageDigest.getInstance("SHA-256")
            .digest(SHARED_KEY_SEED.toByteArray(Charsets.UTF_8))
        SecretKeySpec(keyBytes, "AES")
    }

    private val random = SecureRandom()

    /**
     * Same input gives a different output on every call because of the random IV. Crypto errors are
     * thrown to the caller, which reports them as a failed request.
     */
    fun encrypt(plainText: String): String {
        val iv = ByteArray(IV_LENGTH).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(TAG_LENGTH_BITS, iv))
        val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" +
            Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }
}
