/*
 * Shows one script execution report as fixed labels: its description, its start time as a Date
 * string, its duration, and an error message that is hidden when the report has none.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.common.script.ScriptExecutionReport;

import java.util.Date;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;

public class ScriptExecutionReportPanel extends Panel {

    final ScriptExecutionReport report;

    public ScriptExecutionReportPanel(final String id, final ScriptExecutionReport report) {
        super(id);

        this.report = report;

        add(new Label("description", report.getDescription()));
        add(new Label("last-execution", new Date(report.getStartTime()).toString()));
        // Duration is end minus start, in the units that new Date takes for the start time (epoch
        // milliseconds); e.g. 1000 and 1250 give "250".
        add(new Label("duration", String.valueOf(report.getEndTime() - report.getStartTime())));
        Label errorMessage = new Label("error-message", String.valueOf(report.getErrorMessage()));
        // String.valueOf turns a null message into the text "null", so the label is hidden in that
        // case.
        errorMessage.setVisible(report.getErrorMessage() != null);
        add(errorMessage);
    }

}
