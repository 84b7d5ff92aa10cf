/*
 * Table model for translation terms: one row per key of a TranslationPackage, sorted
 * alphanumerically, with column 0 holding the key and one more column per displayed locale.
 * Rebuilding the keys fires a data-change event later on the Swing event thread, while changes to
 * the displayed locales fire structure-change events at once on the caller's thread.
 */
package com.garvozo.ignition.designer.i18n.workspace;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.jidesoft.comparator.AlphanumComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class TranslationTableModel extends AbstractTableModel {

    /**
     * Null only before buildKeyIndex first runs (after the no-argument constructor); getRowCount
     * treats null as zero rows.
     */
    private List<String> keys;

    private TranslationPackage tPkg;

    /**
     * Stored by reference in setDisplayedLocales and returned as-is by getDisplayedLocales, so
     * setLocaleDisplayed edits the list the caller passed in.
     */
    private List<Locale> locales = new ArrayList<>();

    public TranslationTableModel() { }

    public TranslationTableModel(TranslationPackage pkg) {
        this.tPkg = pkg;
        buildKeyIndex();
    }

    public TranslationPackage getTranslationPackage() {
        return tPkg;
    }
    
    public void setTranslationPackage(TranslationPackage pkg) {
        this.tPkg = pkg;
        refresh();
    }

    /**
     * Events will fire as necessary
     */
    public void refresh() {
        buildKeyIndex();
    }
    
    /**
     * A null package or an empty key set gives an empty list. AlphanumComparator orders runs of
     * digits by number, so "item2" comes before "item10".
     */
    protected void buildKeyIndex() {
        Collection<String> terms = (tPkg == null ? null : tPkg.getAvailableKeys());
        List<String> oldKeys = keys;
        keys = (terms == null || terms.isEmpty() ? new ArrayList<>() : new ArrayList<>(tPkg.getAvailableKeys()));
        if(keys != null) {
            Collections.sort(keys, new AlphanumComparator(false));
        }
        edtFireDataChanged();
    }
    
    
    
    protected void edtFireDataChanged() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fireTableDataChanged();
            }
        });
    }

    /**
     * Column 0 maps to the package's base locale and column n to locales[n-1]; with [fr, de]
     * displayed, column 2 is de.
     */
    public Locale getLocaleForColumn(int columnIndex) {
        return columnIndex == 0 ? tPkg.getBaseLocale() :
                locales.get(columnIndex - 1);
    }

    public void setDisplayedLocales(List<Locale> locales) {
        if(locales == null) {
            locales = new ArrayList<>();
        }
        this.locales = locales;
        fireTableStructureChanged();
    }

    /**
     * Fires only on a real change, and a locale that is already shown is never added twice.
     */
    public void setLocaleDisplayed(Locale locale, boolean displayed) {
        boolean changed = false;
        if(displayed && !locales.contains(locale)) {
            locales.add(locale);
            changed = true;
        }
        if(!displayed && locales.contains(locale)) {
            locales.remove(locale);
            changed = true;
        }
        if(changed) {
            fireTableStructureChanged();
        }
    }

    public List<Locale> getDisplayedLocales() {
        return locales;
    }

    @Override
    public int getRowCount() {
        return keys == null ? 0 : keys.size();
    }

    @Override
    public int getColumnCount() {
        return locales == null ? 0 : locales.size() + 1;
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Rows past the key count give "" instead of throwing; each locale cell reads the package
        // with getStrict.
        if(keys != null && row < keys.size()) {
            return col == 0 ? keys.get(row) :
                    tPkg.getStrict(locales.get(col - 1), keys.get(row));
        }
        return "";
    }

    @Override
    public String getColumnName(int column) {
        if(column == 0) {
            return BundleUtil.get().getStringLenient("TranslationWorkspace.TermTable.Headers.Key");
        }
        else {
            Locale l = locales.get(column - 1);
            // The base-locale column gets a bundle label with its display name, while other
            // columns show only the language, so fr_CA and fr_FR both read "French".
            if(tPkg.getBaseLocale().equals(l)) {
                return BundleUtil.i18n("Translation.BaseLocale.Display", l.getDisplayName());
            }
            else {
                return l.getDisplayLanguage();
            }
        }
    }
}
