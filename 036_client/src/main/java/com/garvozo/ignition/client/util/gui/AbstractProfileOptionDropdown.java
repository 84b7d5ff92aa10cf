package com.garvozo.ignition.client.util.gui;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.plaf.ComboListCellRenderer;
import com.jidesoft.swing.JideButton;
import com.jidesoft.utils.SwingWorker;
import com.palantir.ptoss.cinch.core.BindableModel;
import com.palantir.ptoss.cinch.core.Binding;
import com.palantir.ptoss.cinch.core.BindingContext;
import com.palantir.ptoss.cinch.core.ModelUpdate;
import com.palantir.ptoss.cinch.core.ObjectFieldMethod;
import com.palantir.ptoss.cinch.core.WiringHarness;
import com.palantir.ptoss.cinch.swing.Bound;
import com.palantir.ptoss.cinch.swing.BoundSelection;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.IntrospectionException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.Validate;

/**
 * Base class for a dropdown of options with a reload button. Optionally supports loading the options
 * in the background. Supports the selected option changing or disappearing from the options list.
 */
@SuppressWarnings("serial")
public abstract class AbstractProfileOptionDropdown extends JPanel {

    /**
     * Sentinel for the "none" entry. It is compared by reference, so only this instance counts as
     * none. An option from getOptions with the same text is shown and returned as ordinary text.
     */
    private static final String NONE = "--NONE--";
    /**
     * The dropdown widget.
     */
    protected JComboBox dropdown;
    protected String noSelectionText = "<" + BundleUtil.i18n("words.default") + ">";
    protected String noneOptionText = "<" + BundleUtil.i18n("words.none") + ">";
    protected boolean allowNone = false;
    protected boolean loadInBackground = false;
    protected ReloadIconButton reloadIconButton = new ReloadIconButton() {
        
        @Override
        protected void onRefreshPressed() {
            // The reload button keeps the current selection when it is still among the reloaded
            // options.
            refresh(false);
        }
        
    };
    
    
    /**
     * Create a new AbstractProfileOptionDropdown
     */
    public AbstractProfileOptionDropdown(boolean initialize) {
        // initComponents and, when initialize is true, getOptions run from here, before any
        // subclass field initializer or constructor body. A subclass whose options depend on its
        // own state should pass false and call refresh afterwards.
        super(new MigLayout("ins 0, gapx 3"));
        initComponents();
        if(initialize) {
            refresh(true);
        }
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Also enables or disables the reload button and any buttons added by addAction.
        for(int c = 0; c < getComponentCount(); c++) {
            getComponent(c).setEnabled(enabled);
        }
    }

    /**
     * Override if you want this to return something other than the raw string selected in the dropdown;
     * this is useful if you are using a "display name:stored id" string and want the client code to
     * not have to split on ":", for example.
     * 
     * @return The currently selected option, nicely massaged.
     */
    public String getSelectedItem() {
        String selected = (String) dropdown.getSelectedItem();
        // Null is returned only for the none sentinel while allowNone is on. With allowNone off,
        // the raw selection is returned, which may itself be null.
        if(allowNone && selected == NONE) {
            return null;
        }
        else {
            return selected;
        }
    }

    /**
     * Override if you want this to do something other than setting item in the dropdown;
     * this is useful if you are using a "display name (stored id)" string and want the client code to
     * not have to combine strings, for example.
     * 
     * @param item The option to select
     */
    public void setSelectedItem(@Nullable String item) {
        // This goes through the model rather than JComboBox.setSelectedItem, so a value missing
        // from the options is still selected and the renderer shows it in italics.
        String select = allowNone && item == null ? NONE : item;
        dropdown.getModel().setSelectedItem(select);
    }

    protected void initComponents() {
        dropdown = new JComboBox(new DefaultComboBoxModel());
        dropdown.setRenderer(new MissingOptionRenderer());
        add(dropdown, "pushx, growx");
        addActions();
    }
    
    protected void addActions() {
        add(reloadIconButton, "gapleft 0");
    }
    
    protected void addAction(Action action) {
        JideButton btn = new JideButton(action);
        btn.setText("");
        btn.setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
        this.add(btn);
    }
    
    @Override
    public void setToolTipText(String text) {
        // Tooltips go to the combo box, not to the panel.
        dropdown.setToolTipText(text);
    }
    
    public void setReloadToolTipText(String text) {
        reloadIconButton.setToolTipText(text);
    }
    
