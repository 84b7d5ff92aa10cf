package com.teamdev.jxbrowser.media.callback;

import com.teamdev.jxbrowser.annotation.Immutable;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.internal.BrowserImpl;
import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.internal.rpc.BrowserId;
import com.teamdev.jxbrowser.internal.rpc.Protobuf;
import com.teamdev.jxbrowser.media.MediaDevice;
import com.teamdev.jxbrowser.media.MediaDeviceType;
import com.teamdev.jxbrowser.media.internal.rpc.SelectMediaDevice;

import java.util.Collections;
import java.util.List;

/**
 * A callback that is invoked when a media device must be chosen for the current capture
 * session.
 *
 * <p>The callback must return a {@link Response} that defines how to proceed.
 */
public interface SelectMediaDeviceCallback
        extends MediaSyncCallback<SelectMediaDeviceCallback.Params, SelectMediaDeviceCallback.Response> {

    /**
     * A set of parameters of the media device selection request.
     */
    interface Params {

        /**
         * Returns the browser in which the media device is requested.
         */
        default Browser browser() {
            // Each default method here casts this to SelectMediaDevice.Request, so any Params that
            // is not that request type fails with ClassCastException.
            BrowserId id = ((SelectMediaDevice.Request) this).getBrowserId();
            return BrowserImpl.of(id);
        }

        /**
         * Returns the type of the accessed media device.
         */
        default MediaDeviceType mediaDeviceType() {
            // The type is converted through toPublic, so a wire value with no public counterpart
            // is not handled here.
            return ((SelectMediaDevice.Request) this).getType().toPublic();
        }

        /**
         * The list of available media devices for {@link #mediaDeviceType()} type.
         */
        @Immutable
        default List<MediaDevice> mediaDevices() {
            // The wrapper blocks changes through the returned list; an empty device list comes
            // back as an empty list, not null.
            return Collections.unmodifiableList(((SelectMediaDevice.Request) this).getMediaDeviceList()
                                                                      .getMediaDeviceList());
        }
    }

    /**
     * A response to the media device selection request.
     */
    interface Response {

        /**
         * Selects the {@code MediaDevice} device for the current capture session.
         */
        static Response select(MediaDevice mediaDevice) {
            // A null device is rejected here before the cast to the internal MediaDevice type.
            Preconditions.checkNotNull(mediaDevice);
            // select, proceed and cancel each set a different field of the response; proceed and
            // cancel carry only an empty marker message.
            return SelectMediaDevice.Response.newBuilder()
                                             .setSelect(
                                                     com.teamdev.jxbrowser.media.internal.rpc.MediaDevice
                                                             .cast(mediaDevice))
                                             .build();
        }

        /**
         * Proceeds with the current capture session.
         */
        static Response proceed() {
            return SelectMediaDevice.Response.newBuilder()
                                             .setProceed(Protobuf.empty())
                                             .build();
        }

        /**
         * Cancels the current capture session.
         */
        static Response cancel() {
            return SelectMediaDevice.Response.newBuilder()
                                             .setCancel(Protobuf.empty())
                                             .build();
        }
    }
}
