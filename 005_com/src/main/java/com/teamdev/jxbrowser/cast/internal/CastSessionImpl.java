/*
 * Represents one cast session, backed by the session info it was created with and an RPC
 * connection keyed by the session id. Mode and locality are read from that info, while
 * description, liveness and stopping each go over the connection with a request carrying the
 * profile id and session id. When a CastSessionStopped event arrives, the interceptor first passes
 * it to observers registered through on, then removes the session from the profile's cast session
 * registry. Every public method except profile and on checks first that this object is not closed.
 */
package com.teamdev.jxbrowser.cast.internal;

import com.teamdev.jxbrowser.cast.CastMode;
import com.teamdev.jxbrowser.cast.CastSession;
import com.teamdev.jxbrowser.cast.MediaReceiver;
import com.teamdev.jxbrowser.cast.internal.rpc.CastSessionDetailsRequest;
import com.teamdev.jxbrowser.cast.internal.rpc.CastSessionInfo;
import com.teamdev.jxbrowser.cast.internal.rpc.CastSessionStopped;
import com.teamdev.jxbrowser.cast.internal.rpc.CastSessionStub;
import com.teamdev.jxbrowser.cast.internal.rpc.StopCastSessionRequest;
import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.BoolValue;
import com.teamdev.jxbrowser.deps.com.google.protobuf.StringValue;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.rpc.CastSessionId;
import com.teamdev.jxbrowser.internal.rpc.MediaReceiverId;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnectionImpl;
import com.teamdev.jxbrowser.internal.rpc.stream.Interceptor;
import com.teamdev.jxbrowser.profile.Profile;
import com.teamdev.jxbrowser.profile.internal.ProfileImpl;

public final class CastSessionImpl extends CloseableImpl implements CastSession {

    private final CastSessionInfo castSessionInfo;
    private final ServiceConnectionImpl<CastSessionStub> rpc;
    private final ProfileImpl profile;
    private final MediaReceiverImpl receiver;

    public CastSessionImpl(CastSessionInfo castSessionInfo, ProfileImpl profile) {
        Preconditions.checkNotNull(castSessionInfo);
        Preconditions.checkNotNull(profile);
        this.castSessionInfo = castSessionInfo;
        this.profile = profile;
        MediaReceiversImpl receivers = profile.mediaCasting().mediaReceivers();
        // The connection is keyed by the session id and runs over the profile engine's connection,
        // so every call and event is scoped to this session.
        rpc = new ServiceConnectionImpl<>(castSessionInfo.getId(), profile.engine().connection(),
                CastSessionStub::new);
        rpc.setEventInterceptor(
                CastSessionStopped.class,
                event -> {
                    // Dispatching before removal lets observers receive the stop event while the
                    // session is still registered in the profile.
                    rpc.dispatch(event);
                    profile.mediaCasting().castSessions().removeCastSession(
                            castSessionInfo.getId());
                    return Interceptor.Action.CANCEL;
                });
        // The receiver may not be registered yet when the session is created, so this can be null;
        // mediaReceiver then falls back to waiting for it.
        receiver =
                (MediaReceiverImpl) receivers.byId(castSessionInfo.getReceiverId()).orElse(null);
    }

    CastSessionId id() {
        return castSessionInfo.getId();
    }

    @Override
    public MediaReceiver mediaReceiver() {
        checkNotClosed();
        if (receiver != null) {
            return receiver;
        }
        // Waits through the receivers collection for the receiver whose id equals the session's
        // receiver id. The result is not stored in the final field, so each call with a null field
        // goes through this lookup again.
        return profile.mediaCasting().mediaReceivers().await(mediaReceiver -> {
            MediaReceiverId id = ((MediaReceiverImpl) mediaReceiver).id();
            return id.equals(castSessionInfo.getReceiverId());
        });
    }

    @Override
    public CastMode mode() {
        checkNotClosed();
        return castSessionInfo.getMode().toPublic();
    }

    @Override
    public String description() {
        checkNotClosed();
        // The description is fetched over the connection on every call rather than stored.
        return rpc.invoke(rpc.stub()::getDescription, sessionsDetailsRequest()).getValue();
    }

    @Override
    public void stop() {
        checkNotClosed();
        // Sending the request neither closes this object nor removes it; removal happens only when
        // the CastSessionStopped event reaches the interceptor.
        StopCastSessionRequest request =
                StopCastSessionRequest
                        .newBuilder()
                        .setProfileId(profile.id())
                        .setSessionId(castSessionInfo.getId())
                        .build();
        rpc.invoke(
                rpc.stub()::stop,
                request);
    }

    @Override
    public boolean isAlive() {
        checkNotClosed();
        // Liveness is asked over the connection each time, so the answer reflects the other side,
        // not this object's closed state.
        return rpc.invoke(rpc.stub()::isAlive, sessionsDetailsRequest()).getValue();
    }

    @Override
    public boolean isLocal() {
        checkNotClosed();
        return castSessionInfo.getIsLocal();
    }

    @Override
    public Profile profile() {
        return profile;
    }

    private CastSessionDetailsRequest sessionsDetailsRequest() {
        return CastSessionDetailsRequest
                .newBuilder()
                .setProfileId(profile.id())
                .setSessionId(castSessionInfo.getId())
                .build();
    }

    @Override
    public <E extends com.teamdev.jxbrowser.cast.event.CastSessionStopped> Subscription on(
            Class<E> eventClass,
            Observer<E> observer) {
        return rpc.on(eventClass, observer);
    }
}
