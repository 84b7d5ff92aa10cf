package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.sqltags.editor.TagEditController;
import com.garvozo.ignition.designer.sqltags.editor.borders.EditorBorder;
import com.jidesoft.swing.AutoCompletion;
import com.jidesoft.swing.SelectAllUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Provides a dropdown menu that is editable, allowing the user to select an existing value or type their own value.
 */
public class EditableStringDropdownEditor extends AbstractDirectTagPropEditor {
	/**
	 * Stays null until a model is built; initMainComponent assigns it and every later method
	 * assumes it is non-null.
	 */
	protected JComboBox combo;
	OptionProvider optionProvider;
	/**
	 * The value shown when init(TagEditController) ran, already converted by attributeToOption;
	 * isValueModified compares against it.
	 */
	Object initialSelection;

    public EditableStringDropdownEditor(TagProp prop, OptionProvider optionProvider) {
        this("SQLTag.Prop." + prop.name(), prop, optionProvider);
    }

	@SuppressWarnings("unchecked")
	public EditableStringDropdownEditor(String title, TagProp prop, OptionProvider optionProvider) {
		super(prop);
		this.prop = prop;
		this.optionProvider = optionProvider;
		setBorder(new EditorBorder(title, this));
		initComponents();
	}

    /**
     * This form sets no border, so the editor is built without a titled border.
     */
    @SuppressWarnings("unchecked")
    public EditableStringDropdownEditor(OptionProvider optionProvider, TagProp prop) {
        super(prop);
        this.optionProvider = optionProvider;
        initComponents();
    }

