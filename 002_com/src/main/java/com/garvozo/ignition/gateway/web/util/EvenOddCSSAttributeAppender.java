/*
 * Picks the CSS class "even" or "odd" from a zero-based row index, taken from a ListItem or given
 * directly.
 */
package com.garvozo.ignition.gateway.web.util;

import org.apache.wicket.markup.html.list.ListItem;

public class EvenOddCSSAttributeAppender extends CSSAttributeAppender {
	int index;
	
	public EvenOddCSSAttributeAppender(ListItem item) {
		super(null);
		index = item.getIndex();
	}
	
	public EvenOddCSSAttributeAppender(int index) {
		super(null);
		this.index= index;
	}
	
	@Override
	public String getCssClass() {
		// The index is zero-based, so the first row (0) gets "even" and the second (1) gets "odd".
		return index % 2 == 0 ? "even" : "odd";
	}
}
