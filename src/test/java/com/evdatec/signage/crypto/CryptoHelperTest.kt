/*
 * Checks that CryptoHelper.encryptData returns the hex IV and the hex ciphertext joined by a
 * colon, with a fresh IV on each call, and that standard AES/CBC/PKCS5 decryption with the same
 * key gives back the text.
 */
package com.evdatec.signage.crypto

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CryptoHelperTest {

    @Test
    fun encryptDataDecryptsBackWithTheKeyAndDiffersBetweenCalls() {
        val key = ByteArray(16) { it.toByte() }
        val first = CryptoHelper(key).encryptData("screen ABC123")
        assertNotEquals(first, CryptoHelper(key).encryptData("screen ABC123"))
        // 32 hex digits is 16 bytes on each side: one AES block of IV, and one block of ciphertext
        // because the 13-byte text is padded to 16.
        assertTrue(first, first.matches(Regex("[0-9a-f]{32}:[0-9a-f]{32}")))

        val (iv, data) = first.split(":").map { hex -> hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray() }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        assertEquals("screen ABC123", String(cipher.doFinal(data)))
    }
}
