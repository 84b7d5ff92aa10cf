package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.util.EDTUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A convenience base class for a class that wants to respond to any potential-update event.
 */
public abstract class CatchAllListener implements ChangeListener, PropertyChangeListener,
                                                  DocumentListener, ActionListener, ItemListener {
	public void actionPerformed(ActionEvent e) {
		onChange();
	}

	public void stateChanged(ChangeEvent e) {
		onChange();
	}

	/**
	 * Style attribute changes in a styled document also arrive here, so onChange can run without
	 * any text change.
	 */
	public void changedUpdate(DocumentEvent e) {
		onChange();
	}

	public void insertUpdate(DocumentEvent e) {
		onChange();
	}

	public void removeUpdate(DocumentEvent e) {
		onChange();
	}

	public void propertyChange(PropertyChangeEvent e) {
		onChange();
	}

	public void itemStateChanged(ItemEvent e) {
		onChange();
	}

	
	/**
	 * Subclasses should override here to respond to any potential-update event.
	 * This does not include any information about what event involved.
	 */
	protected abstract void onChange();
	
	
	/**
	 * Installs a CatchallListener on the given text component which will react
	 * when the text model changes.
	 * @param component the component to listen to
	 * @param callback the code to run when the model changes
	 */
	public static void install(JTextComponent component, Runnable callback) {
		// Attaches to the document present now. If setDocument later replaces it, the callback no
		// longer fires.
		component.getDocument().addDocumentListener(create(callback));
	}
	
	/**
	 * The event is dropped, so the callback only learns that something may have changed. One
	 * listener can be added to any mix of the supported sources.
	 */
	public static CatchAllListener create(final Runnable callback) {
		return new CatchAllListener() {
			@Override
			protected void onChange() {
				callback.run();
			}
		};
	}
	
	public static CatchAllListener createCoalesced(final Runnable callback) {
		return create(EDTUtil.memoize(callback));
	}
}
