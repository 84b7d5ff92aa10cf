/*
 * A 12-pixel rounded color square that edits a document node's color value through a popup color
 * picker. The parts share one selection model. Values coming from the node set the selection. Each
 * selection change repaints the swatch through its background. A change is also written back to
 * the node as "#" plus the hex color, unless the helper reports that it is updating the UI.
 */
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.client.util.gui.color.picker.ColorPickerPanel;
import com.garvozo.ignition.client.util.gui.popup.JPopupMenuHelper;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.colorchooser.DefaultColorSelectionModel;

public class ColorSwatch extends JComponent {
	private final ColorSelectionModel selection;
	private final EditorHelper helper;

	ColorSwatch(DocumentNode node) {
		setPreferredSize(new Dimension(12, 12));
		helper = new EditorHelper(node, this::updateValue);

		selection = new DefaultColorSelectionModel();
		selection.addChangeListener(e -> {
			Color color = selection.getSelectedColor();
			setBackground(color);
			// Skips the write-back while the helper is pushing a node value into the UI, so an
			// incoming value is not written straight back.
			if (!helper.isUpdatingUi()) {
				helper.setValue("#" + TypeUtilities.colorToHex(color));
			}
		});

		new JPopupMenuHelper(this, () -> {
			ColorPickerPanel picker = new ColorPickerPanel(selection);
			JPopupMenu popup = new JPopupMenu();
			popup.setLayout(new BorderLayout());
			popup.add(picker, BorderLayout.CENTER);
			return popup;
		}).bind();
	}

	/**
	 * If coercion throws ClassCastException, the swatch shows light gray.
	 */
	public void updateValue(Object obj) {
		Color color = Color.lightGray;
		try {
			color = (Color) TypeUtilities.coerce(obj, Color.class);
		} catch (ClassCastException ignored) {
		}
		selection.setSelectedColor(color);
	}

	@Override
	protected void paintComponent(Graphics graphics) {

		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		g.setColor(getBackground());
		// Always fills a fixed 12 by 12 rounded square with 5-pixel corner arcs in the background
		// color, whatever the component's real size.
		g.fillRoundRect(0, 0, 12, 12, 5, 5);
	}
}
