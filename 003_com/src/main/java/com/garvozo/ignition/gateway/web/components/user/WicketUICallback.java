/*
 * Lets user-source code report warnings, errors and info messages to a user through a Wicket
 * component's feedback messages. Messages are formatted with String.format, and the locale comes
 * from the current session rather than from the component.
 */
package com.garvozo.ignition.gateway.web.components.user;

import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.gateway.web.IgnitionSession;

import java.util.Locale;

import org.apache.wicket.Component;

public class WicketUICallback implements UICallback {

    Component component;

    public WicketUICallback(Component component) {
        this.component = component;
    }

    @Override
    public Locale getLocale() {
        // The session locale is used, so messages follow the logged-in user's language setting.
        return IgnitionSession.get().getLocale();
    }

    @Override
    public void warn(String message, Object... args) {
        // String.format throws IllegalFormatException when the message's format specifiers don't
        // match args; a message with no specifiers and no args passes through unchanged.
        component.warn(String.format(message, args));
    }

    @Override
    public void error(String message, Object... args) {
        component.error(String.format(message, args));
    }

    @Override
    public void info(String message, Object... args) {
        component.info(String.format(message, args));
    }
}
