/*
 * Table model that lists a translation package's keys as sorted rows and shows one column per
 * displayed locale. Column 0 holds the key itself and column n holds the strict translation of
 * that key for displayed locale n-1, so there is one more column than there are displayed locales.
 * Key changes fire a data-changed event queued on the event thread, while locale changes fire a
 * structure change directly.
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
    private List<String>          keys;
    private TranslationPackage    tPkg;
    private List<Locale> locales = new ArrayList<Locale>();

    public TranslationTableModel() {
    }

    public TranslationTableModel(TranslationPackage pkg) {
        tPkg = pkg;
        buildKeyIndex();
    }

    public TranslationPackage getTranslationPackage() {
        return tPkg;
    }

    public void setTranslationPackage(TranslationPackage pkg) {
        tPkg = pkg;
        refresh();
    }

    public void refresh() {
        buildKeyIndex();
    }

    /**
     * A null package, or one with no keys, yields an empty list rather than null. Otherwise the
     * keys are copied and sorted with an alphanumeric comparator, so key2 sorts before key10.
     */
    protected void buildKeyIndex() {
        Collection<String> terms = tPkg == null ? null : tPkg.getAvailableKeys();
        List<String> oldKeys = keys;
        keys = terms == null || terms.size() == 0 ? new ArrayList<String>() : new ArrayList<String>(
                tPkg.getAvailableKeys());
        if (keys != null) {
            Collections.sort(keys, new AlphanumComparator(false));
        }
        edtFireDataChanged();
    }

    /**
     * Queued with invokeLater, so refresh can be called from any thread while listeners still run
     * on the event thread.
     */
    protected void edtFireDataChanged() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                fireTableDataChanged();
            }
        });
    }

    /**
     * Column 0 maps to the package's base locale and column n to displayed locale n-1; a package
     * must be set.
     */
    public Locale getLocaleForColumn(int columnIndex) {
        return columnIndex == 0 ? tPkg.getBaseLocale() : locales.get(columnIndex - 1);
    }

    /**
     * Keeps the given list itself rather than a copy, so later setLocaleDisplayed calls change the
     * caller's list too.
     */
    public void setDisplayedLocales(List<Locale> locales) {
        if (locales == null) locales = new ArrayList<Locale>();
        this.locales = locales;
        fireTableStructureChanged();
    }

    /**
     * New locales are added at the end and duplicates are ignored; listeners hear of a structure
     * change only when the list actually changed.
     */
    public void setLocaleDisplayed(Locale locale, boolean displayed) {
        boolean changed = false;
        if (displayed && !locales.contains(locale)) {
            locales.add(locale);
            changed = true;
        }
        if (!displayed && locales.contains(locale)) {
            locales.remove(locale);
            changed = true;
        }
        if (changed) {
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
        // Rows past the end of the key list return an empty string rather than throwing.
        if (keys != null && row < keys.size()) {
            return col == 0 ? keys.get(row) : tPkg.getStrict(locales.get(col - 1), keys.get(row));
        } else {
            return "";
        }
    }

    @Override
    public String getColumnName(int column) {
        if (column == 0) {
            return BundleUtil.get().getStringLenient("TranslationWorkspace.TermTable.Headers.Key");
        } else {
            // Example: with fr_CA displayed, the header shows only its display language, such as
            // French. The base locale instead gets the bundle's base-locale label.
            Locale l = locales.get(column - 1);
            if (tPkg.getBaseLocale().equals(l)) {
                return BundleUtil.i18n("Translation.BaseLocale.Display", l.getDisplayName());
            } else {
                return l.getDisplayLanguage();
            }
        }
    }



}