    /**
     * Trigger loading of the dropdown options and select the first one available.
     */
    public void refresh() {
    	refresh(true);
    }
    
    /**
     * Trigger loading of the dropdown options.
     * 
     * @param selectFirst whether to select the first option instead of reselecting the previous selection
     */
    public void refresh(boolean selectFirst) {
        // Captured before loading because the background path restores it only after the new
        // options arrive.
        Object oldSelected = dropdown.getSelectedItem();
        if(isLoadInBackground()) {
            // Returns at once; the options and selection change later in done(), on the event
            // dispatch thread.
            new LoadInBackground(selectFirst, oldSelected).execute();
        }
        else {
            try {
                loadOptions(selectFirst, oldSelected, getOptions());
            } catch (Exception ex) {
                handleLoadError(ex);
            }
        }
    }
    
    private void loadOptions(boolean selectFirst, Object oldSelected, List<String> opts) {
        // A null result is treated as an empty list, which still gets the none entry when
        // allowNone is on.
        if(opts == null) {
            opts = new ArrayList<String>(1);
        }
        
        if(allowNone) {
            // This inserts into the list returned by getOptions, so that list must be modifiable.
            // An unmodifiable one throws here, and the exception reaches handleLoadError.
            opts.add(0, NONE);
        }
        
        DefaultComboBoxModel model = (DefaultComboBoxModel) dropdown.getModel();
        // Clearing the model nulls its selection, so DefaultComboBoxModel auto-selects the first
        // element added below.
        model.removeAllElements();
        
        for(String opt : opts) {
            model.addElement(opt);
        }
        
        // Select the first one this guy gives us, otherwise try to reselect the one previously selected
        if(selectFirst && dropdown.getModel().getSize() > 0) {
            // With allowNone on, index 0 is the none entry, so selecting first means selecting
            // none.
            dropdown.setSelectedIndex(0);
        }
        else {
            // Unless the box is editable, JComboBox.setSelectedItem ignores a value that is not in
            // the list. In that case the first option, auto-selected while adding, stays selected.
            dropdown.setSelectedItem(oldSelected);
        }
    }
    
    /**
     * doInBackground runs getOptions off the event dispatch thread, so overrides used with
     * loadInBackground must not touch Swing components.
     */
    private class LoadInBackground extends SwingWorker<List<String>, Void> {
        
        boolean selectFirst;
        Object oldSelected;
        
        public LoadInBackground(boolean selectFirst, Object oldSelected) {
            this.selectFirst = selectFirst;
            this.oldSelected = oldSelected;
        }
        
        @Override
        protected List<String> doInBackground() throws Exception {
            return getOptions();
        }
        
        protected void done() {
            try {
                // get() wraps a failure from getOptions in an ExecutionException. Here
                // handleLoadError receives that wrapper, unlike on the synchronous path.
                loadOptions(selectFirst, oldSelected, get());
            } catch (Exception ex) {
                handleLoadError(ex);
            }
        }
    }
    
    /**
     * Override to do something with exceptions during loading of options
     */
    protected void handleLoadError(Exception ex) {
        ErrorUtil.showError(ex);
    }
    
    /**
     * This method is what actually gets the options to show in the dropdown.
     * @return the options to show, or null for none
     */
    protected abstract List<String> getOptions() throws Exception;

    protected boolean isCaseInsensitive() {
        return false;
    }
    
    /**
     * The none sentinel shows noneOptionText, null or empty shows noSelectionText, and anything
     * else is shown as is.
     */
    protected String toString(String option) {
        if(allowNone && option == NONE) {
            return getNoneOptionText();
        }
        else if(TypeUtilities.isNullOrEmpty(option)) {
            return getNoSelectionText();
        }
        else {
            return option;
        }
    }

    /**
     * Shows a value that is not among the options, such as one selected through the model, in
     * italics.
     */
    private class MissingOptionRenderer extends ComboListCellRenderer {

        Font normal;
        Font ital;

        MissingOptionRenderer() {
            normal = UIManager.getFont("ComboBox.font");
            ital = UIManager.getFont("ComboBox.font").deriveFont(Font.ITALIC);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            boolean found = false;
            
            // Determine if the value is one of the options
            for (int i = 0; i < dropdown.getModel().getSize(); i++) {
                // Comparison ignores case, so a selection differing from an option only in case
                // renders upright. Each call scans the whole model.
                if(TypeUtilities.equalsIgnoreCase(value, dropdown.getModel().getElementAt(i))) {
                    found = true;
                    break;
                }
            }
            
            // If the selected value is not one of the options, display it in italics
            setFont(found ? normal : ital);
            
            // Every model element and selected value must be a String, or this cast throws.
            setText(AbstractProfileOptionDropdown.this.toString((String) value));
            
            return this;
        }
    }
    
