/*
 * Renders the config menu tree as nested Wicket repeaters. The outer view reads the root from the
 * gateway context on every model access, so it reflects the current menu model. Each child becomes
 * an item holding a MenuItemFragment, which builds the node's display component and nests another
 * view, one level deeper, over that node's children. Selection compares each node's path with the
 * menu path of the page's current config panel, and it marks both the item and the display
 * component.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.web.models.ConfigMenuModel.MenuTreeNode;
import com.garvozo.ignition.gateway.web.models.DetachingModel;
import com.garvozo.ignition.gateway.web.pages.Config;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.RefreshingView;
import org.apache.wicket.markup.repeater.util.ArrayIteratorAdapter;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * <p>
 * A configuration menu panel.
 * 
 */
public class ConfigMenu extends Panel
{
	/**
	 * The current config panel of this page supplies the menu path for selection. Each node also
	 * receives this page when building its display component.
	 */
	Config configPage;
	
	/**
	 * Constructor.
	 * 
	 * @param id the value to use for the panel's wicket:id
	 * @param configPage the parent config page
	 */
	public ConfigMenu(String id, Config configPage)
	{
		super(id);
		this.configPage = configPage;
		
		WebMarkupContainer top = new WebMarkupContainer("menu");
		// The top-level view starts at level 0. Its model fetches the root anew on each call
		// instead of holding a node.
		top.add(new MenuRefreshingView("item", 
			new AbstractReadOnlyModel<MenuTreeNode>() {
				@Override
				public MenuTreeNode getObject()
				{
					//super ugly hack to try to get changes to the menu model
					//to show dynamically
					return SRContext.get().getConfigMenuModel().getRoot();
				}
				
			}, 0));
		
		add(top);
	}
	
	private class MenuRefreshingView extends RefreshingView<MenuTreeNode>
	{
		/**
		 * Nesting depth, used to add the "L" + level CSS class to each display component; for
		 * example, a child of a top-level group is at level 1 and gets "L1".
		 */
		int level;
		
		public MenuRefreshingView(String id, IModel<MenuTreeNode> node,
				int level)
		{
			super(id, node);
			this.level = level;
		}

		@Override
		protected Iterator<IModel<MenuTreeNode>> getItemModels()
		{
			MenuTreeNode node = (MenuTreeNode)getDefaultModelObject();
			
			// When getChildren returns null or an empty array, the shared empty iterator is
			// returned, so the view renders no items.
			MenuTreeNode[] children = node.getChildren();
			if(children == null || children.length < 1)
				return EMPTY_ITERATOR;
			
			return new ArrayIteratorAdapter<MenuTreeNode>(children) {
				// Each child is wrapped in a DetachingModel; the raw cast bridges its type to
				// IModel<MenuTreeNode>.
				protected IModel<MenuTreeNode> model(MenuTreeNode object) {
					return (IModel) new DetachingModel(object);
				}
			};
		}

		@Override
		protected void populateItem(Item<MenuTreeNode> item)
		{
			MenuTreeNode node = (MenuTreeNode)item.getModelObject();
	
			// The item gets class "selected" only when its node's path matches the active panel's
			// path exactly.
			if(isSelected(node)) {
				item.add(new AttributeModifier("class", "selected"));
			}
			
			item.add(new MenuItemFragment("itemfrag", item.getModel(), level));
		}
	}

	public class MenuItemFragment extends Fragment
	{
		public MenuItemFragment(String id, IModel<MenuTreeNode> menuNode, int level)
		{
			// Takes the "menuitem" fragment markup from the enclosing ConfigMenu.
			super(id, "menuitem", ConfigMenu.this, menuNode);
			
			MenuTreeNode treeNode = (MenuTreeNode)getDefaultModelObject();
			
			Component child = treeNode.getNode().newMenuComponent(
					"menudisplay", ConfigMenu.this.configPage);
			if(isSelected(treeNode))
				child.add(new CSSAttributeAppender("selected"));
			child.add(new CSSAttributeAppender("L" + level));
			add(child);
			WebMarkupContainer container;
			// Nodes without children get an InvisibleContainer instead of a visible one, but a
			// nested view is added to the container in either case.
			if(treeNode.getChildCount() > 0) {
				container = new WebMarkupContainer("menu", menuNode);
			} else {
				container = new InvisibleContainer("menu");
			}
			
			// The nested view wraps this node in a plain Model and lists its children at level +
			// 1.
			container.add(new MenuRefreshingView("item", 
					new Model<MenuTreeNode>(treeNode), level+1));
			
			add(container);
		}
		@Override
		public boolean isVisible()
		{
			// The fragment, and with it the nested submenu, is hidden when the model object or its
			// node is null, or when the node reports itself not visible.
			MenuTreeNode treeNode = (MenuTreeNode)getDefaultModelObject();
			return treeNode != null && treeNode.getNode() != null &&
				treeNode.getNode().isVisible();
		}
	}
	
	/**
	 * Matches only when both paths are non-null, have equal length, and agree element by element
	 * ignoring case. For example, panel path {"conf", "projects"} selects the node with path
	 * {"CONF", "Projects"} but not its parent {"conf"}.
	 */
	private boolean isSelected(MenuTreeNode treeNode)
	{
		String[] menuPath = this.configPage.getConfigPanel().getMenuPath();
		String[] myMenuPath = treeNode.getPath();

		if(menuPath == null || myMenuPath == null || 
				menuPath.length != myMenuPath.length)
			return false;
		
		for(int i = 0; i < menuPath.length; i++) {
			if(!menuPath[i].equalsIgnoreCase(myMenuPath[i]))
				return false;
		}
		
		return true;
	}
	
	/**
	 * An iterator with no elements: next throws NoSuchElementException and remove throws
	 * IllegalStateException.
	 */
	static class EmptyIterator<E> implements Iterator<E>
	{
		public boolean hasNext()
		{
			return false;
		}

		public E next()
		{
			throw new NoSuchElementException();
		}

		public void remove()
		{
			throw new IllegalStateException();
		}
	}
	
	/**
	 * A single shared instance serves every empty view, since the iterator holds no state.
	 */
	@SuppressWarnings("unchecked")
	final static Iterator<IModel<MenuTreeNode>> EMPTY_ITERATOR =
		new EmptyIterator();
}
