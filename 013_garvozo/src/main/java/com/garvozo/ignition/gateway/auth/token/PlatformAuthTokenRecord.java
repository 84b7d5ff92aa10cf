package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;

import java.lang.reflect.Type;
import java.time.Instant;

/**
 * A {@link AuthTokenRecord} concrete implementation.
 */
public class PlatformAuthTokenRecord extends AuthTokenRecord {
    private static final long serialVersionUID = 1L;

    /**
     * Lazily built and transient, so it is never serialized and is rebuilt after deserialization.
     * Concurrent first calls may each build it, which is harmless because the result is identical.
     */
    private transient String toString;

    private PlatformAuthTokenRecord(
        Id id, Instant created, Instant touched, WebAuthUserContext webAuthUserContext) {
        super(id, created, touched, webAuthUserContext);
    }

    /**
     * A builder for constructing {@link PlatformAuthTokenRecord} instances.
     */
    public static class Builder extends AuthTokenRecord.Builder<PlatformAuthTokenRecord, Builder> {
        private Builder() {
        }

        private Builder(PlatformAuthTokenRecord authTokenRecord) {
            super(authTokenRecord);
        }

        @Override
        protected Builder thisBuilder() {
            return this;
        }

        @Override
        protected PlatformAuthTokenRecord build(
            Id id, Instant created, Instant touched, WebAuthUserContext webAuthUserContext) {
            // This is the only path to the private constructor, so records are created only
            // through the builder.
            return new PlatformAuthTokenRecord(id, created, touched, webAuthUserContext);
        }
    }

    /**
     * Gets a new builder for constructing a {@link PlatformAuthTokenRecord} instance.
     *
     * @return a new {@link PlatformAuthTokenRecord} builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Gets a pre-initialized builder for constructing a {@link PlatformAuthTokenRecord} instance.
     *
     * @param authTokenRecord the {@link PlatformAuthTokenRecord} to pre-initialize the builder with
     *
     * @return a pre-initialized {@link PlatformAuthTokenRecord} builder
     */
    public static Builder builder(PlatformAuthTokenRecord authTokenRecord) {
        return new Builder(authTokenRecord);
    }

    /**
     * A Gson adapter for a {@link PlatformAuthTokenRecord}.
     */
    public static class GsonAdapter extends AuthTokenRecord.GsonAdapter<PlatformAuthTokenRecord, Builder> {
        @Override
        protected Builder deserializeInternal(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // This record type adds no fields, so a fresh builder is enough; the base adapter
            // fills in the shared fields.
            return PlatformAuthTokenRecord.builder();
        }
    }

    @Override
    public String toString() {
        if (this.toString == null) {
            // The user context is left out so the string never exposes user details in logs.
            this.toString =
                "PlatformAuthTokenRecord{" +
                    "id=" + getId().encode() + ", " +
                    "created=" + getCreated() + ", " +
                    "touched=" + getTouched() +
                    "}";
        }
        return toString;
    }
}
