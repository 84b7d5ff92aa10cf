/*
 * Fills a popup menu with one item per property from getProperties each time customize runs.
 * Properties are grouped into alphabetically sorted category submenus. Properties without a
 * DescriptiveProperty category are grouped under a sentinel key and listed last, directly in the
 * top-level menu. Choosing an item passes the property name to the handler given at construction.
 * If the name is blank, the item text is passed instead.
 */
package com.garvozo.ignition.designer.gui;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.config.Property;
import com.jidesoft.swing.JideMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.commons.lang3.StringUtils;

/**
 * A generic customizer for a popup menu that is generated from
 * a set of properties. Creates a menu full of reference values
 * for aid in editing.
 */
public abstract class AbstractPropertyMenuCustomizer implements JideMenu.PopupMenuCustomizer, ActionListener {
	/**
	 * Sentinel key for uncategorized properties: the category loop skips it, and its properties
	 * are appended at the end.
	 */
	private static final String NO_CATEGORY = "_nocat_";
	private final ExpressionEditorContextMenu.ItemSelectionHandler handler;
	/**
	 * Compares by display name, using the same fallback to getName as the item labels. String
	 * comparison is case-sensitive.
	 */
	private static final Comparator<Property<?>> PROP_COMPARATOR = new Comparator<Property<?>>() {
		public int compare(Property<?> o1, Property<?> o2) {
			return getDisplayName(o1).compareTo(getDisplayName(o2));
		}
	};
	
	
	public AbstractPropertyMenuCustomizer(ExpressionEditorContextMenu.ItemSelectionHandler handler) {
		this.handler = handler;
	}
	
	protected abstract Collection<Property<?>> getProperties();
	
	public void customize(JPopupMenu menu) {
		// Clearing first makes repeated calls rebuild the menu instead of appending duplicates.
		menu.removeAll();
		Collection<Property<?>> props = getProperties();
		// A null collection leaves the menu empty.
		if(props != null) {
			// Categorize each property
			Multimap<String,Property<?>> multimap = HashMultimap.create();

			// HashMultimap keeps a set per key, so equal properties in the same category appear
			// once.
			for(Property<?> p : props) {
				multimap.put(getCategoryFor(p),p);
			}

			List<String> categories = new ArrayList<String>(multimap.keySet());
			// HashMultimap key order is unpredictable, so categories are sorted for a stable menu.
			// For example, "String" and "Math" become submenus Math, then String.
			Collections.sort(categories);

			for(String c : categories) {
				if(c.equals(NO_CATEGORY))
					continue;		
				
				JMenu catMenu = new JMenu(c);			
				
				List<Property<?>> propList = new ArrayList<Property<?>>(multimap.get(c));
				Collections.sort(propList, PROP_COMPARATOR);
				
				for(Property<?> ap : propList) {
					catMenu.add(itemFor(ap));
				}
				
				menu.add(catMenu);
			}
			
			// get returns an empty collection for an absent key, so nothing is added when every
			// property has a category.
			List<Property<?>> noCatProps = new ArrayList<Property<?>>(multimap.get(NO_CATEGORY));
			Collections.sort(noCatProps, PROP_COMPARATOR);

			for(Property<?> p : noCatProps) {
				menu.add(itemFor(p));
			}
		}
	}
	
	protected JMenuItem itemFor(Property<?> p) {
		String dispName = getDisplayName(p);

		JMenuItem itm = new JMenuItem(dispName);
		// The raw property name is stored as the component name, so actionPerformed can report it
		// even when the label shows a display name.
		itm.setName(p.getName());
		itm.addActionListener(this);
		return itm;
	}
	
	protected String getCategoryFor(Property<?> prop) {
		if( prop instanceof DescriptiveProperty && ((DescriptiveProperty)prop).getCategory() != null) {
			return ((DescriptiveProperty)prop).getCategory().toString();
		}
		return NO_CATEGORY;
	}
	
	protected static String getDisplayName(Property<?> prop) {
		String dispName = null;
		if( prop instanceof DescriptiveProperty && ((DescriptiveProperty)prop).getDisplayName() != null) {
			dispName = ((DescriptiveProperty)prop).getDisplayName().toString();
		}
		// A blank display name, such as " ", falls back to the property name.
		return StringUtils.isBlank(dispName)?prop.getName():dispName;
	}
	
	
	
	public void actionPerformed(ActionEvent e) {
		// Assumes the event comes from an item built by itemFor.
		JMenuItem src = (JMenuItem) e.getSource();
		String val = src.getName();
		if( StringUtils.isBlank(val)) {
			val = src.getText();
		}
		// When both the name and the text are blank, the handler is not called.
		if(!StringUtils.isBlank(val))
			handler.itemSelected(val);
	}
}
