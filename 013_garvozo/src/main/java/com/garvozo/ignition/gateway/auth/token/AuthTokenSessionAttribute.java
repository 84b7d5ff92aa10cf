package com.garvozo.ignition.gateway.auth.token;

import java.time.Instant;
import java.util.Objects;

/**
 * The "auth-token" attribute of a session that was started with an auth token. While the session
 * is used, its token record is touched so that it does not expire from inactivity; when the
 * session logs out, the record is removed from the manager that keeps it.
 *
 * @param <RecordT> the {@link AuthTokenRecord} implementation
 * @param <RecordBuilderT> the {@link AuthTokenRecord.Builder} implementation
 * @param <ChangeEventContextT> the {@link AuthTokenRecord.ChangeEvent.Context} implementation
 * @param <ManagerT> the {@link AuthTokenManager} that keeps the record
 */
public abstract class AuthTokenSessionAttribute<
    RecordT extends AuthTokenRecord,
    RecordBuilderT extends AuthTokenRecord.Builder<RecordT, RecordBuilderT>,
    ChangeEventContextT extends AuthTokenRecord.ChangeEvent.Context<RecordT>,
    ManagerT extends AuthTokenManager<RecordT, RecordBuilderT, ChangeEventContextT>> {

    private final AuthTokenRecord.Id authTokenRecordId;

    protected AuthTokenSessionAttribute(AuthTokenRecord.Id authTokenRecordId) {
        // Touching and removing the record both work by this id, so an attribute without one is
        // refused.
        this.authTokenRecordId = Objects.requireNonNull(authTokenRecordId, "authTokenRecordId cannot be null");
    }

    public AuthTokenRecord.Id getAuthTokenRecordId() {
        return authTokenRecordId;
    }

    /**
     * The manager that keeps this session's token record.
     */
    public abstract ManagerT getAuthTokenManager();

    /**
     * Queues a touch of the token record at the given time.
     *
     * @param now the time of the session's use, in milliseconds since the epoch
     */
    public void touch(long now) {
        // The time arrives as epoch milliseconds and is passed on to the manager as an Instant.
        getAuthTokenManager().touch(authTokenRecordId, Instant.ofEpochMilli(now));
    }

    @Override
    public String toString() {
        // Prints only the record id, never the token.
        return getClass().getSimpleName() + "{authTokenRecordId=" + authTokenRecordId + "}";
    }
}
