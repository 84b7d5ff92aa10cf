package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An entry of the Connections section of the status overview: a title, the status page it links
 * to, an icon, and lines of text such as "*2 / 3* connected".
 */
public class ConnectionsEntry {
    private final String title;
    private final String url;
    private final String iconPath;
    private final List<InfoLine> lines = new ArrayList<>();

    public ConnectionsEntry(String title, String url, String iconPath) {
        this.title = title;
        this.url = url;
        this.iconPath = iconPath;
    }

    /**
     * Adds a line of text, shown after the lines added before it.
     *
     * @return this entry, so that calls can be chained
     */
    public ConnectionsEntry addLine(String text, boolean error) {
        // The text is stored as given, without any null or empty check.
        lines.add(new InfoLine(text, error));
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getIconPath() {
        return iconPath;
    }

    public List<InfoLine> getLines() {
        // Callers get a read-only view, so lines can be added only through addLine.
        return Collections.unmodifiableList(lines);
    }
}
