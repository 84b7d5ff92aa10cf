/*
 * Renders each entry of a list or combo box as a themed label: a selected row takes the button
 * colour with black text, and other rows take the list title colour on the frame background. All
 * colours are read from the resource bundle on every call, and the same label instance is returned
 * for every cell.
 */
package com.garvozo.ignition.client.nativelaunch.ui.component;

import com.garvozo.ignition.client.nativelaunch.ClientLauncher;
import com.garvozo.ignition.client.nativelaunch.util.ClientLauncherUtil;

import java.awt.Color;
import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ComboBoxRenderer extends JLabel implements ListCellRenderer {
	/**
	 * Holds the bundle that supplies the colour keys each time a cell is rendered.
	 */
	private static final long serialVersionUID = 1L;
	private ResourceBundle bundle;
	
	public ComboBoxRenderer(ResourceBundle bundle) {
		this.bundle = bundle;
	}
	
	/**
	 * Swing calls this once per visible cell and paints the returned component at that cell's
	 * position, so reconfiguring and returning this one label for every cell is enough.
	 */
	public Component getListCellRendererComponent(JList list, Object value, 
			int index, boolean isSelected, boolean cellHasFocus) {
		if( isSelected ) {
			setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ButtonColor"));
			setForeground(Color.BLACK);
		} else {
			setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ListTitleColor"));
			setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"));
		}
 
		setFont(ClientLauncher.FONT_13_PLAIN);
		// JLabel is transparent by default, so without this the background colours set above would
		// never be painted.
		setOpaque(true);
		// The value must be non-null, because toString is called on it directly.
		setText(value.toString());
 
		return this;
	}
}
