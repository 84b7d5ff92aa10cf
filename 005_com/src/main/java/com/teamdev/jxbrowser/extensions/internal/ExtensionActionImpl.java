/*
 * Wraps one extension's action in one browser and forwards every query, and the click, to the
 * engine over RPC. The constructor builds an id from the extension id, the owning profile id and
 * the browser id, and the same id is sent with each call, which ties the object to that browser.
 * Every method except extension() and on() first checks that the object has not been closed.
 */
package com.teamdev.jxbrowser.extensions.internal;

import com.teamdev.jxbrowser.browser.internal.BrowserImpl;
import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.extensions.Extension;
import com.teamdev.jxbrowser.extensions.ExtensionAction;
import com.teamdev.jxbrowser.extensions.ExtensionActionType;
import com.teamdev.jxbrowser.extensions.event.ExtensionActionEvent;
import com.teamdev.jxbrowser.extensions.internal.rpc.ExtensionActionStub;
import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.rpc.ExtensionActionId;
import com.teamdev.jxbrowser.internal.rpc.ExtensionId;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnection;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnectionImpl;
import com.teamdev.jxbrowser.ui.Bitmap;

public class ExtensionActionImpl extends CloseableImpl implements ExtensionAction {

    private final Extension extension;
    private final ExtensionActionId id;
    /**
     * The connection is keyed by the action id; it supplies the stub for each call and the event
     * subscriptions used by on.
     */
    private final ServiceConnection<ExtensionActionStub> rpc;

    public ExtensionActionImpl(BrowserImpl browser, Extension extension) {
        this.extension = extension;
        this.id = ExtensionActionId
                .newBuilder()
                .setExtensionId(ExtensionId.newBuilder()
                        .setValue(extension.id())
                        .setProfileId(browser.profile().id())
                        .build())
                .setBrowserId(browser.id())
                .build();

        // Created last because it needs the finished id.
        this.rpc = new ServiceConnectionImpl<>(id, browser.connection(), ExtensionActionStub::new);
    }

    @Override
    public Extension extension() {
        return extension;
    }

    @Override
    public Bitmap icon() {
        checkNotClosed();
        return rpc.invoke(rpc.stub()::getIcon, id);
    }

    @Override
    public String tooltip() {
        checkNotClosed();
        // The RPC answers with a wrapper message, so getValue unwraps the string; badge and
        // isEnabled unwrap their results the same way.
        return rpc.invoke(rpc.stub()::getTooltip, id).getValue();
    }

    @Override
    public String badge() {
        checkNotClosed();
        return rpc.invoke(rpc.stub()::getBadge, id).getValue();
    }

    @Override
    public ExtensionActionType type() {
        checkNotClosed();
        // The wire enum is mapped with toPublic, which throws IllegalStateException if the engine
        // reports an unspecified or unrecognized type.
        return rpc.invoke(rpc.stub()::getType, id).getType().toPublic();
    }

    @Override
    public boolean isEnabled() {
        checkNotClosed();
        return rpc.invoke(rpc.stub()::isEnabled, id).getValue();
    }

    @Override
    public void click() {
        checkNotClosed();
        // Reading the enabled state costs an extra RPC round trip; if the action is disabled this
        // throws IllegalStateException and no click is sent.
        Preconditions.checkState(isEnabled());
        rpc.invoke(rpc.stub()::click, id);
    }

    @Override
    public <E extends ExtensionActionEvent> Subscription on(Class<E> eventClass, Observer<E> observer) {
        // Observers are registered through the same connection, so events arrive for this action's
        // id.
        return rpc.on(eventClass, observer);
    }
}
