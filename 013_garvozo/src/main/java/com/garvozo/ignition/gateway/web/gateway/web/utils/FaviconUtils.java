/*
 * Builds the HTML link tags for the gateway's favicons, apple-touch icon and web manifest,
 * choosing file names by platform edition.
 */
package com.garvozo.ignition.gateway.web.gateway.web.utils;

import com.garvozo.ignition.common.model.PlatformEdition;

public class FaviconUtils {

    public static String getGatewayFaviconLinks() {
        String appleTouch = "apple-touch-icon";
        String favicon = "favicon";
        String manifest = "manifest";
        // Edge is checked first, then cloud, then maker, so the first match wins; any other
        // edition keeps the default names.
        if (PlatformEdition.isEdge()) {
            appleTouch = "apple-touch-edge-icon";
            favicon = "favicon-edge";
            manifest = "manifest-edge";
        } else if (PlatformEdition.isCloud()) {
            appleTouch = "apple-touch-cloud-icon";
            favicon = "favicon-cloud";
            manifest = "manifest-cloud";
        } else if (PlatformEdition.isMaker()) {
            appleTouch = "apple-touch-maker-icon";
            favicon = "favicon-maker";
            manifest = "manifest-maker";
        }

        // The favicon name fills both the 16x16 and 32x32 links, and the mask icon is the same for
        // all editions; on cloud, the 16x16 href ends in favicon-cloud-16x16.png.
        return String.format("""
                            <link rel="apple-touch-icon" sizes="180x180" href="/res/sys/img/favicon/%1$s.png">
                            <link rel="icon" type="image/png" href="/res/sys/img/favicon/%2$s-16x16.png" sizes="16x16">
                            <link rel="icon" type="image/png" href="/res/sys/img/favicon/%2$s-32x32.png" sizes="32x32">
                            <link rel="manifest" href="/res/sys/img/favicon/%3$s.json">
                            <link rel="mask-icon" href="/res/sys/img/favicon/safari-pinned-tab.svg" color="#f7901e">
                        """,
                appleTouch, favicon, manifest);
    }
}
