/*
 * Base for homepage panel descriptors. It stores the name, title resource key and suggested order
 * given to the constructor, starts each panel visible and expanded, and reports no help keys.
 * Subclasses build the Wicket panel through newPanel.
 */
package com.garvozo.ignition.gateway.model;

import org.apache.wicket.markup.html.panel.Panel;

public abstract class AbstractHomepagePanelDescriptor implements IHomepagePanelDescriptor {
    protected String panelName;
    protected int order;
    protected String titleResourceKey;
    /**
     * These two flags are protected and default to true, so a subclass turns them off by assigning
     * them.
     */
    protected boolean initiallyExpanded = true;
    protected boolean visible = true;

    public AbstractHomepagePanelDescriptor(String panelName, String titleResourceKey, int suggestedOrder) {
        this.panelName = panelName;
        this.titleResourceKey = titleResourceKey;
        this.order = suggestedOrder;
    }

    public String getPanelName() {
        return this.panelName;
    }

    public int getOrder() {
        return this.order;
    }

    public String getTitleResourceKey() {
        return this.titleResourceKey;
    }

    public boolean isInitiallyExpanded() {
        return this.initiallyExpanded;
    }

    public abstract Panel newPanel(String id);

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Returns null unless a subclass overrides it; the deprecated topic id below does the same.
     */
    public String getHelpResourceKey() {
        return null;
    }

    @Deprecated
    public String getHelpTopicId() {
        return null;
    }
}
