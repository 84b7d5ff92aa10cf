/*
 * Holds the data for one link shown on a configuration overview: its category, display text and
 * target url. The Pair constructor builds the url from a menu location, joining left and right
 * with a dot, so ("a","b") gives "a.b".
 */
package com.garvozo.ignition.gateway.web.pages.config.overviewmeta;

import org.apache.commons.lang3.tuple.Pair;

public class CommonTaskLink {
    private final ConfigOverviewCategory category;
    private final String text;
    private final String url;

    public CommonTaskLink(ConfigOverviewCategory category, String text, Pair<String, String> menuLocation) {
        this(category, text, String.format("%1$s.%2$s", menuLocation.getLeft(), menuLocation.getRight()));
    }

    public CommonTaskLink(ConfigOverviewCategory category, String text, String url) {
        this.category = category;
        this.text = text;
        this.url = url;
    }

    public ConfigOverviewCategory getCategory() {
        return category;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
