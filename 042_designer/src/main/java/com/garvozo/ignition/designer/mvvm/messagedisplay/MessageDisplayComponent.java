/*
 * Calls for showing a prompt and info or warning alerts.
 */
package com.garvozo.ignition.designer.mvvm.messagedisplay;

public interface MessageDisplayComponent {
    void setPrompt(String text);

    void setInfo(String text);

    void setWarn(String text);

    void clearAlerts();
}
