package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.WebMarkupContainer;

/**
 * Interface for preference tabs that work on config pages.
 * All relevant tabs on config pages should implement this.
 */
public interface IConfigTab extends INamedTab
{
    @Override
    @Deprecated
    default WebMarkupContainer getPanel(String containerId) {
        // Config tabs must be built with a config page; this ITab path always throws.
        throw new IllegalStateException();
    }

    ConfigPanel getPanel(IConfigPage configPage);

    default Pair<String, String> getMenuLocation() {
        // Default pairs the category and tab names as they stand.
        return Pair.of(getCategoryName(), getTabName());
    }
}
