/*
 * Picks a CSS class from a list item's position within its parent ListView, working this out each
 * time the class is requested.
 */
package com.garvozo.ignition.gateway.web.util;

import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;

public class FirstLastCSSAttributeAppender extends CSSAttributeAppender {
	ListItem item;
	
	public FirstLastCSSAttributeAppender(ListItem item) {
		super(null);
		this.item = item;
	}
	
	@Override
	public String getCssClass() {
		int index = item.getIndex();
		// The parent must be a ListView, or this cast fails; the size is read at call time, so it
		// matches the current list.
		int total = ((ListView) item.getParent()).getList().size();

		if (total == 1) {
			return "only";
		} else {
			// With 3 items, index 0 gives "first", index 2 gives "last" and index 1 gives
			// "center".
			return index == 0 ? "first" :
					index == total-1 ? "last" : "center";
		}
	}
}
