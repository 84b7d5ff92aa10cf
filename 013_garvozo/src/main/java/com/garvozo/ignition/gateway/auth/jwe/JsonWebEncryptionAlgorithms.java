/*
 * Pairs a JWE key management algorithm with a content encryption algorithm and applies the pair to
 * jose4j JsonWebEncryption objects. Each constant builds two permit-only AlgorithmConstraints from
 * its identifiers once, at construction. applyConstraints limits a JWE to exactly those
 * algorithms, as needed before decrypting, and applyHeaders writes them as the alg and enc
 * headers, as needed before encrypting. Both return the constant, so calls can chain.
 */
package com.garvozo.ignition.gateway.auth.jwe;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.JsonWebEncryption;

/**
 * Helper enum for applying the expected algorithms used for encrypting and decrypting data
 */
public enum JsonWebEncryptionAlgorithms {
	// @formatter:off
	A256KW_WITH_AES_256_GCM(
		"A256KW",
		"A256GCM"
	),
	/**
	 * Uses PBES2 password-based key wrapping, with the same AES-256-GCM content encryption as the
	 * first constant.
	 */
	PBES2_HS512_A256KW_WITH_AES_256_GCM(
		"PBES2-HS512+A256KW",
		"A256GCM"
	);
	// @formatter:on

	@Nonnull
	private final String keyManagementAlgorithmIdentifier;

	@Nonnull
	private final String contentEncryptionAlgorithmIdentifier;

	/**
	 * Built once per constant and reused for every JWE passed to applyConstraints.
	 */
	@Nonnull
	private final AlgorithmConstraints keyManagementAlgorithmConstraints;

	@Nonnull
	private final AlgorithmConstraints contentEncryptionAlgorithmConstraints;

	JsonWebEncryptionAlgorithms(
		@Nonnull String keyManagementAlgorithmIdentifier,
		@Nonnull String contentEncryptionAlgorithmIdentifier
	) {
		this.keyManagementAlgorithmIdentifier = Objects.requireNonNull(
			keyManagementAlgorithmIdentifier,
			"keyManagementAlgorithmIdentifier cannot be null"
		);
		this.contentEncryptionAlgorithmIdentifier = Objects.requireNonNull(
			contentEncryptionAlgorithmIdentifier,
			"contentEncryptionAlgorithmIdentifier cannot be null"
		);
		keyManagementAlgorithmConstraints = new AlgorithmConstraints(
			AlgorithmConstraints.ConstraintType.PERMIT,
			this.keyManagementAlgorithmIdentifier
		);
		contentEncryptionAlgorithmConstraints = new AlgorithmConstraints(
			AlgorithmConstraints.ConstraintType.PERMIT,
			this.contentEncryptionAlgorithmIdentifier
		);
	}

	@Nonnull
	public JsonWebEncryptionAlgorithms applyConstraints(@Nonnull JsonWebEncryption jwe) {
		jwe.setAlgorithmConstraints(keyManagementAlgorithmConstraints);
		jwe.setContentEncryptionAlgorithmConstraints(contentEncryptionAlgorithmConstraints);
		return this;
	}

	@Nonnull
	public JsonWebEncryptionAlgorithms applyHeaders(@Nonnull JsonWebEncryption jwe) {
		jwe.setAlgorithmHeaderValue(keyManagementAlgorithmIdentifier);
		jwe.setEncryptionMethodHeaderParameter(contentEncryptionAlgorithmIdentifier);
		return this;
	}
}
