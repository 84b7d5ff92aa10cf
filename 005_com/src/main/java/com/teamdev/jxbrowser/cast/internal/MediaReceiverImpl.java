/*
 * Represents one media receiver of a profile, combining the receiver info it was created with and
 * an RPC connection keyed by the receiver id. The name comes from that info, while state and media
 * source support are requested over the connection with requests carrying the receiver id and
 * profile id. When a MediaReceiverDisconnected event arrives, the interceptor first dispatches it
 * to observers registered through on, then removes the receiver from the profile's receiver
 * registry by the id carried in the event. Public methods other than profile and on check that
 * this object is not closed.
 */
package com.teamdev.jxbrowser.cast.internal;

import com.teamdev.jxbrowser.cast.MediaReceiver;
import com.teamdev.jxbrowser.cast.MediaReceiverState;
import com.teamdev.jxbrowser.cast.MediaSource;
import com.teamdev.jxbrowser.cast.PresentationRequest;
import com.teamdev.jxbrowser.cast.ReceiverDisconnectedException;
import com.teamdev.jxbrowser.cast.internal.rpc.MediaReceiverDetailsRequest;
import com.teamdev.jxbrowser.cast.internal.rpc.MediaReceiverDisconnected;
import com.teamdev.jxbrowser.cast.internal.rpc.MediaReceiverInfo;
import com.teamdev.jxbrowser.cast.internal.rpc.MediaReceiverStateResult;
import com.teamdev.jxbrowser.cast.internal.rpc.MediaReceiverStub;
import com.teamdev.jxbrowser.cast.internal.rpc.MediaSourceRequest;
import com.teamdev.jxbrowser.cast.internal.rpc.MediaSourceResponse;
import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.rpc.MediaReceiverId;
import com.teamdev.jxbrowser.internal.rpc.Protobuf;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnectionImpl;
import com.teamdev.jxbrowser.internal.rpc.stream.Interceptor;
import com.teamdev.jxbrowser.profile.Profile;
import com.teamdev.jxbrowser.profile.internal.ProfileImpl;

public final class MediaReceiverImpl extends CloseableImpl implements MediaReceiver {

    private final MediaReceiverInfo receiverInfo;
    private final ServiceConnectionImpl<MediaReceiverStub> rpc;
    private final ProfileImpl profile;

    public MediaReceiverImpl(MediaReceiverInfo receiverInfo, ProfileImpl profile) {
        Preconditions.checkNotNull(receiverInfo);
        Preconditions.checkNotNull(profile);
        this.receiverInfo = receiverInfo;
        // Keyed by the receiver id, so calls and events on this connection concern only this
        // receiver.
        this.rpc = new ServiceConnectionImpl<>(receiverInfo.getId(), profile.engine().connection(),
                                               MediaReceiverStub::new);
        this.profile = profile;
        this.rpc.setEventInterceptor(
                MediaReceiverDisconnected.class,
                event -> {
                    // Observers get the event before the receiver is removed from the registry.
                    // Removal uses the id in the event, not this object's own id.
                    rpc.dispatch(event);
                    profile.mediaCasting()
                            .mediaReceivers()
                            .removeReceiver(event.getReceiverId());
                    return Interceptor.Action.CANCEL;
                });
    }

    /**
     * Has no closed check, so cast sessions can still match receivers by id after this object is
     * closed.
     */
    public MediaReceiverId id() {
        return receiverInfo.getId();
    }

    @Override
    public String name() {
        checkNotClosed();
        return receiverInfo.getFriendlyName();
    }

    @Override
    public MediaReceiverState state() {
        checkNotClosed();
        // State is fetched over the connection on every call and converted to the public enum.
        return rpc.invoke(rpc.stub()::getState, receiverDetailsRequest())
                .getState()
                .toPublic();
    }

    @Override
    public Profile profile() {
        return profile;
    }

    @Override
    public boolean supports(MediaSource mediaSource) {
        checkNotClosed();
        Preconditions.checkNotNull(mediaSource);
        MediaSourceRequest.Builder requestBuilder = supportMediaSourceRequestBuilder();
        MediaSourceRequest request;
        // A presentation request is converted into its protobuf form. Browser and screen sources
        // are recognized by equality with MediaSource.browser() and MediaSource.screen() and sent
        // as empty markers.
        if (mediaSource instanceof PresentationRequest) {
            PresentationRequest presentationRequest = (PresentationRequest) mediaSource;
            request = requestBuilder
                    .setPresentationRequest(
                            com.teamdev.jxbrowser.cast.internal.rpc.PresentationRequest
                                    .cast(presentationRequest))
                    .build();
        } else if (mediaSource.equals(MediaSource.browser())) {
            request = requestBuilder
                    .setBrowser(Protobuf.empty())
                    .build();
        } else if (mediaSource.equals(MediaSource.screen())) {
            request = requestBuilder
                    .setScreen(Protobuf.empty())
                    .build();
        } else {
            // Any other source returns false without contacting the other side.
            return false;
        }
        return supportsMediaSource(request);
    }

    private boolean supportsMediaSource(MediaSourceRequest request) {
        MediaSourceResponse response =
                rpc.invoke(rpc.stub()::supportsMediaSource, request);
        String errorMessage = response.getErrorMessage();
        // A non-empty error message means the check failed, and it is raised as
        // ReceiverDisconnectedException. Only an empty message lets the boolean value be returned.
        if (!errorMessage.isEmpty()) {
            throw new ReceiverDisconnectedException(errorMessage);
        }
        return response.getValue();
    }

    /**
     * Left unbuilt so that supports can set exactly one media source before calling build.
     */
    private MediaSourceRequest.Builder supportMediaSourceRequestBuilder() {
        return MediaSourceRequest
                .newBuilder()
                .setReceiverId(id())
                .setProfileId(profile.id());
    }

    /**
     * Built again on each state call from the stored receiver id and the profile id.
     */
    private MediaReceiverDetailsRequest receiverDetailsRequest() {
        return MediaReceiverDetailsRequest
                .newBuilder()
                .setReceiverId(receiverInfo.getId())
                .setProfileId(profile.id())
                .build();
    }

    @Override
    public <E extends com.teamdev.jxbrowser.cast.event.MediaReceiverDisconnected> Subscription on(
            Class<E> eventClass,
            Observer<E> observer) {
        // No closed check, so observers can still subscribe to the disconnect event after this
        // object is closed.
        return rpc.on(eventClass, observer);
    }
}
