/*
 * Base attribute source that stores the signed attributes document given to its package-private
 * constructor and returns it as an Optional, which is empty when null was passed.
 */
package com.garvozo.ignition.gateway.auth.web.attr;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class AbstractAttributeSource implements AttributeSource {

	private final String signedAttributesDocument;

	AbstractAttributeSource(@Nullable String signedAttributesDocument) {
		this.signedAttributesDocument = signedAttributesDocument;
	}

	@Override
	@Nonnull
	public Optional<String> getSignedAttributesDocument() {
		return Optional.ofNullable(signedAttributesDocument);
	}
}
