/*
 * A JIDE check-box list of locales that shows each Locale by its display name and keeps the list's
 * ALL_ENTRY row at the top of the model. Callers install locales with setAvailableLocales, then
 * read or set the checked ones. getAvailableLocales and getSelectedLocales skip any entry that is
 * not a Locale.
 */
package com.garvozo.ignition.designer.i18n.workspace;

import com.jidesoft.swing.CheckBoxList;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;

public class LocaleCheckboxList extends CheckBoxList {

    public LocaleCheckboxList() {
        super();
        // Locales render by display name; any other value, such as the ALL_ENTRY row, passes to
        // the default renderer unchanged.
        setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value instanceof Locale) {
                    return super.getListCellRendererComponent(
                            list,
                            value == null ? "[null]" : ((Locale)value).getDisplayName(),
                            index,
                            isSelected,
                            cellHasFocus
                    );
                } else {
                    return super.getListCellRendererComponent(
                            list,
                            value,
                            index,
                            isSelected,
                            cellHasFocus
                    );
                }
            }
        });
    }

    /**
     * Walks the model and collects only Locale entries, so the ALL_ENTRY row at index 0 is left
     * out.
     */
    public Collection<Locale> getAvailableLocales() {
        List<Locale> ret = new ArrayList<>();
        for (int i = 0; i < getModel().getSize(); i++) {
            Object o = getModel().getElementAt(i);
            if (o instanceof Locale) ret.add((Locale)o);
        }
        return ret;
    }

    /**
     * Replaces the whole model with ALL_ENTRY first, then the locales in the given iteration
     * order, so each locale's index is its position in the collection plus one.
     */
    public void setAvailableLocales(Collection<Locale> locales) {
        DefaultListModel m = new DefaultListModel<>();
        m.addElement(ALL_ENTRY);
        for (Locale l : locales) {
            m.addElement(l);
        }
        setModel(m);
        // Applied right after the new model is installed, so a later setCheckedLocales call is
        // not overwritten.
        setCheckBoxListSelectedIndex(0);
    }

    /**
     * Returns the checked values in the order the list reports them, or an empty list when none
     * are checked.
     */
    public List<Locale> getCheckedLocales() {
        List<Locale> ret = new ArrayList<>();
        Object[] sel = getCheckBoxListSelectedValues();
        if (sel != null) {
            for (Object o : sel) {
                ret.add((Locale)o);
            }
        }
        return ret;
    }

    /**
     * Clears every check first, so afterwards only the given locales are set checked.
     */
    public void setCheckedLocales(Collection<Locale> values) {
        clearCheckBoxListSelection();
        for (Locale l : values) {
            setCheckBoxListSelectedValue(l, true);
        }
    }

    /**
     * Reads the ordinary list selection of highlighted rows, which is separate from the check-box
     * state, and keeps only Locale entries.
     */
    public List<Locale> getSelectedLocales() {
        List<Locale> ret = new ArrayList<Locale>();
        Object[] sel = getSelectedValues();
        if (sel != null) {
            for (Object o : sel) {
                if (o instanceof Locale) ret.add((Locale) o);
            }
        }
        return ret;
    }

}
