/*
 * JIDE collapsible pane with a fixed style and fixed icons: its getters return constants, so
 * values passed to the matching setters are never returned. The two icons are static and shared by
 * all instances.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.icons.VectorIcons;

import javax.swing.Icon;

public class DefaultCollapsiblePane extends com.jidesoft.pane.CollapsiblePane {

	private static Icon EXPANDED = VectorIcons.get("expand");
	private static Icon COLLAPSED = VectorIcons.get("carat-right");
	
	public DefaultCollapsiblePane(String title) {
		this(title, null);
	}

	public DefaultCollapsiblePane(String title, Icon icon) {
		super(title, icon);
		setContentBorderVisible(false);
		setFocusPainted(false);
	}

	@Override
	public int getStyle() {
		return 1;
	}

	@Override
	public Icon getExpandedIcon() {
		return EXPANDED;
	}

	@Override
	public Icon getCollapsedIcon() {
		return COLLAPSED;
	}

}
