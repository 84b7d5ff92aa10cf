/*
 * Builds a color picker: a tabbed pane of wheel, palette, RGB and HSL editors sits above a hex
 * text field, and all of them share one wrapping selection model. The wrapper passes get and set
 * calls through to the caller's model and re-fires that model's change events as its own. Because
 * of this, the editors stay subscribed to the wrapper even after setModel swaps the model
 * underneath. setEnabled passes the flag down to the hex field, the tab pane, the palette and each
 * tab's component.
 */
package com.garvozo.ignition.client.util.gui.color.picker;

import com.garvozo.ignition.client.util.gui.color.DefaultColorPaletteModel;
import com.garvozo.ignition.common.util.AbstractChangeable;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class ColorPickerPanel extends JPanel {

	private WrappingModel colorModel;

	private JTabbedPane tabPane;
	private HexPickerField hexPicker;
	PalettePanel palette;

	public ColorPickerPanel(ColorSelectionModel selectionModel) {
		super( new MigLayout("ins 0", "[fill]", "[fill][]") );

		// Each editor gets the wrapper rather than selectionModel, so a later setModel needs no
		// listener changes in the editors.
		colorModel = new WrappingModel(selectionModel);

		tabPane = new JTabbedPane();
		add(tabPane, "push,wrap");

		RGBPanel rgb = new RGBPanel(colorModel);
		HSLPanel hsl = new HSLPanel(colorModel);
		WheelPanel wheel = new WheelPanel(colorModel);
		palette = new PalettePanel(new DefaultColorPaletteModel(), colorModel);
		
		// A plain JPanel uses FlowLayout, so the palette keeps its preferred size instead of being
		// stretched to fill the tab.
		JPanel palettePanel = new JPanel();
		palettePanel.add(palette);

		tabPane.addTab("Wheel", wheel);
		tabPane.addTab("Palette", palettePanel);
		tabPane.addTab("RGB", rgb);
		tabPane.addTab("HSL", hsl);

		tabPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

		JLabel hexLabel = new JLabel("Hex");
		hexLabel.setFont( hexLabel.getFont().deriveFont(Font.BOLD, 11) );
		hexLabel.setHorizontalAlignment(SwingConstants.TRAILING);

		add(hexLabel, "al trailing 50%, split");
		hexPicker = new HexPickerField(colorModel);
		add(hexPicker, "grow 0");
	}

	public ColorSelectionModel getModel() {
		return colorModel;
	}

	/** Set a new model into this panel. */
	public void setModel(ColorSelectionModel model) {
		colorModel.setModel(model);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		hexPicker.setEnabled(enabled);
		tabPane.setEnabled(enabled);
		palette.setEnabled(enabled);
		// For the Palette tab, the tab's component is the wrapper panel, not the palette itself,
		// which is why palette is also disabled directly above.
		for(int t = 0; t < tabPane.getTabCount(); t++) {
			tabPane.getComponentAt(t).setEnabled(enabled);
		}
	}

	/** An internal color model implementation that wraps another implementation. */
	private static class WrappingModel extends AbstractChangeable
			implements ColorSelectionModel, ChangeListener {

		ColorSelectionModel model;

		public WrappingModel(ColorSelectionModel model) {
			this.model = model;
			model.addChangeListener(this);
		}
		
		/**
		 * Detaching from the old model first stops its events from reaching this wrapper. The
		 * final fire makes every editor reread the color from the new model.
		 */
		public void setModel(ColorSelectionModel model) {
			this.model.removeChangeListener(this);
			this.model = model;
			this.model.addChangeListener(this);
			fireStateChanged();
		}

		public Color getSelectedColor() {
			return model.getSelectedColor();
		}

		public void setSelectedColor(Color color) {
			model.setSelectedColor(color);
		}

		/**
		 * Re-fires with this wrapper as the source, so listeners never see the underlying model
		 * directly.
		 */
		public void stateChanged(ChangeEvent e) {
			fireStateChanged();
		}

	}

}
