/*
 * Installs per-browser handlers on a JxBrowser Browser. Password saving is always declined. Page
 * console output is forwarded to the "Client.Console" logger at a matching level. Each popup
 * request is handled according to the tab mode passed in, then suppressed. The popup handler
 * captures both the browser and the tab mode given to apply.
 */
package com.garvozo.ignition.launcher.workstation.callbacks;

import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger.Level;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.SavePasswordCallback;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.js.ConsoleMessage;
import com.teamdev.jxbrowser.js.ConsoleMessageLevel;

import java.util.Map;

public final class BrowserCallbacks {

    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(BrowserCallbacks.class);
    private static final LaunchLogger CONSOLE = LaunchLogger.newBuilder().build("Client.Console");

    /**
     * Translates JavaScript console levels to launcher log levels; for example, a console.warn
     * message arrives as WARNING and is logged at WARN.
     */
    private static final Map<ConsoleMessageLevel, Level> CONSOLE_LEVEL_MAP = Map.of(
        ConsoleMessageLevel.VERBOSE, Level.TRACE,
        ConsoleMessageLevel.DEBUG, Level.DEBUG,
        ConsoleMessageLevel.LOG, Level.INFO,
        ConsoleMessageLevel.WARNING, Level.WARN,
        ConsoleMessageLevel.LEVEL_ERROR, Level.ERROR
    );

    public static void apply(Browser browser, WorkstationApplicationBean.BrowserTabMode tabMode) {
        //disable browser password manager
        browser.set(SavePasswordCallback.class, (params, tell) -> tell.neverSave());

        //add console event to log browser internals
        browser.on(ConsoleMessageReceived.class, event -> {
            ConsoleMessage consoleMessage = event.consoleMessage();
            ConsoleMessageLevel level = consoleMessage.level();
            // Removes each percent sign that is followed by a letter or digit before the text
            // reaches the logger function, so "count %d of %s" is logged as "count  of ".
            String message = consoleMessage.message().replaceAll("%\\p{LD}", "");
            CONSOLE_LEVEL_MAP.get(level).getFunction(CONSOLE).apply(message);
        });

        browser.set(CreatePopupCallback.class, params -> {
            switch (tabMode) {
                case BLOCKED -> {
                    LOGGER.warnf("Popup opening is not allowed for this application");
                }
                case IN_WINDOW -> {
                    LOGGER.debugf("Opening '%s' in browser view", params.targetUrl());
                    browser.navigation().loadUrl(params.targetUrl());
                }
                case SYSTEM -> {
                    LOGGER.debugf("Opening '%s' in system browser", params.targetUrl());
                    BaseLauncherApplication.getHostService().showDocument(params.targetUrl());
                }
                default -> throw new IllegalStateException("Unexpected value: " + tabMode);
            }
            // Reached for the BLOCKED, IN_WINDOW and SYSTEM modes, so no separate popup window is
            // created; the target URL is dropped, loaded into this same view, or handed to the
            // host's document opener.
            return CreatePopupCallback.Response.suppress();
        });
    }

    private BrowserCallbacks() {
    }
}
