/*
 * Shows the log viewer on a plain Wicket page: a title label built from a resource key, plus a
 * LogViewer2 component created with its flag set to true.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.config.systemconsole.LogViewer2;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;

public class LogViewerFullPage extends WebPage {
    public LogViewerFullPage() {
        add(new Label("pagetitle", new LenientResourceModel("Config.System.Console.LogViewer.FullscreenTitle")));
        add(new LogViewer2("log-viewer", true));
    }
}
