/*
 * Lists media devices of a given type and keeps media callbacks for one engine, forwarding the
 * work over an RPC service connection built on a MediaDeviceManagerStub. The connection is created
 * in the constructor from the engine's id and connection, and set, get and remove delegate
 * straight to it. list converts the public device type to its wire form, invokes getDevices and
 * returns the result as an unmodifiable list. close shuts the connection before the inherited
 * close.
 */
package com.teamdev.jxbrowser.media.internal;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.engine.internal.EngineImpl;
import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnectionImpl;
import com.teamdev.jxbrowser.media.MediaDevice;
import com.teamdev.jxbrowser.media.MediaDeviceType;
import com.teamdev.jxbrowser.media.MediaDevices;
import com.teamdev.jxbrowser.media.callback.MediaCallback;
import com.teamdev.jxbrowser.media.internal.rpc.MediaDeviceList;
import com.teamdev.jxbrowser.media.internal.rpc.MediaDeviceManagerStub;
import com.teamdev.jxbrowser.media.internal.rpc.MediaDeviceTypeValue;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * An implementation of the {@code MediaDevices} interface.
 */
public final class MediaDevicesImpl extends CloseableImpl implements MediaDevices {

    private final EngineImpl engine;
    /**
     * Created once per instance and shut in close(), so every request and callback registration
     * shares this single connection.
     */
    private final ServiceConnectionImpl<MediaDeviceManagerStub> rpc;

    public MediaDevicesImpl(EngineImpl engine) {
        Preconditions.checkNotNull(engine);
        this.engine = engine;
        this.rpc = new ServiceConnectionImpl<>(engine.id(), engine.connection(),
                                               MediaDeviceManagerStub::new);
    }

    @Override
    public EngineImpl engine() {
        return engine;
    }

    @Override
    public List<MediaDevice> list(MediaDeviceType type) {
        // Rejects use after close before any request is built or sent.
        checkNotClosed();
        var request = MediaDeviceTypeValue
                .newBuilder()
                .setMediaDeviceType(
                        com.teamdev.jxbrowser.media.internal.rpc.MediaDeviceType.fromPublic(type))
                .build();
        // The stub method is passed as a reference so the connection performs the call itself.
        MediaDeviceList devices = rpc.invoke(rpc.stub()::getDevices, request);
        return Collections.unmodifiableList(devices.getMediaDeviceList());
    }

    @Override
    public <C extends MediaCallback> C set(Class<C> callbackClass, C callback) {
        return rpc.set(callbackClass, callback);
    }

    @Override
    public <C extends MediaCallback> Optional<C> get(Class<C> callbackClass) {
        return rpc.get(callbackClass);
    }

    @Override
    public <C extends MediaCallback> C remove(Class<C> callbackClass) {
        return rpc.remove(callbackClass);
    }

    @Override
    public void close() {
        rpc.close();
        super.close();
    }
}
