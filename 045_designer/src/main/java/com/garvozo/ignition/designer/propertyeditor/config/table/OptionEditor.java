/*
 * Shows and edits option values, while the combo box holds the Option objects themselves. Editing
 * therefore maps the cell's value to its option on the way in, and the chosen option back to its
 * value on the way out. Cells that are not being edited are painted by a separate table renderer,
 * with text from the same lookup the drop-down uses.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.plaf.ComboListCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Editor and renderer of a property that takes one of a fixed list of
 * {@link ConfigurationProperty.Option}s: the cell shows the display name of the option whose
 * value it holds, and is edited with a drop-down of the options' display names. The edited value
 * is the chosen option's value.
 */
public class OptionEditor<T> extends DefaultCellEditor implements TableCellRenderer {
    private final List<ConfigurationProperty.Option<T>> options;
    private final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();

    public OptionEditor(List<ConfigurationProperty.Option<T>> options) {
        super(new JComboBox<>());
        // A null list gives no options: the drop-down is empty, and every cell shows its raw value
        // or the "none" text.
        this.options = options == null ? List.of() : new ArrayList<>(options);

        @SuppressWarnings("unchecked")
        JComboBox<Object> combo = (JComboBox<Object>) getComponent();
        combo.setModel(new DefaultComboBoxModel<>(this.options.toArray()));
        combo.setEditable(false);
        combo.setBorder(null);
        combo.setBackground(Color.WHITE);
        combo.setRenderer(new ComboListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Items are Option objects, so their text comes from displayOf rather than from
                // toString.
                setText(displayOf(value));
                return this;
            }
        });
    }

    private ConfigurationProperty.Option<T> optionFor(Object value) {
        for (ConfigurationProperty.Option<T> option : options) {
            // Objects.equals lets a null value match an option whose value is null. With duplicate
            // values, the first option wins; with no match, the result is null.
            if (Objects.equals(option.getOptionValue(), value)) {
                return option;
            }
        }
        return null;
    }

    private String displayOf(Object value) {
        if (value instanceof ConfigurationProperty.Option<?> option) {
            return option.getOptionDisplayName() == null ? String.valueOf(option.getOptionValue())
                : option.getOptionDisplayName().toString();
        }
        // A null value shows the bundle's "none" text before any option is looked up, even if an
        // option's value is null.
        if (value == null) {
            return BundleUtil.get().getStringLenient("ComboBox.Choice.None");
        }
        ConfigurationProperty.Option<T> option = optionFor(value);
        // The recursion goes only one level, because optionFor returns an Option. With options
        // (1,"Low") and (2,"High"), the value 2 shows "High" and the value 3 shows "3".
        return option != null ? displayOf(option) : String.valueOf(value);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        Component c = super.getTableCellEditorComponent(table, value, isSelected, row, column);
        ((JComboBox<?>) getComponent()).setSelectedItem(optionFor(value));
        return c;
    }

    @Override
    public Object getCellEditorValue() {
        Object selected = ((JComboBox<?>) getComponent()).getSelectedItem();
        return selected instanceof ConfigurationProperty.Option<?> option ? option.getOptionValue() : null;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        // Passing null lets the renderer set its colours and border for the selection and focus
        // state; the text is then replaced with the option's display name.
        renderer.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        renderer.setText(displayOf(value));
        return renderer;
    }
}
