/*
 * Binds the generic auth token routes to PlatformAuthTokenRecord. It builds one Gson instance that
 * can read and write both the record and a response that wraps a list of records, and it supplies
 * the class objects and the list-wrapping factory that the base routes use. Concrete subclasses
 * still have to provide the token manager. The routes class and the nested response adapter each
 * have their own factory, and each one wraps the given list in a new response.
 */
package com.garvozo.ignition.gateway.auth.token;

import java.util.List;

/**
 * An extension of {@link AuthTokenRoutes} that consumes {@link PlatformAuthTokenRecord}. It overrides
 * {@link #getAuthTokenRecordType} and {@link #getAuthTokenRecordsResponseType} to provide a specific implementation of
 * {@link PlatformAuthTokenRecord} for serialization and deserialization. It creates its own {@link AuthTokenRecordsResponse}.
 */
public abstract class PlatformAuthTokenRoutes
        extends AuthTokenRoutes<PlatformAuthTokenRecord, PlatformAuthTokenRoutes.AuthTokenRecordsResponse> {
        protected PlatformAuthTokenRoutes() {
        // The Gson is created once and passed to the base class; both adapters have to be
        // registered before create(), because the record and the list response are each mapped by
        // their own adapter.
        super(
                newGsonBuilder()
                        .registerTypeAdapter(
                                PlatformAuthTokenRecord.class, new PlatformAuthTokenRecord.GsonAdapter())
                        .registerTypeAdapter(
                                PlatformAuthTokenRoutes.AuthTokenRecordsResponse.class,
                                new PlatformAuthTokenRoutes.AuthTokenRecordsResponse.GsonAdapter()).create());
    }

    /**
     * Left abstract so that each concrete route set supplies the manager whose records it exposes;
     * the wildcards accept any builder type and change-event context type.
     */
    @Override
    protected abstract AuthTokenManager<PlatformAuthTokenRecord, ?, ?> getAuthTokenManager();

    @Override
    protected Class<PlatformAuthTokenRecord> getAuthTokenRecordType() {
        return PlatformAuthTokenRecord.class;
    }

    /**
     * An encapsulating {@link PlatformAuthTokenRoutes} record response.
     */
    protected static class AuthTokenRecordsResponse
            extends AuthTokenRoutes.AuthTokenRecordsResponse<PlatformAuthTokenRecord> {
        /**
         * Package-private, so code outside this package gets responses only through the factory
         * methods.
         */
        AuthTokenRecordsResponse(List<PlatformAuthTokenRecord> authTokenRecords) {
            super(authTokenRecords);
        }

        /**
         * A Gson adapter for a {@link PlatformAuthTokenRoutes.AuthTokenRecordsResponse}.
         */
        static class GsonAdapter
                extends AuthTokenRoutes.AuthTokenRecordsResponse.GsonAdapter<
                PlatformAuthTokenRecord, PlatformAuthTokenRoutes.AuthTokenRecordsResponse> {
            @Override
            protected Class<PlatformAuthTokenRecord> getRecordType() {
                return PlatformAuthTokenRecord.class;
            }

            /**
             * The base response adapter calls this after it has read the records, to wrap them in
             * this concrete response type.
             */
            @Override
            protected PlatformAuthTokenRoutes.AuthTokenRecordsResponse getAuthTokenRecordsResponse(
                    List<PlatformAuthTokenRecord> authTokenRecords) {
                return new PlatformAuthTokenRoutes.AuthTokenRecordsResponse(authTokenRecords);
            }
        }
    }

    /**
     * Gives the base routes the concrete response class, which is the key the nested adapter was
     * registered under.
     */
    @Override
    protected Class<PlatformAuthTokenRoutes.AuthTokenRecordsResponse> getAuthTokenRecordsResponseType() {
        return PlatformAuthTokenRoutes.AuthTokenRecordsResponse.class;
    }

    @Override
    protected PlatformAuthTokenRoutes.AuthTokenRecordsResponse getAuthTokenRecordsResponse(
            List<PlatformAuthTokenRecord> authTokenRecords) {
        return new PlatformAuthTokenRoutes.AuthTokenRecordsResponse(authTokenRecords);
    }
}
