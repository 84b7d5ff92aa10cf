package com.garvozo.ignition.client.launch;

import java.util.List;

import javax.swing.RootPaneContainer;

/**
 * The abstract host of a {@link LaunchableApp}. Provides a handle back to important
 * bootstrapping classes and the view they render to.
 */
public interface LaunchParent {
    /**
     * Returns whether or not the content is currently full screen.
     *
     * @return <code>true</code> if the content is currently full screen.
     */
    boolean isFullScreen();

    /**
     * Returns the UI display container this content has been mounted on.
     * The RootPaneContainer interface
     * is essentially backwards compatible with Window, Dialog, Frame, JWindow,
     * JDialog, and JFrame (which, in the basic swing hierarchy is everything but
     * JComponent).
     *
     * @return the UI container this content is mounted on.
     */
    RootPaneContainer getRootPaneContainer();

    /**
     * Swaps in a new content instance for the given launch context.
     */
    void setContent(LaunchContext context, LaunchableApp content);

    /**
     * Returns the current launch flavor, which describes a small set of possibly
     * supported environments which have been tailored for.
     */
    LaunchFlavor getLaunchFlavor();

    /**
     * Restarts the client against the given gateways. The project name, deeplink and userObject
     * are passed through as given.
     */
    void restart(
        List<GatewayAddress> addresses,
        String projectName,
        String deeplink,
        byte[] userObject
    );

    /**
     * Distinguishes windowed from full-screen launches, and either of those from an applet host.
     */
    enum LaunchFlavor {
        JWS_WINDOWED,
        JWS_FULLSCREEN,
        APPLET
    }
}
