/*
 * Encrypts strings with AES-CBC under a caller-supplied key, using a fresh random IV for each call
 * and returning the IV and ciphertext as lowercase hex joined by a colon.
 */
package com.evdatec.signage.crypto

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The key must be 16, 24 or 32 bytes long; any other length makes cipher.init throw.
 */
class CryptoHelper(private val encryptionKey: ByteArray) {

    // Encryption Algorithm (AES with CBC and PKCS5Padding)
    private val algorithm = "AES/CBC/PKCS5Padding"

    // Function to encrypt data using the encryption key
    fun encryptData(plaintext: String): String {
        // Generate a random Initialization Vector (IV)
        val iv = ByteArray(16) // 16 bytes for AES
        SecureRandom().nextBytes(iv)

        val ivParameterSpec = IvParameterSpec(iv) // Create an IvParameterSpec object

        val secretKey = SecretKeySpec(encryptionKey, "AES") // Create a SecretKeySpec from encryption key
        val cipher = Cipher.getInstance(algorithm) // Initialize the Cipher

        // Initialize Cipher in encryption mode with the given key and IV
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec)

        // Encrypt the plaintext
        val encryptedBytes = cipher.doFinal(plaintext.toByteArray())

        // Convert the IV and encrypted data to a hexadecimal string
        val ivHex = iv.joinToString("") { "%02x".format(it) }
        // Each byte becomes two hex digits, so the IV takes 32 characters; with PKCS5 padding, a
        // 5-byte UTF-8 plaintext fills one 16-byte block, giving 32 hex characters.
        val encryptedHex = encryptedBytes.joinToString("") { "%02x".format(it) }

        // Return the IV and the encrypted hex string
        return "$ivHex:$encryptedHex"
    }

}
