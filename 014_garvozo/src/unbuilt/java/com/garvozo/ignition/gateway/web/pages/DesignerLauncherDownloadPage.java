/*
 * Passes the Designer launcher type to the shared download page and supplies "designer-launcher"
 * as the CSS class for the header logo.
 */
package com.garvozo.ignition.gateway.web.pages;

/**
 * Specific variant of {@link NativeLauncherDownloadPage}
 *
 */
public class DesignerLauncherDownloadPage extends NativeLauncherDownloadPage {

    public DesignerLauncherDownloadPage() {
        super(LauncherType.Designer);
    }


    protected String getHeaderLogoCssClass() {
        return "designer-launcher";
    }
}
