package com.garvozo.ignition.client.nativelaunch.ui.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * Absolute layout of a fixed size: the container asks for the given width and height, and each
 * child keeps the bounds set on it with setBounds. A child whose size was never set is given its
 * preferred size at its location.
 */
public class SimpleLayout implements LayoutManager {
	private final Dimension size;

	public SimpleLayout(int width, int height) {
		this.size = new Dimension(width, height);
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		// children are placed by their own bounds
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		// children are placed by their own bounds
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		// A new copy on each call, so a caller that changes the returned Dimension can't alter
		// this layout's size.
		return new Dimension(size);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return new Dimension(size);
	}

	@Override
	public void layoutContainer(Container parent) {
		for (Component c : parent.getComponents()) {
			// Only a child still sized 0x0 is resized, and its location is kept. A child that was
			// given a size keeps it, even where it reaches past the container.
			if (c.getWidth() == 0 && c.getHeight() == 0) {
				c.setSize(c.getPreferredSize());
			}
		}
	}
}
