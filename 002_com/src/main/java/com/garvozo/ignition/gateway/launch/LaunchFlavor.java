/*
 * The three ways a client launch can be offered: windowed, full screen or applet.
 */
package com.garvozo.ignition.gateway.launch;

public enum LaunchFlavor {

    JWS_WINDOWED,

    JWS_FULLSCREEN,

    APPLET

}
