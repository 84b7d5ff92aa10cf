package com.garvozo.ignition.designer.gui.tristate;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.jidesoft.swing.TristateCheckBox;

import java.awt.Color;
import java.awt.Insets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * A tri-state "list" (not a JList).
 * @see DefaultTristateListModel for a simple implementation of the TristateListModel interface. 
 */
@SuppressWarnings("serial")
public class TristateCheckboxList<T> extends JPanel {

	protected TristateListModel<T> model;
	
	/**
	 * Whether or not the check boxes are allowed to use the mixed state.
	 */
	protected boolean mixedModeEnabled = true;
	
	// Check boxes by item index, used to sync them to the model
	private Map<Integer, TristateCheckBox> checkBoxes = new HashMap<Integer, TristateCheckBox>();
	
	protected Insets defaultMargin = new Insets(0, 3, 0, 3);
	
	public TristateCheckboxList(TristateListModel<T> model) {
		super(new MigLayout("ins 0"));
		setModel(model);
		setBackground(Color.WHITE);
		createUI();
	}
	
	protected void createUI() {
		// Rebuilding from scratch keeps the checkBoxes index map aligned with the current model
		// indices.
		removeAll();
		checkBoxes.clear();
		
		for (int i = 0; i < model.getSize(); i++) {
			final T item = model.get(i);
			final TristateCheckBox cb = createNewCheckBox(item);
			
			checkBoxes.put(i, cb);
			// The custom model must be in place before setState, so the initial state goes through
			// it and is stored in the list model.
			cb.setModel(new CustomTristateButtonModel(i));
			configureCheckbox(item, cb);
			cb.setState(model.getState(i));
			
			add(cb, "wrap 0");
		}
		
		revalidate();
		repaint();
	}
	
	/**
	 * Creates and returns a new checkbox for <code>item</code>, labeled with <code>item.toString()</code>.
	 * Subclasses may provide their own implementation if the default settings are not suitable.
	 * Subclasses should then override <code>configureCheckbox</code> if they wish to display a custom presentation.
	 * @param item
	 */
	protected TristateCheckBox createNewCheckBox(T item) {
		return new TristateCheckBox(item.toString());
	}
	
	/**
	 * Configures the checkbox for <code>item</code>.  This default implementation makes
	 * it transparent and gives it the default margin.  Subclasses can override
	 * this method to display custom representations of the items.
	 * 
	 * By default, sets enabled to follow the enabled state of this component, and delegates
	 * to the overrideable method <code>isItemEnabled</code> to determine if <code>item</code>
	 * should be enabled.
	 * 
	 * @param item
	 * @param checkbox
	 */
	protected void configureCheckbox(T item, TristateCheckBox checkbox) {
		checkbox.setOpaque(false);
		checkbox.setEnabled(isEnabled() && isItemEnabled(item));
		checkbox.setMargin(defaultMargin);
	} 
	
	/**
	 * Returns whether or not a checkbox showing <code>item</code> should
	 * be enabled.
	 * 
	 * This default implementation returns <code>true</code> for all items.
	 * Subclasses can override this method to make some items non-interactive.
	 */
	protected boolean isItemEnabled(T item) {
		return true;
	}

	/**
	 * Each checkbox gets its own model that knows its item index, so user clicks can be written
	 * back to the list model.
	 */
	private class CustomTristateButtonModel extends MaybeTristateButtonModel {
		
		private int index;

		public CustomTristateButtonModel(int index) {
			this.index = index;
			addChangeListener(synchToModelListener);
		}
		
		@Override
		public boolean isMixedModeEnabled() {
			// Reads the list's flag rather than its own field, so toggling mixed mode on the list
			// applies to every box at once, including boxes already created.
			return mixedModeEnabled;
		}
	
		private ChangeListener synchToModelListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// This also fires when the list pushes a model change into the box, so the same
				// state is written back to the model. A model that notifies even when the state
				// did not change would loop.
				model.setState(index, getState());
			}
		};
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Re-evaluates each item rather than copying the flag, so items disabled by isItemEnabled
		// stay disabled when the list is enabled.
		for (Map.Entry<Integer, TristateCheckBox> entry : checkBoxes.entrySet()) {
			final T item = model.get(entry.getKey());
			entry.getValue().setEnabled(enabled && isItemEnabled(item));
		}
	}

	public void setMixedModeEnabled(boolean mixedModeEnabled) {
		this.mixedModeEnabled = mixedModeEnabled;
	}

	public boolean isMixedModeEnabled() {
		return mixedModeEnabled;
	}
	
	public void setModel(TristateListModel<T> model) {
		// Detaching from the old model prevents stale events from updating boxes that were built
		// for a different model.
		final boolean rebuild = this.model != null;
		if (this.model != null) {
			this.model.removeModelListener(changeListener);
		}
		// A replacement model is rebuilt into checkboxes here; on first use the constructor runs
		// createUI afterwards.
		this.model = model;
		model.addModelListener(changeListener);
		if (rebuild) {
			createUI();
		}
	}
	
	public TristateListModel<T> getModel() {
		return model;
	}
	
	private TristateListModelListener changeListener = new TristateListModelListener() {
		
		public void stateChanged(TristateListModelEvent e) {
			// Assumes the index came from the current model; an index with no checkbox makes get
			// return null and throws.
			checkBoxes.get(e.getChangedIndex()).setState(e.getChangedState());
		}
		
		public void elementsChanged(TristateListModelEvent e) {
			createUI();
		}
	};
	
	public static void main(String[] args) {
		IgnitionLookAndFeel.init();
		
		String[] values = { "Hello", "World", "How", "Are", "You" };
		
		TristateListModel<String> model = new DefaultTristateListModel<String>(Arrays.asList(values));
		TristateCheckboxList<String> list = new TristateCheckboxList<String>(model);
		
		JPanel p = new JPanel();
		p.add(new JScrollPane(list));
		
		JFrame f = new JFrame();
		f.setContentPane(p);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setSize(800,600);
		f.setVisible(true);
	}
}
