/*
 * Selects all the text in a field when it gains keyboard focus, either on a text component
 * directly or on the text field inside a spinner's default editor. focusGained does not select at
 * once: it queues a Focuser on the event thread, and that runs selectAll after the current focus
 * event has been handled.
 */
package com.garvozo.ignition.client.util.gui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class SelectAllOnFocusListener implements FocusListener {
	
	/**
	 *  Given an argument that can be cast to JTextComponent or JSpinner (with a DefaultEditor), this method 
	 *  constructs and installs a SelectAllOnFocusListener. Throws IllegalArgumentException for
	 *  any other value. 
	 *  
	 * @param component
	 * @throws IllegalArgumentException
	 */
	public static void install(JComponent component) {
		if (component instanceof JTextComponent) {
			component.addFocusListener(new SelectAllOnFocusListener());
		} else if (component instanceof JSpinner && 
				((JSpinner) component).getEditor() instanceof JSpinner.DefaultEditor) {
			// For a spinner, the listener goes on the editor's inner text field, because that
			// field takes the focus and it is the JTextComponent that focusGained expects as the
			// event source.
			JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) ((JSpinner) component).getEditor();
			editor.getTextField().addFocusListener(new SelectAllOnFocusListener());
		} else {
			// A null component also reaches this branch, and component.getClass() then throws a
			// NullPointerException instead of the IllegalArgumentException.
			throw new IllegalArgumentException("Cannot install select-all-on-focus listener onto a(n): " + 
					component.getClass().getSimpleName());
		}
	}
	
	@Override
	public void focusGained(FocusEvent e) {
		Object src = e.getSource();
		JTextComponent jtc = null;
		if (src instanceof JTextComponent) {
			jtc = (JTextComponent) src;
		}
		if (jtc != null) {
			// Deferring with invokeLater makes the selection happen after the rest of this focus
			// event is processed.
			SwingUtilities.invokeLater(new Focuser(jtc));
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
	}
	
	private static class Focuser implements Runnable {
		
		JTextComponent comp;
		
		public Focuser(JTextComponent comp) {
			this.comp = comp; 
		}
		
		@Override
		public void run() {
			comp.selectAll();
		}
		
	}

}
