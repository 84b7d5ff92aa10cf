/*
 * Links a browser widget's remote accessibility tree into a macOS native view hierarchy through
 * the toolkit library. add must run before remove. add stores the parent view id, passes the
 * widget's accessibility token to the toolkit, and gives the widget the native parent nodes. It
 * then subscribes to focus and live-region events. Focus gained and focus lost activate or
 * deactivate the node under the stored parent id, and live-region changes post announcements to
 * that parent. remove detaches the node by the same id and cancels whichever subscriptions exist.
 */
package com.teamdev.jxbrowser.view.internal.mac;

import com.teamdev.jxbrowser.browser.event.FocusGained;
import com.teamdev.jxbrowser.browser.event.FocusLost;
import com.teamdev.jxbrowser.browser.event.internal.AriaLiveRegionChanged;
import com.teamdev.jxbrowser.browser.internal.AccessibilityNode;
import com.teamdev.jxbrowser.browser.internal.BrowserImpl;
import com.teamdev.jxbrowser.browser.internal.BrowserWidget;
import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.internal.ToolkitLibrary;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * macOS Accessibility interface for {@link com.teamdev.jxbrowser.browser.Browser}.
 */
public final class NsAccessibility extends AccessibilityNode {

    private final ToolkitLibrary toolkit;
    private final BrowserWidget browserWidget;

    private Subscription focusGained;
    private Subscription focusLost;
    private Subscription liveRegion;
    /**
     * Set by add and reused by remove and by the focus handlers. It stays 0 until add has run.
     */
    private long parentNsViewId;

    /**
     * Creates a new instance of {@link NsAccessibility} bound to the specified {@link BrowserWidget}.
     *
     * @param browserWidget {@link BrowserWidget} to bind to.
     */
    public NsAccessibility(BrowserWidget browserWidget) {
        Preconditions.checkNotNull(browserWidget);
        toolkit = ToolkitLibrary.instance();
        this.browserWidget = browserWidget;
    }

    @Override
    public void add(long parentViewId, long viewId) {
        parentNsViewId = parentViewId;

        // Without a token, no node is attached and no parent nodes are passed to the widget. The
        // event subscriptions below are still made.
        browserWidget.accessibilityToken().ifPresent(token -> {
            toolkit.addAccessibilityNode(parentViewId, token.getAccessibilityNode().getDataList(),
                                         token.getProcessId());

            // The window node is built from the parent view id and the view node from the view id.
            // Both come from the native node data that the toolkit returns.
            com.teamdev.jxbrowser.browser.internal.rpc.AccessibilityNode windowNode = accessibilityNode(parentViewId);
            com.teamdev.jxbrowser.browser.internal.rpc.AccessibilityNode viewNode = accessibilityNode(viewId);
            browserWidget.setParentAccessibilityNodes(windowNode, viewNode);
        });

        BrowserImpl browser = browserWidget.browser();
        focusGained = browser.on(FocusGained.class, focusGained -> activateRemoteAccessibilityNode());
        focusLost = browser.on(FocusLost.class, focusLost -> deactivateRemoteAccessibilityNode());
        // The announcement lambda captures the parentViewId argument, not the field, so it keeps
        // the id from this add call.
        liveRegion = browserWidget.on(
                AriaLiveRegionChanged.class,
                event -> toolkit.postAccessibilityAnnouncement(parentViewId, event.text()));
    }

    @Override
    public void remove() {
        toolkit.removeAccessibilityNode(parentNsViewId);

        // The subscription fields stay null if remove is called before add.
        if (focusGained != null) {
            focusGained.unsubscribe();
        }
        if (focusLost != null) {
            focusLost.unsubscribe();
        }
        if (liveRegion != null) {
            liveRegion.unsubscribe();
        }
    }

    private void activateRemoteAccessibilityNode() {
        toolkit.activateAccessibilityNode(parentNsViewId);
    }

    private void deactivateRemoteAccessibilityNode() {
        toolkit.deactivateAccessibilityNode(parentNsViewId);
    }

    /**
     * Copies the toolkit's int array into boxed Integers for the RPC message. When the toolkit
     * returns null, the node is built with no data.
     */
    private com.teamdev.jxbrowser.browser.internal.rpc.AccessibilityNode accessibilityNode(long nsViewId) {
        com.teamdev.jxbrowser.browser.internal.rpc.AccessibilityNode.Builder builder =
                com.teamdev.jxbrowser.browser.internal.rpc.AccessibilityNode.newBuilder();
        int[] token = toolkit.getAccessibilityNode(nsViewId);
        if (token != null) {
            builder.addAllData(Arrays.stream(token).boxed().collect(Collectors.toList()));
        }
        return builder.build();
    }
}
