package com.garvozo.ignition.gateway.web.models;

import org.apache.wicket.extensions.markup.html.tabs.ITab;

/**
 * An interface for tabs with unique names to facilitate linking to a specific page/tab.
 */
public interface INamedTab extends ITab {

    /**
     * The name of this tab. Ex. "logging" or "enterprise-admin"
     */
    String getTabName();

    default String getCategoryName() {
        // Tabs that do not name a category fall under "other".
        return "other";
    }

    default Iterable<String> getSearchTerms() {
        // Null here means the tab has no search terms; callers must check for null.
        return null;
    }

}
