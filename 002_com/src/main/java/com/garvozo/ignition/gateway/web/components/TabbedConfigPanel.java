/*
 * Builds a config panel with a row of clickable tabs, where each tab's panel is shown in the
 * single "config-contents" slot. Subclasses call addTab, and the first tab added becomes both the
 * shown panel and the selected tab. Clicking a tab records its name in lastSelectedTab and swaps
 * its panel in through setPanel. Each tab is marked "selected" at render time by comparing names.
 * Navigation links created here are given this panel, so another ConfigPanel can be swapped into
 * the same slot.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.repeater.RepeatingView;

/**
 * A ConfigPanel that supports a clickable tabbed interface.
 */
public abstract class TabbedConfigPanel extends ConfigPanel implements IConfigPage {

    private WebMarkupContainer currentPanel = null;
    protected RepeatingView tabs;
    protected String lastSelectedTab = null;

    public TabbedConfigPanel() {
        init();
    }

    public TabbedConfigPanel(String titleKey) {
        super(titleKey);
        init();
    }

    /**
     * createHeader and createFooter run from the constructor, so a subclass override runs before
     * that subclass's own field initializers.
     */
    private void init() {
        add(tabs = new RepeatingView("tab"));
		
		add(createHeader("header"));
		add(createFooter("footer"));
    }

    /**
     * Adds a tab to the interface.
     *
     * @param tab the tab
     */
    protected void addTab(final INamedTab tab) {
        // The panel is built once per tab and reused every time that tab is clicked.
        final WebMarkupContainer panel = tab.getPanel("config-contents");

        // Only the first tab's panel is attached to the page; the others stay detached until
        // setPanel swaps them in.
        if (lastSelectedTab == null) {
            lastSelectedTab = tab.getTabName();
            add(currentPanel = panel);
        }

        WebMarkupContainer tabContainer = new WebMarkupContainer(tabs.newChildId());
        tabContainer.add(new Behavior() {
            @Override
            public void onComponentTag(Component component, ComponentTag tag) {
                // The name is compared on every render, so two tabs with the same name would both
                // show as selected.
                if (tab.getTabName().equals(lastSelectedTab)) {
                    tag.put("class", "selected");
                } else {
                    tag.put("class", "");
                }
            }
        });

        Link link = new Link("tablink") {
            @Override
            public void onClick() {
                lastSelectedTab = tab.getTabName();
                setPanel(panel);
            }
        };

        Label label = new Label("tabtext", tab.getTitle());
        link.add(label);
        tabContainer.add(link);

        tabs.add(tabContainer);
    }

    @Override
    public Link createLink(String id, String[] path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Link createLink(String id, Class<? extends ConfigPanel> clazz) {
        return new ConfigPanelNavLink(id, this, clazz);
    }

    @Override
    public Link createLink(String id, ConfigPanel panel) {
        return new ConfigPanelNavLink(id, this, panel);
    }

    @Override
    public Link createLink(String id, IConfigLinkHandler handler) {
        return new ConfigPanelNavLink(id, this, handler);
    }

    @Override
    public void setConfigPanel(ConfigPanel page) {
        setPanel(page);
    }

    /**
     * Needs at least one tab to have been added, because currentPanel starts as null; switching to
     * the panel already shown does nothing.
     */
    public void setPanel(WebMarkupContainer page) {
        if (currentPanel != page) {
            currentPanel.replaceWith(page);
            currentPanel = page;
        }
    }

    @Override
    protected boolean isFeedbackEnabled() {
        return false;
    }
	
	protected Component createHeader(final String id) {
		return new InvisibleContainer(id); 
	}
	
	protected Component createFooter(final String id) {
		return new InvisibleContainer(id); 
	}
}
