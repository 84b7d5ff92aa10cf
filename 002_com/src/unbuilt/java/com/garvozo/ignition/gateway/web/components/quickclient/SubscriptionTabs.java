package com.garvozo.ignition.gateway.web.components.quickclient;

import com.garvozo.ignition.common.BundleUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.Loop;
import org.apache.wicket.markup.html.list.LoopItem;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.time.Duration;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;

public class SubscriptionTabs extends Panel {
    private static final long serialVersionUID = 1L;
    
    /** The child id that should be used for child panels. */
    public static final String TAB_PANEL_ID = "panel";
    
    /** The list of all tabs in this TabbedPanel */
    private final List<ITab> tabs;
    
    private FeedbackPanel feedback;
    
    private static Logger log = Logger.getLogger(SubscriptionTabs.class);

    /**
     * Create a new SubscriptionTabs containing one initial subscription tab.
     * 
     * @param id
     *            the component's id.
     * @param feedback
     *            the feedback panel handed to the subscription panels.
     */
    public SubscriptionTabs(final String id, final FeedbackPanel feedback) {
        // The default model holds the selected tab index; -1 means no tab is selected and the
        // panel slot shows a blank label.
        super(id, Model.of(new Integer(-1)));
        this.feedback = feedback;
        tabs = new ArrayList<ITab>();
        ITab newTab = new SubTab();
        tabs.add(newTab);
        
        // Computed on each read so the loop grows and shrinks with the tab list without being
        // rebuilt.
        IModel<Integer> tabCount = new AbstractReadOnlyModel<Integer>() {
            private static final long serialVersionUID = 1L;
            @Override
            public Integer getObject() {
                return tabs.size();
            }
        };

        WebMarkupContainer tabsContainer = new WebMarkupContainer("tabs-container") {
            private static final long serialVersionUID = 1L;
            @Override
            protected void onComponentTag(ComponentTag tag) {
                super.onComponentTag(tag);

                tag.put("class", getTabContainerCssClass());
            }
        };
        add(tabsContainer);

        final Loop tabLoop = new Loop("tabs", tabCount) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void onBeforeRender() {
                // release the nodes of subscription panels held by the current loop items
                visitChildren(new IVisitor<Component, Void>() {
                    @Override
                    public void component(Component component, IVisit<Void> visit) {
                        if (component instanceof SubscriptionPanel) {
                            log.info("Destroying Subscription Panel "+((SubscriptionPanel)component).title + ((SubscriptionPanel)component).suffix);
                            ((SubscriptionPanel)component).removeAllNodes(false);
                            // A subscription panel's own children are not searched for further
                            // subscription panels.
                            visit.dontGoDeeper();
                        }
                    }
                    
                });
                
                super.onBeforeRender();
            }
            
            @Override
            protected void populateItem(LoopItem item) {
                final int index = item.getIndex();
                // The index is fixed when the item is built; since items are rebuilt on each
                // render, it stays in step with the list as tabs are removed.
                final ITab tab = tabs.get(index);

                final WebMarkupContainer titleLink = newLink("link", index);

                titleLink.add(newTitle("title", tab.getTitle(), index));
                item.add(titleLink);
                item.add(new Link("remove") {
                    public void onClick() {
                        // The tab leaves the list before reselection, so setSelectedTab sees the
                        // new size and an empty list falls through to the blank label.
                        tabs.remove(index);
                        // getPanel creates the panel if the tab was never shown, so a panel may be
                        // built here only to release its nodes.
                        SubscriptionPanel panel = (SubscriptionPanel)tab.getPanel(TAB_PANEL_ID);
                        panel.removeAllNodes(true);
                        if (tabs.size() == 0) {
                            setSelectedTab(-1); // hide the tab
                        } else {
                            setSelectedTab(0); // otherwise select the first tab                            
                        }
                    }
                });
            }

            @Override
            protected LoopItem newItem(int iteration) {
                return newTabContainer(iteration);
            }
        };
        tabsContainer.add(tabLoop);

        // add Tab Link
        tabsContainer.add(new Link("addlink") {

            @Override
            public void onClick() {
                tabs.add(new SubTab());
                // The new tab is last in the list, so size minus one selects it.
                setSelectedTab(tabs.size() - 1);
            }

        });

        // Placeholder for the selected tab's panel; setSelectedTab swaps it out by the same id.
        add(new Label(TAB_PANEL_ID, "").setOutputMarkupId(true));

        setOutputMarkupId(true);

        // make sure that tab status info is not stored in between requests.
        // only when we are dealing with the same tab during ajax calls is this
        // information needed
        setVersioned(false);
        
