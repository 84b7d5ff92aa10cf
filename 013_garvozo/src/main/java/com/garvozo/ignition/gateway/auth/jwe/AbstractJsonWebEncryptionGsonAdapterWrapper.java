/*
 * Keeps the wrapped adapter in a final field, rejects null at construction and returns it from
 * getGsonAdapter, so the delegate never changes; concrete subclasses still provide
 * setupJweForDecrypt and setupJweForEncrypt.
 */
package com.garvozo.ignition.gateway.auth.jwe;

import java.util.Objects;

import javax.annotation.Nonnull;

public abstract class AbstractJsonWebEncryptionGsonAdapterWrapper<T, GsonAdapterT extends GsonAdapter<T>>
	implements JsonWebEncryptionGsonAdapterWrapper<T, GsonAdapterT>
{
	@Nonnull
	private final GsonAdapterT gsonAdapter;

	protected AbstractJsonWebEncryptionGsonAdapterWrapper(@Nonnull GsonAdapterT gsonAdapter) {
		this.gsonAdapter = Objects.requireNonNull(gsonAdapter, "gsonAdapter cannot be null");
	}

	@Nonnull
	@Override
	public GsonAdapterT getGsonAdapter() {
		return gsonAdapter;
	}
}
