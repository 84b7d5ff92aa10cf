package com.garvozo.ignition.designer.model.menu;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;

/**
 * This is the generic root class for all menumerging classes.
 * <p>
 * A default bucket for items is used automatically, so callers start by
 * calling add() several times, and all those items will be added to the same
 * bucket together. You can then add a separator and add more items.
 * <p>
 * When mixing in the menus, existing items and items merged in will have some
 * client properties applied to the JComponents used to manage sorting.
 * Do not rely on these properties. These properties are not reflected in the
 * menu merge *model*, so you can re-merge the same model after uninstalling it.
 */
public abstract class AbstractMenuMerge implements IMenuMergeModel {

	/** client property * */
	private static final String SEP_KEY = "menumerge.sepgroup"; //$NON-NLS-1$

	/** client property * */
	private static final String MENU_KEY = "menumerge.menukey"; //$NON-NLS-1$
	/** the id of the named menu or toolbar this menu is merged to * */
	protected String menuId;

	// =================================================================================
	// =============== Constructor and Private Data Members =====================
	// =================================================================================

	/** the name of this menu */
	protected String name;

	protected String displayKey;
	protected Icon icon;

	/** a list of groups, each of which contains an arbitrary number of items */
	protected SortedMap<Integer/*groupId*/, SeparatorGroup> groups;

	/** the current group to add items to */
	protected int currentImplicitGroup;

	protected Logger log;

	public AbstractMenuMerge(String name) {
		this(name, name);
	}

	public AbstractMenuMerge(String name, final String displayKey) {
		this(name, displayKey, null);
	}

	public AbstractMenuMerge(String name, final String displayKey, final Icon icon) {
		groups = new TreeMap<>();
		// Implicit groups start at 10000, so items added without an explicit group sort after
		// well-known groups below that value, such as 100 or -500, and before larger ones such as
		// 50000.
		currentImplicitGroup = 10000;
		log = Logger.getLogger(getClass());

		this.name = name;
		this.displayKey = displayKey;
		this.icon = icon;
	}

	/**
	 * Start a new separator group for the following adds.
	 */
	public void addSeparator() {
		currentImplicitGroup++;
	}

	/**
	 * Add the object to the model in the current separator group.
	 */
	public void add(Action action) {
		add(currentImplicitGroup, action);
	}

	/**
	 * Add the object to the model in the current separator group.
	 */
	public void add(IMenuMergeModel item) {
		add(currentImplicitGroup, item);
	}

	/**
	 * Add the object to the model in the given separator group.
	 */
	public void add(int separatorGroup, Action action) {
		add(separatorGroup, new ActionMenuItemMerge(action));
	}

	/**
	 * Passes this merge's menuId down to a nested merge, so the items it installs are tagged with
	 * the same id as the rest of this model.
	 */
	public void add(int separatorGroup, IMenuMergeModel item) {
		if (item instanceof AbstractMenuMerge) {
			((AbstractMenuMerge) item).setMenuId(menuId);
		}

		// Items that share a group id share one SeparatorGroup and keep their add order; the
		// TreeMap keeps groups in ascending id order.
		SeparatorGroup group = groups.get(separatorGroup);
		if (group == null) {
			group = new SeparatorGroup();
			groups.put(separatorGroup, group);
		}
		group.add(item);
	}

	@Override
	public JComponent install(JComponent menu) {
		// create a list of items to display by merging the current items with the new ones based on separator id.
		final List<SortWrapper> components = new ArrayList<>();

		// for each separator group (sorted by group id)...
		for (Map.Entry<Integer, SeparatorGroup> entry : groups.entrySet()) {
			int sep = entry.getKey();
			SeparatorGroup group = entry.getValue();

			// for each child item, walk downwards if necessary
			for (int itemIdx = 0; itemIdx < group.getItems().size(); itemIdx++) {
				// if it is not an abstract menu merge, add directly
				IMenuMergeModel item = group.getItems().get(itemIdx);
				if (item instanceof AbstractMenuMerge) {
					AbstractMenuMerge merge = (AbstractMenuMerge) item;
					// A nested merge reuses an existing submenu with the same name and the same
					// separator group, so several models can pour items into one shared menu
					// instead of creating duplicates.
					final JComponent subMenu = findSubMenu(menu, merge.getName(), sep);
					if (subMenu != null) {
						item.install(subMenu);
					} else {
						JComponent newMenu = merge.createMenu();
						merge.install(newMenu);
						// Tagging the new submenu with its group lets a later install or uninstall
						// find it again through findSubMenu.
						newMenu.putClientProperty(SEP_KEY, sep);
						// itemIdx is the position inside the group and serves as the sort
						// tie-breaker, so items keep their add order when group and menuId are
						// equal.
						components.add(new SortWrapper(sep, itemIdx, menuId, new BasicItemMerge(newMenu)));
					}

				} else {
					components.add(
							new SortWrapper(sep, itemIdx, menuId, new ClientPropertyAppendingMergeItem(sep, item)));
				}
			}
		}

		// With nothing new to add, the menu is returned unchanged and no rebuild happens.
		if (components.size() > 0) {
			// walk current menu and add all the components
			addExisting(components, menu);

			// re-create the menu taking current and new items into account
			reCreate(components, menu);
		}
		return menu;
	}