        // Every second an Ajax request refreshes only the selected subscription panel; nothing
        // happens while no tab is selected.
        add(new AbstractAjaxTimerBehavior(Duration.ONE_SECOND) {

            @Override
            protected void onTimer(AjaxRequestTarget target) {
                SubscriptionPanel subPanel = getSelectedSubscriptionPanel();
                if (subPanel != null) {
                    subPanel.refresh(target);
                }
            }
        });
        
        
    }
    
    /**
     * Tab that builds its SubscriptionPanel lazily on first getPanel call and then keeps returning
     * the same instance.
     */
    private class SubTab implements ITab {
        String initialTitle;
        SubscriptionPanel panel;
        public SubTab() {
            // Numbered from the list size at creation, so after removals two tabs can share the
            // same default title.
            initialTitle = BundleUtil.get().getString(getLocale(), "OPCQuickClient.NewSubscription", tabs.size()+1);
    
        }
        @Override
        public SubscriptionPanel getPanel(String panelId) {
            if (panel == null) {
                panel = new SubscriptionPanel(panelId, initialTitle, feedback);
            }
            return panel;
        }

        @Override
        public IModel<String> getTitle()
        {
            return new AbstractReadOnlyModel<String>()
            {
                @Override
                public String getObject()
                {
                    // Before the panel exists the initial title is shown; afterwards the panel's
                    // own title is used.
                    if (panel == null) {
                        return initialTitle;
                    }
                    return panel.getTitle();
                }
            };
        }

        @Override
        public boolean isVisible()
        {
            return true;
        }
    }
    

    /**
     * creates a new iteration container for tabs
     * 
     * @param tabIndex
     *            iteration index
     * @return WebMarkupContainer item for tab at tabIndex
     */
    protected LoopItem newTabContainer(final int tabIndex) {
        return new LoopItem(tabIndex) {
            private static final long serialVersionUID = 1L;

            /**
             * @see org.apache.wicket.markup.html.WebMarkupContainer#onComponentTag(org.apache.wicket.markup.ComponentTag)
             */
            protected void onComponentTag(ComponentTag tag) {
                super.onComponentTag(tag);

                String cssClass = tag.getAttribute("class");

                if (cssClass == null) {
                    // A null class attribute starts as a blank so appending works; trim removes
                    // the leading space later.
                    cssClass = " ";
                }

                cssClass += " tab" + getIndex();

                if (getIndex() == getSelectedTab()) {
                    cssClass += " selected";
                }

                // Marks only the final tab, here measured against the current tab list size.
                if (getIndex() == (getTabs().size() - 1)) {
                    cssClass += " last";
                }

                tag.put("class", cssClass.trim());
            }

        };
    }

    /**
     * @see org.apache.wicket.Component#onBeforeRender()
     */
    @Override
    protected void onBeforeRender() {
        super.onBeforeRender();

        // there is only time in the component lifecycle to finalize the
        // component hierarchy and assign the 'active' tab
        // when the first render is taking place.
        if (!hasBeenRendered()) {
            if ((tabs.size() > 0) && (getSelectedTab() == -1)) {
                setSelectedTab(0);
            }
        }
    }

    /**
     * @return css class for containing loop of tabs
     */
    protected String getTabContainerCssClass() {
        return "spantab-row";
    }

    /**
     * @return list of tabs in this tabbed panel
     */
    public final List<ITab> getTabs() {
        return tabs;
    }
    
    public SubscriptionPanel getSelectedSubscriptionPanel() {
        int idx = getSelectedTab();
        if (idx == -1) {
            return null;
        }
        // Throws IndexOutOfBoundsException if the stored index is past the end of the list; the
        // remove link and the add link always reset the index after changing the list.
        return (SubscriptionPanel) getTabs().get(idx).getPanel(TAB_PANEL_ID);
    }

    /**
     * This method handles the creation of the titles used for tabs. Subclasses
     * can override this method to create special kinds of titles, for example
     * tabs with icons.
     * 
     * @param titleId
     *            component id to give the component that is created for the tab
     *            title
     * @param titleModel
     *            model containing title text
     * @param index
     *            index of the selected tab
     * @return component used for displaying the title
     */
    protected Component newTitle(String titleId, IModel titleModel, int index) {
        return new Label(titleId, titleModel);
    }

    /**
     * Creates a link for the given tab number. Subclasses can override this
     * method to create special links if needed such as links with javascript
     * onclick handlers.
     * 
     * @param linkId
     *            component id to give the link
     * @param index
     *            index of the selected tab
     * @return link component for the tab
     */
    protected WebMarkupContainer newLink(String linkId, final int index) {
        return new Link(linkId) {
            private static final long serialVersionUID = 1L;

            @Override
            public void onClick() {
                setSelectedTab(index);
            }

        };
    }

    /**
     * Sets the selected tab.
     * 
     * @param index
     *            tab to activate
     */
    public void setSelectedTab(int index) {
        // Any out-of-range index, including -1, leads to the blank label branch below, and that
        // index is stored as is.
        if (index >= 0 && index < tabs.size()) {
            setDefaultModelObject(new Integer(index));

            ITab tab = tabs.get(index);
            WebMarkupContainer panel = tab.getPanel(TAB_PANEL_ID);
            if (panel == null) {
                throw new WicketRuntimeException(
                        "ITab.getPanel() returned null. TabbedPanel ["
                                + getPath() + "] ITab index [" + index + "]");
            }
            if (!panel.getId().equals(TAB_PANEL_ID)) {
                throw new WicketRuntimeException(
                        "ITab.getPanel() returned a panel with invalid id ["
                                + panel.getId()
                                + "]. You must always return a panel with id equal to the provided panelId parameter. TabbedPanel ["
                                + getPath() + "] ITab index [" + index + "]");
            }
            // Works because the panel id was checked to equal the placeholder id.
            this.replace(panel);
        } else { // hide the tab, nothing left to show
            // we replace with new blank label because old selected panel and new
            // panel could be of
            // different types (and same id)
            // we can also tell the panel was never rendered before which causes
            // issues with ajax updates
            replace(new Label(TAB_PANEL_ID, "").setOutputMarkupId(true));

            // Stores the out-of-range index, so getSelectedTab returns it and
            // getSelectedSubscriptionPanel returns null only when it is -1.
            setDefaultModelObject(new Integer(index));

        }
    }

    /**
     * @return the index of the selected tab, or -1 if no tab is currently selected
     */
    public final int getSelectedTab() {
        // Fails if the default model was replaced with something other than an Integer.
        return ((Integer)getDefaultModelObject()).intValue();
    }

}
