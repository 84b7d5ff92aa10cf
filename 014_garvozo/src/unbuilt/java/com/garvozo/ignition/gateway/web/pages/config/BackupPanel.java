/*
 * Holds only a feedback panel, so the backup tab shows feedback messages and no other controls.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Panel;

public class BackupPanel extends Panel {

    public BackupPanel(String id) {
        super(id);

        add(new FeedbackPanel("feedback"));
    }
}
