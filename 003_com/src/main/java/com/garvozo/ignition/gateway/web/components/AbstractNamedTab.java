/*
 * Base for Wicket tabs that carry a name and a category, with the tab title taken from a resource
 * key through a LenientResourceModel.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.extensions.markup.html.tabs.AbstractTab;

/**
 * An abstract base class for tabs that are named and categorized.
 */
public abstract class AbstractNamedTab extends AbstractTab implements INamedTab {
    protected final String name;
    protected final String category;

    public AbstractNamedTab(String name, String titleKey) {
        // Tabs built without a category are placed in the "other" category.
        this(name, "other", titleKey);
    }

    public AbstractNamedTab(String name, String category, String titleKey) {
        super(new LenientResourceModel(titleKey));
        this.name = name;
        this.category = category;
    }

    @Override
    public String getTabName() {
        return name;
    }

    @Override
    public String getCategoryName() {
        return category;
    }
}