    @Override
    protected JComponent initMainComponent() {
        combo = new JComboBox();
        combo.setEditable(true);

        // Errors are ignored here because the list is built before any tag is bound, so the
        // provider may fail.
        refreshOptionList(combo, null, true);

        combo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                fireStateChanged();
            }
        });

        // Typed text is selected on focus, and non-strict completion suggests options while still
        // accepting text outside the list.
        SelectAllUtils.install(combo);
        AutoCompletion ac = new AutoCompletion(combo);
        ac.setStrict(false);

        return combo;
    }


	@SuppressWarnings("unchecked")
	public void init() {
		refreshOptionList(combo, null, true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void init(TagEditController tag) {
		super.init(tag);
		// Stored through attributeToOption so it compares equal to the combo items rather than to
		// the raw attribute.
		initialSelection = attributeToOption(tag.getOrDefault(prop));
		
		// Rebuilds the list for the bound tag before restoring the selection, since the options
		// may depend on that tag.
		refreshOptionList(combo, initialSelection, true);
		fireStateChanged();
	}

	/**
	 * Creates an option for the list from the existing attribute value. Subclasses may
	 * override this method to provide a conversion.
	 * @param attribute the existing value of the property on the current tag
	 * @return an object suitable to be added as an option to the combo box control, or null if the attribute
	 * has no suitable conversion.
	 */
	@Nullable
	protected Object attributeToOption(Object attribute) {
		return attribute;
	}
	
	/**
	 * Converts an option from the list to an attribute. Subclasses may override this method to provide the conversion.
	 * @param option the option as present in the combo box dropdown
	 * @return a suitable object to be stored as the attribute value in the tag store.
	 */
	protected Object optionToAttribute(Object option) {
		return option;
	}
	

	@Override
	public void setEnabled(boolean en) {
		super.setEnabled(en);
		combo.setEnabled(en);
	}

	@Override
	public void commit() {
		// in multi-tag editing, only store the value when this property is selected for editing
		if(tag.isMulti() && !multiBox.isSelected()) {
			return;
		}
		// Typed text that matches no option is still the selected item, so free-form values reach
		// optionToAttribute too.
		Object val = optionToAttribute(combo.getSelectedItem());
		getTagController().set(prop, val);
		
	}

	/**
	 * No-op; edits are staged through {@link #commit} rather than applied directly to the tag.
	 */
	protected void setValueOnTarget() { }

	public void setValue(Object obj) {
		combo.setSelectedItem(obj);
		fireStateChanged();
	}
	
	public String getValue() {
		return TypeUtilities.toString(optionToAttribute(combo.getSelectedItem()));
	}


	
	
	@Override
	protected List<JComponent> initButtons() {
		List<JComponent> arr = new ArrayList<>();
		arr.add(createRefreshButton());
		return arr;
	}
	
	protected JComponent createRefreshButton() {
		
		AbstractAction refresh = new BaseAction("words.refresh", VectorIcons.get("refresh")) {
			
			// Keeps the current selection, typed text included, across the reload, and shows
			// provider errors because the user asked for the refresh.
			public void actionPerformed(ActionEvent e) {
				Object oldSel = combo.getSelectedItem();
				refreshOptionList(combo, oldSel, false);

			}
		};
      	refresh.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("words.refresh"));
      	return CommonUI.createAccessoryButton(refresh);
	}

	protected String getTagSource() {
		return tag.getSourceName();
	}

	/**
	 * Replaces the whole model. With no requested selection nothing is chosen; a requested item is
	 * selected even if it is absent from the new list, as the combo is editable.
	 */
	protected void refreshOptionList(JComboBox list, Object initialSelection, boolean ignoreError) {
		try {
			String[] res = arrayOfOptions(ignoreError);
			list.setModel(new DefaultComboBoxModel<>(res));
			if(initialSelection == null) {
				list.setSelectedIndex(-1);
			} else {
				// restore the requested selection after replacing the model
				list.setSelectedItem(initialSelection);
			}
		} catch (Exception e) {
			// The trace is always printed; the dialog appears only when ignoreError is false.
			e.printStackTrace();
			if (!ignoreError)
				ErrorUtil.showError(e);
		}

	}

	/**
	 * Never returns null: a provider failure or null result gives an empty array, so the model can
	 * always be built.
	 */
	protected String[] arrayOfOptions(boolean ignoreError) {
		String[] ret = null;
		try {
			ret = optionProvider.getOptions(tag);
		} catch (Exception e) {
			if (!ignoreError) {
				ErrorUtil.showError(e);
			} 
		} 
		
		return ret == null ? new String[0] : ret;
	}

	public interface OptionProvider {
		
		/**
		 * @param tag Tag under edit at the time this option request is made.
		 * @return array of strings to feed into the dropdown choices
		 * @throws Exception on any kind of issue
		 */
		String[] getOptions(TagEditController tag) throws Exception;
		
	}

	private static abstract class AbstractOptionProvider implements OptionProvider {
		protected  String getProvider(TagEditController tag) {
			return tag.getSourceName();
		}
		
	}
	
	public static class OPCServers extends AbstractOptionProvider  {

		@Override
		public String[] getOptions(TagEditController tag) throws Exception {
			// Browses tag data sources limited to type "opc" and waits on the future, so this call
			// blocks until the browse completes.
			Results<BrowseElement> res = (Results) tag.getContext().getTagManager().browseTagDataSourcesAsync(null, null, new BrowseFilter().setAllowedTypes(new String[]{"opc"})).get();
			String [] servers = null;
			if( res != null ) {
				// The array is sized from getReturnedSize and filled from getResults, which
				// assumes both report the same count.
				servers = new String[res.getReturnedSize()];
				
				int pos = 0;
				for (BrowseElement e : res.getResults()) {
					servers[pos++] = e.getServer();
				}
			}
			
			return servers;
		}
	}

	/**
	 * Both null initial and no selection count as unchanged; with no initial value, any selection
	 * counts as a change.
	 */
	@Override
	public boolean isValueModified() {
		if (initialSelection == null && combo.getSelectedItem() == null) // if there was no initial value and nothing is selected, return false
			return false;
		else if (initialSelection != null) // if there is an initial selection, compare it to the current selection
			return !initialSelection.equals(combo.getSelectedItem()); 
		else // default to true
			return true;
	}
}
