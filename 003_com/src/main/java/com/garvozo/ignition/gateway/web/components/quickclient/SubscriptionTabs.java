/*
 * Shows a row of closable tabs, each owning a SubscriptionPanel that is built on first use, plus a
 * link that appends a new tab. The panel's default model holds the selected index, with -1 meaning
 * none. setSelectedTab is the one place that swaps the chosen tab's panel into the shared "panel"
 * slot, or puts an empty label there. A Loop sized by a live count model redraws the tab headers
 * from the tabs list on each render, so adding or removing a tab only edits the list and the
 * selection. A one-second Ajax timer refreshes whichever panel is selected.
 */
package com.garvozo.ignition.gateway.web.components.quickclient;

import com.garvozo.ignition.common.BundleUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.Behavior;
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
	public static final String TAB_PANEL_ID = "panel";
	
	private static final long serialVersionUID = 1L;
	
	private static Logger log = Logger.getLogger(SubscriptionTabs.class);
	
	private final List<ITab> tabs;
	/**
	 * Handed to every SubscriptionPanel this component creates through SubTab.getPanel.
	 */
	private FeedbackPanel feedback;
	public SubscriptionTabs(final String id, FeedbackPanel feedback) {
		// The selection starts at -1; onBeforeRender moves it to tab 0 on the first render because
		// the list already holds one tab.
		super(id, Model.of(new Integer(-1)));
		this.feedback = feedback;
		tabs = new ArrayList<ITab>();
		tabs.add(new SubTab());
		// This is read on each render, so the Loop's item count follows the list as tabs are added
		// or removed.
		IModel<Integer> tabCount = new AbstractReadOnlyModel<Integer>() 
		{ 
			private static final long serialVersionUID = 1L; 
			public Integer getObject() { return tabs.size(); } 
		};
		
		WebMarkupContainer tabsContainer = new WebMarkupContainer("tabs-container") {
			private static final long serialVersionUID = 1L;
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				// Replaces any class from the markup with the value from getTabContainerCssClass,
				// so subclasses restyle the row by overriding that method.
				tag.put("class", getTabContainerCssClass());
			}
		};
		add(tabsContainer);

		tabsContainer.add(new Loop("tabs", tabCount) {
			private static final long serialVersionUID = 1L;
			
			@Override
			protected void onBeforeRender() {
				// Before the headers re-render, removeAllNodes(false) is called on any
				// SubscriptionPanel among the Loop's descendants, and the visit does not descend
				// into that panel.
				visitChildren(new IVisitor<Component, Void>() {
					public void component(Component component, IVisit<Void> visit) {
						if(component instanceof SubscriptionPanel)
						{
							log.info("Destroying Subscription Panel " + ((SubscriptionPanel) component).title + ((SubscriptionPanel) component).suffix);
							((SubscriptionPanel) component).removeAllNodes(false);
							visit.dontGoDeeper();
						}
					}
				});
				
				super.onBeforeRender();
			}
			
			protected void populateItem(LoopItem item) 
			{
				// The index is fixed when the item is built, but the Loop rebuilds its items from
				// the list on each render, so the indexes match the list again after a removal.
				final int index = item.getIndex();
				final ITab tab = tabs.get(index);
				
				final WebMarkupContainer titleLink = newLink("link", index);
				titleLink.add(newTitle("title", tab.getTitle(), index));

				item.add(titleLink);
				
				/* add a X at the end of the tab to remove it */
				item.add(new Link("remove") {
					public void onClick() {
						// The entry is removed first and that tab's panel is torn down next;
						// getPanel builds the panel if the tab was never shown, so there is always
						// an object to tear down.
						tabs.remove(index);
						
						SubscriptionPanel panel = (SubscriptionPanel) tab.getPanel(TAB_PANEL_ID);
						panel.removeAllNodes(true);
						// Selection jumps to the first remaining tab, not to a neighbour; with no
						// tabs left, -1 clears the slot to an empty label.
						if(tabs.size() == 0)
							setSelectedTab(-1);
						else
							setSelectedTab(0);
					}
				});
			}

			protected LoopItem newItem(int iteration) { return newTabContainer(iteration); }
		});

		/* Add a 'new' tab after all the others to add a new tab */
		tabsContainer.add(new Link("addlink") {
			public void onClick() {
				// SubTab numbers its title from the size before it is added, so with two tabs open
				// the new one gets number 3; it is then selected as the last index.
				tabs.add(new SubTab());
				setSelectedTab(tabs.size() -1);
			}
		});
		
		/* Display the contents of the current tab */
		add(new Label(TAB_PANEL_ID, "").setOutputMarkupId(true));
		setOutputMarkupId(true);
		
		setVersioned(false);
		add(new AbstractAjaxTimerBehavior(Duration.ONE_SECOND) {
			@Override 
			protected void onTimer(AjaxRequestTarget target) {
				// This is null while nothing is selected, so the timer does nothing until a tab is
				// chosen.
				SubscriptionPanel subPanel = getSelectedSubscriptionPanel();
				if(subPanel != null)
					subPanel.refresh(target);
			}
		});
	}

	/**
	 * Example: index 2 of three tabs, currently selected, with no class in the markup, gives " " +
	 * " tab2 selected last", which trims to "tab2 selected last".
	 */
	protected LoopItem newTabContainer(int tabIndex) {
		return new LoopItem(tabIndex) {
			private static final long serialVersionUID = 1L;
			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				String cssClass = tag.getAttribute("class");
				if (cssClass == null) {
					cssClass = " ";
				}
				cssClass += " tab" + getIndex();
				if (getIndex() == getSelectedTab()) {
					cssClass += " selected";
				}
				if (getIndex() == getTabs().size() - 1) {
					cssClass += " last";
				}
				tag.put("class", cssClass.trim());
			}
		};
	}

	@Override
	protected void onBeforeRender()
	{
		super.onBeforeRender();
		// Runs only before the first render, so a -1 set later by removing every tab is not
		// overridden.
		if (!hasBeenRendered())
		{
			if ((tabs.size() > 0) && (getSelectedTab() == -1))
			{
				setSelectedTab(0);
			}
		}
	}
	
	protected String getTabContainerCssClass()
	{
		return "spantab-row";
	}
	
	/**
	 * @return the list of tabs
	 */
	public final List<ITab> getTabs()
	{
		return tabs;
	}
	
	public SubscriptionPanel getSelectedSubscriptionPanel() {
		int idx = getSelectedTab();
		if(idx == -1) return null;
				
		// The cast holds for tabs built by SubTab, whose getPanel returns a SubscriptionPanel.
		return (SubscriptionPanel) getTabs().get(idx).getPanel(TAB_PANEL_ID);
	}
	
	protected Component newTitle(String titleId, IModel titleModel, int index)
	{
		return new Label(titleId, titleModel);
	}
	
	protected WebMarkupContainer newLink(String linkId, final int index)
	{
		return new Link(linkId)
		{
			private static final long serialVersionUID = 1L;
			
			@Override
			public void onClick()
			{
				setSelectedTab(index);
			}
		};
	}
	
	public final int getSelectedTab()
	{
		return ((Integer)getDefaultModelObject()).intValue();
	}
	
	/**
	 * Sets the tab that should be visible.
	 * 
	 * @param index
	 *            The index of the tab that should visible
	 */
	public void setSelectedTab(int index)
	{
		// Input out of range, including -1, still stores the given index but puts an empty label
		// in the content slot.
		if ((index >= 0) && (index < tabs.size()))
		{
			setDefaultModelObject(new Integer(index));
			ITab tab = tabs.get(index);
			
			WebMarkupContainer panel = tab.getPanel(TAB_PANEL_ID);
			
			if (panel == null)
			{
				throw new WicketRuntimeException("ITab.getPanel() returned null. TabbedPanel [" + getPath()
						+ "] ITab index [" + index + "]");
			}
			// The panel must carry TAB_PANEL_ID because replace swaps out the child that has the
			// same id.
			if (!panel.getId().equals(TAB_PANEL_ID))
			{
				throw new WicketRuntimeException("ITab.getPanel() returned a panel with invalid id ["
						+ panel.getId()
						+ "]. You must always return a panel with id equal to the provided panelId parameter. TabbedPanel ["
						+ getPath() + "] ITab index [" + index + "]");
			}
			replace(panel);
		} else {
			replace(new Label(TAB_PANEL_ID, "").setOutputMarkupId(true));
			setDefaultModelObject(new Integer(index));
		}
	}
	
	/**
	 * Builds its panel on the first getPanel call and reuses it afterwards, so later calls ignore
	 * the panelId argument.
	 */
	private class SubTab implements ITab {
		String initialTitle;
		SubscriptionPanel panel;
		
		public SubTab()
		{
			initialTitle = BundleUtil.get().getString(getLocale(), "OPCQuickClient.NewSubscription", tabs.size() + 1);
		}
		
		public SubscriptionPanel getPanel(String panelId) {
			if(panel == null)
				this.panel = new SubscriptionPanel(panelId, initialTitle, SubscriptionTabs.this.feedback);
			return panel;
		}

		@Override
		public IModel<String> getTitle() {
			// The title comes from the bundle string fixed at construction until the panel exists,
			// then it follows the panel's own title.
			return new AbstractReadOnlyModel<String>() { 
				public String getObject() { 
					if(panel == null)
						return initialTitle;
					return panel.getTitle(); 
				} 
			};
		}

		@Override
		public boolean isVisible() {
			return true;
		}
	};
}
