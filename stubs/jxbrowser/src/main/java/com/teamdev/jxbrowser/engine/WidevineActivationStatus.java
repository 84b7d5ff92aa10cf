// Stand-in for the public enum WidevineActivationStatus of the JxBrowser engine; its constants are those the
// engine's protocol enum (WidevineActivationStatus.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.engine;

public enum WidevineActivationStatus {
    ACTIVATED,
    RESTART_REQUIRED,
    ACTIVATION_FAILED,
    NOT_SUPPORTED
}
