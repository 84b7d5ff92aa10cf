package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.designer.sqltags.editor.TagEditController;
import com.garvozo.ignition.designer.sqltags.editor.borders.EditorBorder;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.annotation.Nullable;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;

/**
 * Helper for creating fixed dropdown list-type editors.
 */
public class FixedDropdownEditor<T> extends AbstractDirectTagPropEditor {

	/**
	 * Also backs the combo model; setOptions replaces both together.
	 */
	T [] options;
	JComboBox<T> combo;

	/**
	 * Creates a dropdown editor with the given options, titled by the titleKey language key.
	 */
	public FixedDropdownEditor(String titleKey, T[] options, TagProp prop) {
		super(prop);
		this.options = options;
		setBorder(new EditorBorder(titleKey, this));
		initComponents();
	}

	/**
	 * Set a custom renderer for the items in the drop-down list.
	 */
	@SuppressWarnings("unchecked")
	public void setRenderer(ListCellRenderer renderer) {
		combo.setRenderer(renderer);
	}

	public void addItemListener(ItemListener aListener) {
		combo.addItemListener(aListener);
	}

	public void removeItemListener(ItemListener aListener) {
		combo.removeItemListener(aListener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		combo.setEnabled(enabled);
	}

	@Override
	protected JComponent initMainComponent() {
		combo = new JComboBox<>(options);
		// Assumes a non-empty options array; setSelectedIndex(0) rejects an empty list.
		combo.setSelectedIndex(0);
		combo.setEditable(false);
		combo.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				fireStateChanged();
				// Listeners are notified first, then the subclass hook, on every select and
				// deselect event.
				selectedValueChanged();
			}
		});
		return combo;
	}

	/**
	 * @return the currently configured options for this dropdown.
	 */
	protected T[] getOptions() {
		return options;
	}
	
	/**
	 * Selection resets to the first option, dropping the previous choice; an empty array fails
	 * here.
	 */
	public void setOptions(T[] opts) {
		this.options = opts;
		combo.setModel(new DefaultComboBoxModel<>(opts));
		combo.setSelectedIndex(0);
	}

	@Override
	protected void checkCurrentEdit() throws InvalidEditException {
		// Index -1 occurs when init found no stored value, so an empty choice cannot be committed.
		if (combo.getSelectedIndex() == -1) {
			throw new InvalidEditException("Please choose an option.");
		}
	}

	@Override
	public void init(TagEditController tag) {
		super.init(tag);
		initialSelection = pullValue(tag);
		// A null stored value shows no selection instead of keeping the default first option.
		if(initialSelection == null) {
			combo.setSelectedIndex(-1);
		} else {
			combo.setSelectedItem(initialSelection);
		}
		fireStateChanged();
	}

	/**
	 * Hook for subclass to update any aspects of the UI dynamically as the selection changes.
	 */
	protected void selectedValueChanged() {
	}

	@Override
	public void commit() {
		// Writes the selected item as-is; subclasses convert it through optionToAttribute.
		getTagController().set(getTagProperty(), getValue());
		reset();
	}

	/**
	 * Allow subclasses to reset internal current-state tracking after a commit.
	 */
	protected void reset() {
		
	}

	@SuppressWarnings("unchecked")
	public T getValue() {
		return (T)combo.getSelectedItem();
	}

	@Nullable
	protected Object pullValue(TagEditController tag) {
		return tag.getOrDefault(getTagProperty());
	}


	/**
	 * Value recorded at init; subclasses may move it forward on commit through reset().
	 */
	Object initialSelection;
	
	@Override
	public boolean isValueModified() {
		if (initialSelection == null && combo.getSelectedIndex() == -1) // if there was no initial value and nothing is selected, return false
			return false;
		else if (initialSelection != null) // if there is an initial selection, compare it to the current selection
			return !initialSelection.equals(combo.getSelectedItem()); 
		else // default to true
			return true;
	}

}
