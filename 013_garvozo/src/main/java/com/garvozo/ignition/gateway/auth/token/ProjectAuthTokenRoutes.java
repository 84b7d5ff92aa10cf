/*
 * Specializes the generic auth token routes for ProjectAuthTokenRecord, whose JSON carries a
 * required project field. The constructor registers adapters for the record and for its list
 * response on a single Gson instance, and the overrides give the base routes the record class, the
 * response class and a way to wrap a list of records. The manager that actually holds the records
 * is left to subclasses.
 */
package com.garvozo.ignition.gateway.auth.token;

import java.util.List;

/**
 * An extension of {@link AuthTokenRoutes} that consumes {@link ProjectAuthTokenRecord}. It overrides {@link
 * #getAuthTokenRecordType} and {@link #getAuthTokenRecordsResponseType} to provide a specific implementation of {@link
 * ProjectAuthTokenRecord} for serialization and deserialization. It creates its own {@link AuthTokenRecordsResponse}.
 */
public abstract class ProjectAuthTokenRoutes
        extends AuthTokenRoutes<ProjectAuthTokenRecord, ProjectAuthTokenRoutes.AuthTokenRecordsResponse> {
    protected ProjectAuthTokenRoutes() {
        // Both registrations happen before create(); the record adapter handles the project
        // property that is added to and read from each record's JSON.
        super(
                newGsonBuilder()
                        .registerTypeAdapter(
                                ProjectAuthTokenRecord.class, new ProjectAuthTokenRecord.GsonAdapter())
                        .registerTypeAdapter(
                                AuthTokenRecordsResponse.class,
                                new AuthTokenRecordsResponse.GsonAdapter()).create());
    }

    /**
     * Subclasses decide which manager, and so which store of project records, these routes serve.
     */
    @Override
    protected abstract AuthTokenManager<ProjectAuthTokenRecord, ?, ?> getAuthTokenManager();

    @Override
    protected Class<ProjectAuthTokenRecord> getAuthTokenRecordType() {
        return ProjectAuthTokenRecord.class;
    }

    /**
     * An encapsulating {@link ProjectAuthTokenRecord} record response.
     */
    protected static class AuthTokenRecordsResponse
            extends AuthTokenRoutes.AuthTokenRecordsResponse<ProjectAuthTokenRecord> {
        /**
         * The given list is passed straight to the base response without any processing.
         */
        AuthTokenRecordsResponse(List<ProjectAuthTokenRecord> authTokenRecords) {
            super(authTokenRecords);
        }

        /**
         * A Gson adapter for a {@link AuthTokenRecordsResponse}.
         */
        static class GsonAdapter
                extends AuthTokenRoutes.AuthTokenRecordsResponse.GsonAdapter<
                ProjectAuthTokenRecord, AuthTokenRecordsResponse> {

            /**
             * Used by the base adapter as the element type when reading each entry of the records
             * list.
             */
            @Override
            protected Class<ProjectAuthTokenRecord> getRecordType() {
                return ProjectAuthTokenRecord.class;
            }

            @Override
            protected AuthTokenRecordsResponse getAuthTokenRecordsResponse(
                    List<ProjectAuthTokenRecord> authTokenRecords) {
                return new AuthTokenRecordsResponse(authTokenRecords);
            }
        }
    }

    /**
     * Must match the class the response adapter was registered under in the constructor.
     */
    @Override
    protected Class<AuthTokenRecordsResponse> getAuthTokenRecordsResponseType() {
        return AuthTokenRecordsResponse.class;
    }

    @Override
    protected AuthTokenRecordsResponse getAuthTokenRecordsResponse(
            List<ProjectAuthTokenRecord> authTokenRecords) {
        return new AuthTokenRecordsResponse(authTokenRecords);
    }
}
