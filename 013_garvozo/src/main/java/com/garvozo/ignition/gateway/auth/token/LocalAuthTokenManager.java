package com.garvozo.ignition.gateway.auth.token;

/**
 * A local {@link AuthTokenManager} that makes use of the {@link AuthTokenRecordStore}.
 *
 * @param <RecordT> the {@link AuthTokenRecord} implementation
 * @param <BuilderT> the {@link AuthTokenRecord.Builder} implementation
 */
public abstract class LocalAuthTokenManager<
    RecordT extends AuthTokenRecord, BuilderT extends AuthTokenRecord.Builder<RecordT, BuilderT>>
    extends AuthTokenManager<RecordT, BuilderT, AuthTokenRecord.ChangeEvent.Context<RecordT>> {
    /**
     * The record store is handed straight to the base manager; this class keeps no state of its
     * own.
     */
    protected LocalAuthTokenManager(
        AuthTokenManager.Context context, AuthTokenManager.Config config,
        AuthTokenRecordStore<RecordT> authTokenRecordStore) {
        super(context, config, authTokenRecordStore);
    }

    /**
     * Gets a {@link AuthTokenRecord.ChangeEvent.Context change event context} linked to the provided
     * {@link AuthTokenRecord.ChangeEvent change event}.
     *
     * @param changeEvent the {@link AuthTokenRecord.ChangeEvent} to create the context for
     *
     * @return a {@link AuthTokenRecord.ChangeEvent.Context change event context} linked to the provided
     *     {@link AuthTokenRecord.ChangeEvent change event}.
     */
    @Override
    AuthTokenRecord.ChangeEvent.Context<RecordT> getChangeEventContext(
        AuthTokenRecord.ChangeEvent<RecordT> changeEvent) {
        // Local managers need no extra information beyond the event itself, so the context simply
        // wraps the change event.
        return AuthTokenRecord.ChangeEvent.Context.of(changeEvent);
    }

    /**
     * A builder to create a {@link LocalAuthTokenManager}.
     *
     * @param <RecordT> the {@link AuthTokenRecord} implementation
     * @param <RecordBuilderT> the {@link AuthTokenRecord.Builder} implementation
     * @param <ManagerT> the {@link LocalAuthTokenManager} implementation
     * @param <ManagerBuilderT> the {@link LocalAuthTokenManager.Builder} implementation
     */
    public static abstract class Builder<
        RecordT extends AuthTokenRecord,
        RecordBuilderT extends AuthTokenRecord.Builder<RecordT, RecordBuilderT>,
        ManagerT extends LocalAuthTokenManager<RecordT, RecordBuilderT>,
        ManagerBuilderT extends LocalAuthTokenManager.Builder<RecordT, RecordBuilderT, ManagerT, ManagerBuilderT>>
        extends AuthTokenManager.Builder<
            RecordT,
            RecordBuilderT,
            AuthTokenRecord.ChangeEvent.Context<RecordT>,
            ManagerT,
            ManagerBuilderT> {
        /**
         * Abstract with a protected constructor so only concrete manager builders can be created,
         * each fixing the change event context type to the plain local one.
         */
        protected Builder() {
        }
    }
}
