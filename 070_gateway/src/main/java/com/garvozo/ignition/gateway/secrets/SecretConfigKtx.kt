package com.garvozo.ignition.gateway.secrets

import com.garvozo.ignition.gateway.model.GatewayContext

object SecretConfigKtx {

    /**
     * Attempts to examine the content of the secret and return the data as a byte array. If reading the
     * plaintext fails, a [Result.failure] instance is returned.
     */
    fun SecretConfig.getPlaintextBytes(context: GatewayContext): Result<ByteArray> = Secret.create(context, this).runCatching {
        // The bytes are copied before use closes the plaintext, so the returned array stays
        // readable after the plaintext is released.
        plaintext.use { it.bytes.copyOf() }
    }

    /**
     * Attempts to examine the content of the secret and return the data as a decoded UTF-8 String. If reading the
     * plaintext fails, a [Result.failure] instance is returned.
     */
    fun SecretConfig.getPlaintextString(context: GatewayContext): Result<String> {
        // A failure from reading the bytes passes through unchanged; decoding runs only on
        // success.
        return getPlaintextBytes(context).map { it.decodeToString() }
    }

    /**
     * Converts the [String] into a [SecretConfig] instance. Effectively the instance that this
     * function is called on is reduced to plaintext before being encrypted at rest by the system encryption service.
     */
    fun String.toSecretConfig(context: GatewayContext): Result<SecretConfig> = Plaintext.fromString(this).let { plaintext ->
        kotlin.runCatching {
            // Only encryption is wrapped in runCatching, so a failure there becomes a
            // Result.failure instead of a thrown exception.
            context.systemEncryptionService.encryptToJson(plaintext).let(SecretConfig::embedded)
        }
    }
}
