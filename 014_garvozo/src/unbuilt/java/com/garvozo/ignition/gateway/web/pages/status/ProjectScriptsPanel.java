/*
 * Renders one project's script execution reports as a list, with one ScriptExecutionReportPanel
 * per report.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.common.script.ScriptExecutionReport;
import com.garvozo.ignition.gateway.IgnitionGateway;

import java.util.List;

import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;

public class ProjectScriptsPanel extends Panel {

    public ProjectScriptsPanel(String id, final String projectName) {
        super(id);

        // Fetched once, when the panel is built, so the list view keeps this snapshot rather than
        // re-querying on each render.
        List<ScriptExecutionReport> noReports =
            IgnitionGateway.get().getProjectManager().getProjectScriptExecutionReports(projectName);

        add(new ListView<ScriptExecutionReport>("reports", noReports) {
            protected void populateItem(ListItem<ScriptExecutionReport> item) {
                // The id "report" must match a wicket:id inside the list item's markup, or
                // rendering fails.
                item.add(new ScriptExecutionReportPanel("report", item.getModelObject()));
            }
        });
    }
}
