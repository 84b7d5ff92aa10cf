// Stand-in for the engine's policy of which IP addresses WebRTC may expose.
package com.teamdev.jxbrowser.browser;

/**
 * Which network interfaces WebRTC may use, as Chromium's WebRTC IP handling policies.
 */
public enum WebRtcIpHandlingPolicy {
    DEFAULT,
    DEFAULT_PUBLIC_AND_PRIVATE_INTERFACES,
    DEFAULT_PUBLIC_INTERFACE_ONLY,
    DISABLE_NON_PROXIED_UDP
}
