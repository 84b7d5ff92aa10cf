/*
 * Markup container whose isVisible returns false, so Wicket renders neither it nor its children.
 */
package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.markup.html.WebMarkupContainer;

public class InvisibleContainer extends WebMarkupContainer {
	public InvisibleContainer(String id) {
		super(id);
	}

	@Override
	public boolean isVisible() {
		return false;
	}
}
