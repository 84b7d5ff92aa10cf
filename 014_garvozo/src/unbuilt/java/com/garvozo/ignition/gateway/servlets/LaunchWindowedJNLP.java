/*
 * Windowed counterpart of LaunchFullscreenJNLP: it supplies mount path "launch", the JWS_WINDOWED
 * flavor and the BootstrapSwing main class, and keeps the inherited setupJNLP unchanged.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.gateway.launch.LaunchFlavor;

public class LaunchWindowedJNLP extends AbstractJNLPServlet {
    public static final String MOUNT_PATH = "launch";

    @Override
    protected String getMountPath() {
        return MOUNT_PATH;
    }


    @Override
    protected LaunchFlavor getLaunchFlavor() {
        return LaunchFlavor.JWS_WINDOWED;
    }

    @Override
    protected String getMainClass() {
        return "com.garvozo.ignition.client.launch.BootstrapSwing";
    }
}
