/*
 * Checks whether JxBrowser supports the current environment; any exception from that check is
 * logged and treated as unsupported.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.common.util.LoggerEx;
import com.teamdev.jxbrowser.os.Environment;

class DesignerJxBrowserInit {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("DesignerJxBrowserInit");

    static boolean isSupportedEnvironment() {
        try {
            return Environment.isSupported();
        } catch (Exception e) {
            LOG.error("Failed initializing JxBrowser.", e);
            return false;
        }
    }
}