	/**
	 * Components without a group property count as group 0, so they only match when sep is 0.
	 */
	private JComponent findSubMenu(JComponent parent, String name, int sep) {
		for (JComponent c : iterate(parent)) {
			if (name.equals(c.getName())) {
				if (getSepId(c) == sep) {
					return c;
				}
			}
		}
		return null;
	}

	@Override
	public void uninstall(JComponent menu) {
		// Walk the model and remove the items recursively
		for (Map.Entry<Integer, SeparatorGroup> entry : groups.entrySet()) {
			int sep = entry.getKey();
			SeparatorGroup group = entry.getValue();
			for (int itemIdx = 0; itemIdx < group.getItems().size(); itemIdx++) {
				// if it is not an abstract menu merge, uninstall directly
				IMenuMergeModel item = group.getItems().get(itemIdx);
				if (item instanceof AbstractMenuMerge) {
					// need to see if the menu exists
					final JComponent subMenu = findSubMenu(menu, ((AbstractMenuMerge) item).getName(), sep);
					if (subMenu != null) {
						item.uninstall(subMenu);
						// remove empty menus
						if (countNonSeparators(subMenu) == 0) {
							menu.remove(subMenu);
						}
					} else {
						log.warn("Unable to find submenu " + ((AbstractMenuMerge) item).getName() //$NON-NLS-1$
								+ " on menu merge uninstall."); //$NON-NLS-1$
					}
				} else {
					item.uninstall(menu);
				}
			}
		}

		// now recreate the menu (so we get separators in the right spots)
		final List<SortWrapper> components = new ArrayList<>();
		// The rebuild uses only what remains on the menu, which drops separators that no longer
		// sit between two groups.
		addExisting(components, menu);
		reCreate(components, menu);
	}

	private void reCreate(List<SortWrapper> components, JComponent menu) {
		// Sorting by group, then menuId, then order mixes existing and new items into one
		// sequence. All separators are then removed and regenerated.
		Collections.sort(components); // sorts the list using Comparable impl
		menu.removeAll();

		Integer lastSep = null;
		int thisSep;
		for (SortWrapper w : components) {
			// check if we need to add a separator
			thisSep = w.sepGroup;
			// A separator goes only between two different groups, never before the first item or
			// after the last.
			if (lastSep != null && !lastSep.equals(thisSep)) {
				addSeparator(menu);
			}

			w.item.install(menu);
			lastSep = thisSep;
		}
		menu.revalidate();
		menu.repaint();
	}

	protected abstract void addSeparator(JComponent menu);

	/**
	 * The default for this class - add all existing elements as an item to copy.
	 * Will get the separator id and menu id where available (for cleaner sorting)
	 */
	private void addExisting(List<SortWrapper> components, JComponent menu) {
		// Existing items get their position on the menu as their order, which keeps their relative
		// sequence within a group and menuId.
		int i = 0;
		for (JComponent c : iterate(menu)) {
			// Separators are skipped because reCreate adds them again from the group boundaries.
			if (!(c instanceof JSeparator)) {
				String menuId = getMenuId(c);
				int separator = getSepId(c);
				components.add(new SortWrapper(separator, i++, menuId, new BasicItemMerge(c)));
			}
		}
	}

