/*
 * Static helpers that defer common Swing calls. Most post the call to the AWT event queue with
 * invokeLater, so it runs after events already pending. The divider and default-button helpers
 * instead defer through EDTUtil.invokeAfterFirstDisplayed, passing it the component.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.util.EDTUtil;
import com.jidesoft.swing.JideSplitPane;

import java.awt.EventQueue;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

/**
 * Simple run-it-later helper methods for swing.
 */
public class Later {

	public static Runnable wrap(Runnable r) {
		// Returns a Runnable that, each time it runs, posts r to the event queue instead of
		// running it on the caller's thread.
		return () -> EventQueue.invokeLater(r);
	}

	public static void select(JTree tree, TreePath path) {
		EventQueue.invokeLater(() -> tree.setSelectionPath(path));
	}

	public static void select(JComboBox combo, Object item) {
		EventQueue.invokeLater(() -> combo.setSelectedItem(item));
	}

	public static void select(JComboBox combo, int index) {
		EventQueue.invokeLater(() -> combo.setSelectedIndex(index));
	}

	public static void select(JList list, int index) {
		EventQueue.invokeLater(() -> list.setSelectedIndex(index));
	}

	public static void select(JTable table, int index) {
		// Selects the single row at index, replacing any current row selection.
		EventQueue.invokeLater(() -> table.setRowSelectionInterval(index, index));
	}

	public static void focus(JComponent component) {
		EventQueue.invokeLater(component::requestFocusInWindow);
	}

	public static void setDividerLocation(JSplitPane split, int location) {
		EDTUtil.invokeAfterFirstDisplayed(split, () -> split.setDividerLocation(location));
	}

	public static void setDividerLocation(JideSplitPane split, int divider, int location) {
		EDTUtil.invokeAfterFirstDisplayed(split, () -> split.setDividerLocation(divider, location));
	}

	public static void selectAll(JTextComponent component) {
		EventQueue.invokeLater(component::selectAll);
	}

	public static void scrollToTop(JScrollPane scrollPane) {
		EventQueue.invokeLater(() -> {
			JScrollBar bar = scrollPane.getVerticalScrollBar();
			if (bar != null) bar.setValue(0);
		});
	}

	public static void makeDefaultButton(JButton button) {
		EDTUtil.invokeAfterFirstDisplayed(button, () -> {
			// The root pane is looked up only when the task runs, since the button may not be in a
			// window yet; if there is none, no default button is set.
			JRootPane rootPane = button.getRootPane();
			if (rootPane != null) {
				rootPane.setDefaultButton(button);
			}
		});
	}
}