    public void addItemListener(ItemListener listener) {
        dropdown.addItemListener(listener);
    }
    
    public void removeItemListener(ItemListener listener) {
        dropdown.removeItemListener(listener);
    }

    public String getNoSelectionText() {
        return noSelectionText;
    }

    public void setNoSelectionText(String noSelectionText) {
        this.noSelectionText = noSelectionText;
    }
    
    public boolean isAllowNone() {
        return allowNone;
    }
    
    public void setAllowNone(boolean allowNone) {
        this.allowNone = allowNone;
    }
    
    public String getNoneOptionText() {
        return noneOptionText;
    }
    
    public void setNoneOptionText(String noneOptionText) {
        this.noneOptionText = noneOptionText;
    }

    public boolean isLoadInBackground() {
        return loadInBackground;
    }

    public void setLoadInBackground(boolean loadInBackground) {
        this.loadInBackground = loadInBackground;
    }
    
    public boolean isEditable() {
        return dropdown.isEditable();
    }
    
    public void setEditable(boolean b) {
        dropdown.setEditable(b);
    }
    
    public JComboBox getDropdown() {
        return dropdown;
    }
    

    /**
     * Wires a BoundSelection on a field of this type to a String property of a BindableModel, in
     * both directions.
     */
    private static class APODWiringHarness implements WiringHarness<BoundSelection,Field> {
        @Override
        @SuppressWarnings("unchecked")
        public Collection<? extends Binding> wire(final BoundSelection bound, BindingContext context, Field field)
                throws IllegalAccessException, IntrospectionException {

            String target = bound.to();
            
            final AbstractProfileOptionDropdown dropdown = (AbstractProfileOptionDropdown) context.getFieldObject(field, AbstractProfileOptionDropdown.class);
            final ObjectFieldMethod setter = context.findSetter(target);
            final ObjectFieldMethod getter = context.findGetter(target);
            
            if (setter != null && getter != null) {
                
                final BindableModel setterModel = (BindableModel) context.getFieldObject(setter.getField(), BindableModel.class);
                final BindableModel getterModel = (BindableModel) context.getFieldObject(getter.getField(), BindableModel.class);

                // The getter and setter must belong to the same model object, because reads and
                // writes both go through setterModel.
                Validate.isTrue(setterModel == getterModel);
                
                // push the combobox selection into the model in response to view changes
                dropdown.getDropdown().addItemListener(new ItemListener() {

                    public void itemStateChanged(ItemEvent e) {
                        // Deselection events are ignored. Choosing the none entry pushes null, via
                        // getSelectedItem.
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            String selectedValue = dropdown.getSelectedItem();
                            
                            try {
                                setter.getMethod().invoke(setterModel, selectedValue);
                            } catch (Exception ex) {
                                Bound.Wiring.logger.error("exception in ProfileDropdown binding", ex);
                            }
                        }
                    }
                });

                Binding binding = new Binding() {
                    public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
                        try {
                            String value = (String) getter.getMethod().invoke(setterModel);
                            
                            // Skipping an unchanged value stops a loop: setting the view fires an
                            // item event that would call the setter again.
                            if (!Objects.equal(value, dropdown.getSelectedItem())) {
                                // updating view in response to model change
                                dropdown.setSelectedItem(value);        
                            }                
                        } catch (Exception ex) {
                            Bound.Wiring.logger.error("exception in ProfileDropdown binding", ex);
                        }
                    }
                };
                
                setterModel.bind(binding);
                
                return Collections.singleton(binding);
            } else {
                throw new IllegalArgumentException("could not find getter/setter for " + target);
            }
        }
    }
    
    static {
        // Registered once, when this class is first initialized.
        BoundSelection.Wiring.registerWiringHarness(AbstractProfileOptionDropdown.class, new APODWiringHarness());
    }
    
    public void setFont (Font font) {
        super.setFont (font);
        // The JPanel constructor can call setFont while the look and feel installs defaults,
        // before dropdown is assigned.
        if (dropdown != null)
        	dropdown.setFont(font);
    }
}
