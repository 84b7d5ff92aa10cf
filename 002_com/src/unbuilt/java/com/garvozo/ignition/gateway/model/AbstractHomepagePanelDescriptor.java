/*
 * Base for homepage panel descriptors that stores the name, title key and order given to the
 * constructor, leaving only newPanel to subclasses.
 */
package com.garvozo.ignition.gateway.model;

import org.apache.wicket.markup.html.panel.Panel;

public abstract class AbstractHomepagePanelDescriptor implements IHomepagePanelDescriptor {
    protected String panelName;
    protected int order;
    protected String titleResourceKey;
    /**
     * Both flags default to true, so a subclass that leaves them alone yields a visible, initially
     * expanded panel.
     */
    protected boolean initiallyExpanded = true;
    protected boolean visible = true;

    public AbstractHomepagePanelDescriptor(String panelName, String titleResourceKey, int suggestedOrder) {
        this.panelName = panelName;
        this.titleResourceKey = titleResourceKey;
        order = suggestedOrder;
    }

    public String getPanelName() {
        return panelName;
    }

    public int getOrder() {
        return order;
    }

    public String getTitleResourceKey() {
        return titleResourceKey;
    }

    public boolean isInitiallyExpanded() {
        return initiallyExpanded;
    }

    public abstract Panel newPanel(String id);

    public boolean isVisible() {
        return visible;
    }

    /**
     * No help by default: both help lookups return null unless a subclass overrides them.
     */
    public String getHelpResourceKey() {
        return null;
    }

    public String getHelpTopicId() {
        return null;
    }
}