	private int countNonSeparators(JComponent menu) {
		int count = 0;
		for (JComponent c : iterate(menu)) {
			if (!(c instanceof JSeparator)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Wraps a leaf item so that the component it installs carries its group and menuId, which
	 * keeps its place when the menu is merged again later.
	 */
	private class ClientPropertyAppendingMergeItem implements IMenuMergeModel {

		int sep;
		IMenuMergeModel item;

		public ClientPropertyAppendingMergeItem(int sep, IMenuMergeModel item) {
			this.sep = sep;
			this.item = item;
		}

		@Override
		public JComponent install(JComponent menu) {
			JComponent c = item.install(menu);
			c.putClientProperty(SEP_KEY, sep);
			c.putClientProperty(MENU_KEY, menuId);
			return c;
		}

		@Override
		public void uninstall(JComponent menu) {
			item.uninstall(menu);
		}

	}

	private String getMenuId(Component c) {
		String menuId = (String) ((JComponent) c).getClientProperty(MENU_KEY);
		// A missing menuId becomes "", so it compares equal to other untagged items.
		return menuId == null ? "" : menuId; //$NON-NLS-1$

	}

	private int getSepId(Component c) {
		Integer separator = (Integer) ((JComponent) c).getClientProperty(SEP_KEY);
		// Components without a group property, for example ones added outside a merge, sort as
		// group 0.
		return separator == null ? 0 : separator;
	}

	/** Create the JComponent that represents this merge, WITHOUT installing it */
	public abstract JComponent createMenu();

	/**
	 * Sort key: group ascending first, then menuId alphabetically, then original order.
	 */
	private static class SortWrapper implements Comparable<SortWrapper> {

		int sepGroup;
		int order;
		String menuId;
		IMenuMergeModel item;

		public SortWrapper(int sepGroup, int order, String menuId, IMenuMergeModel item) {
			this.sepGroup = sepGroup;
			this.order = order;
			this.menuId = menuId;
			this.item = item;

			if (this.menuId == null) {
				this.menuId = ""; //$NON-NLS-1$
			}
		}

		@Override
		public int compareTo(SortWrapper that) {
			if (this.sepGroup == that.sepGroup) {
				if (this.menuId.equals(that.menuId)) {
					return cmp(this.order, that.order);
				} else {
					return this.menuId.compareTo(that.menuId);
				}
			} else {
				return cmp(this.sepGroup, that.sepGroup);
			}
		}

		private int cmp(int thisVal, int anotherVal) {
			return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
		}
	}

	private class SeparatorGroup {

		List<IMenuMergeModel> items;

		public SeparatorGroup() {
			items = new ArrayList<>();
		}

		public void add(IMenuMergeModel model) {
			items.add(model);
		}

		public List<IMenuMergeModel> getItems() {
			return items;
		}
	}

	public String getMenuId() {
		return menuId;
	}

	/**
	 * Sets the id recursively on every nested merge, so the whole tree shares one id.
	 */
	public void setMenuId(String moduleId) {
		this.menuId = moduleId;
		for (Map.Entry<Integer, SeparatorGroup> entry : groups.entrySet()) {
			SeparatorGroup group = entry.getValue();
			for (int itemIdx = 0; itemIdx < group.getItems().size(); itemIdx++) {
				IMenuMergeModel item = group.getItems().get(itemIdx);
				if (item instanceof AbstractMenuMerge) {
					((AbstractMenuMerge) item).setMenuId(this.menuId);
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * A JMenu keeps its items in a popup menu, so they have to be read with getMenuComponent
	 * rather than getComponent.
	 */
	protected Iterable<JComponent> iterate(JComponent menu) {
		return menu instanceof JMenu
				? new MenuIterable((JMenu) menu)
				: new JComponentIterable(menu);
	}

	private static class MenuIterable implements Iterable<JComponent> {
		JMenu menu;

		public MenuIterable(JMenu menu) {
			this.menu = menu;
		}

		public Iterator<JComponent> iterator() {
			return new Iterator<JComponent>() {
				int i = 0;

				public boolean hasNext() {
					return i < menu.getMenuComponentCount();
				}

				public JComponent next() {
					return (JComponent) menu.getMenuComponent(i++);
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}
	}

	private static class JComponentIterable implements Iterable<JComponent> {
		JComponent menu;

		public JComponentIterable(JComponent menu) {
			this.menu = menu;
		}

		public Iterator<JComponent> iterator() {
			return new Iterator<JComponent>() {
				int i = 0;

				public boolean hasNext() {
					return i < menu.getComponentCount();
				}

				public JComponent next() {
					return (JComponent) menu.getComponent(i++);
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}
	}
}
