/*
 * Supplies AbstractJNLPServlet with the mount path "launchfs", the JWS_FULLSCREEN flavor and the
 * BootstrapSwingFS main class, and extends the base JNLP setup with a screen property.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.gateway.launch.LaunchDescriptor;
import com.garvozo.ignition.gateway.launch.LaunchFlavor;

public class LaunchFullscreenJNLP extends AbstractJNLPServlet {
    public static final String MOUNT_PATH = "launchfs";

    @Override
    protected String getMountPath() {
        return MOUNT_PATH;
    }


    @Override
    protected LaunchFlavor getLaunchFlavor() {
        return LaunchFlavor.JWS_FULLSCREEN;
    }

    @Override
    protected String getMainClass() {
        return "com.garvozo.ignition.client.launch.BootstrapSwingFS";
    }

    @Override
    protected void setupJNLP(LaunchDescriptor descriptor, JNLPGenerator jnlp) {
        // Runs the base setup first, so its settings stay in place before the screen property is
        // appended.
        super.setupJNLP(descriptor, jnlp);
        // Added only when the descriptor names a screen; its toString is used as the property
        // value.
        if (descriptor.getScreen() != null) {
            jnlp.addProperty("javaws.sr.screen", descriptor.getScreen().toString());
        }
    }


}
