/*
 * Immutable holder of a title, an InfoLine and an optional link for one systems row on the status
 * overview.
 */
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

import java.util.Optional;

public class SystemsEntry {
    private final String title;
    private final InfoLine info;
    private final String url;

    public SystemsEntry(String title, String text) {
        // The two-string form wraps the text in an InfoLine with false as its flag and leaves the
        // link unset.
        this(title, new InfoLine(text, false), null);
    }

    public SystemsEntry(String title, InfoLine info, String url) {
        this.title = title;
        this.info = info;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public InfoLine getInfo() {
        return info;
    }

    public Optional<String> getUrl() {
        // A null url becomes an empty Optional.
        return Optional.ofNullable(url);
    }
}
