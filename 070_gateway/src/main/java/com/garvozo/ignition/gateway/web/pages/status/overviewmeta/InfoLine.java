package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

/**
 * One line of text of a status overview entry. An error line is shown as needing attention. Text
 * between asterisks, such as "*3* open", is shown emphasized.
 */
public class InfoLine {
    /**
     * The asterisks stay in the text. This class does not interpret them.
     */
    private final String text;
    private final boolean error;

    public InfoLine(String text, boolean error) {
        this.text = text;
        this.error = error;
    }

    public String getText() {
        return text;
    }

    public boolean isError() {
        return error;
    }
}
