/*
 * Adapts UICallback to a Wicket component. warn, error and info format the message with
 * String.format and post it as feedback on the wrapped component. The locale comes from the
 * current session, not from the component.
 */
package com.garvozo.ignition.gateway.web.components.user;

import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.gateway.web.SRSession;

import java.util.Locale;

import org.apache.wicket.Component;

public class WicketUICallback implements UICallback {

    Component component;

    public WicketUICallback(Component component) {
        this.component = component;
    }


    public Locale getLocale() {
        return SRSession.get().getLocale();
    }


    public void warn(String message, Object... args) {
        component.warn(String.format(message, args));
    }


    public void error(String message, Object... args) {
        component.error(String.format(message, args));
    }


    public void info(String message, Object... args) {
        component.info(String.format(message, args));
    }


}
