/*
 * Keeps one EC P-256 key pair under a fixed alias in the Android keystore. From its public key it
 * derives a short fingerprint, a Base64 form and a hex SHA-256 key id, and it signs payloads with
 * its private key. Every public call loads the keystore and creates the key if it is missing, so
 * no setup call has to come first. Repeated calls therefore return values from the same key.
 */
package com.cydenia.vehicleconnect.agent

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

object DeviceIdentity {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "vehicle-connect-agent-p0"

    /**
     * Uses the same digest as keyId, so the fingerprint is the first six bytes of keyId in
     * uppercase with colons, e.g. keyId "ab12cd..." gives "AB:12:CD:...".
     */
    fun loadOrCreateFingerprint(): String = fingerprint(publicKeyBytes())

    fun publicKeyBase64(): String = Base64.getEncoder().encodeToString(publicKeyBytes())

    /**
     * Gives 64 lowercase hex characters; the %02x format treats a negative Byte as unsigned, so
     * each byte is always two digits.
     */
    fun keyId(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(publicKeyBytes())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns the DER-encoded ECDSA signature over the UTF-8 bytes as standard Base64, looking the
     * key up afresh on each call.
     */
    fun sign(payload: String): String {
        val store = loadKeyStore()
        ensureKey(store)
        val key = requireNotNull(store.getKey(ALIAS, null))
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(key as PrivateKey)
        signature.update(payload.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(signature.sign())
    }

    private fun publicKeyBytes(): ByteArray {
        val store = loadKeyStore()
        ensureKey(store)
        // Reads the public key from the certificate the keystore holds for the pair; encoded gives
        // its X.509 form.
        return requireNotNull(store.getCertificate(ALIAS)).publicKey.encoded
    }

    private fun loadKeyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    // Creates the EC signing key pair in the Android keystore on first use.
    private fun ensureKey(store: KeyStore) {
        // Returning early keeps the existing pair, so a second call never replaces the key.
        if (store.containsAlias(ALIAS)) return
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        generator.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build()
        )
        generator.generateKeyPair()
    }

    // Short human-readable fingerprint: first 6 bytes of the SHA-256 digest, colon-separated hex.
    private fun fingerprint(publicKey: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(publicKey).take(6).joinToString(":") {
            "%02X".format(it)
        }
}
