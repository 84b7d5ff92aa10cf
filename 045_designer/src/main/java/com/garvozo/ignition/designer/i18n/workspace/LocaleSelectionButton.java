/*
 * A split button whose dropdown lists locales as check items in multi-select mode or radio items
 * in single-select mode, and tracks which are chosen. setAvailableLocales stores the full list,
 * and updateAvailableLocales rebuilds the menu in LocaleComparator order, carrying over earlier
 * choices and applying a first-display default. Item listeners route every toggle through
 * setLocaleSelected, which updates the chosen list and fires a selectedLocales property change.
 * Optional add and remove entries open dialogs that edit the full list, rebuild the menu and call
 * hooks that subclasses can override.
 */
package com.garvozo.ignition.designer.i18n.workspace;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.LocaleComparator;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;

import org.apache.commons.collections4.CollectionUtils;

public class LocaleSelectionButton extends JideSplitButton {

    /**
     * Property name fired by setLocaleSelected with old and new values of false and true every
     * time, so listeners must re-read getSelectedLocales.
     */
    public static final String SELECTED_LOCALE_PROPERTY = "selectedLocales";

    private JideButton newLanguage;
    private JideButton delLanguage;

    /**
     * Full set of locales offered in the menu, in caller order; sorting happens only when the menu
     * is built.
     */
    private List<Locale> allLocales = new ArrayList<>();
    /**
     * Chosen locales, in menu order after a rebuild and in click order after that; the first entry
     * is what getSelectedLocale returns.
     */
    private List<Locale> disiplayedLocales = new ArrayList<>();
    private List<LocaleSelectorComponent> menuItems = new ArrayList<>();

    /**
     * True until the first menu build; that build chooses every locale in multi-select mode and
     * only the first sorted locale in single-select mode.
     */
    boolean firstDisplay = true;

    boolean multiSelect = true;
    boolean allowAddLang = false;
    boolean allowRemoveLang = false;

    Locale baseLocale;

    public LocaleSelectionButton() {
        super(VectorIcons.get("translations"));

        setAlwaysDropdown(true);
        setSelected(false);

        Action newLang = new BaseAction("Designer.Panels.TranslationManager.AddLanguage", VectorIcons.get("translations")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog is queued on the event thread, so it opens after the current menu
                // action event finishes.
                EventQueue.invokeLater(LocaleSelectionButton.this::addLanguage);
            }
        };
        Action delLang = new BaseAction("Designer.Panels.TranslationManager.RemoveLanguage", VectorIcons.get("delete")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                EventQueue.invokeLater(LocaleSelectionButton.this::deleteLanguage);
            }
        };
        newLanguage = new JideButton(newLang);
        newLanguage.setButtonStyle(3);
        delLanguage = new JideButton(delLang);
        delLanguage.setButtonStyle(3);

    }

    public Locale getBaseLocale() {
        return baseLocale;
    }

    public void setBaseLocale(Locale baseLocale) {
        this.baseLocale = baseLocale;
    }

    public boolean getAllowMultiSelect() {
        return multiSelect;
    }

    /**
     * Rebuilds only once a menu exists, so the items switch between check and radio types; earlier
     * choices carry over through updateAvailableLocales.
     */
    public void setAllowMultiSelect(boolean value) {
        multiSelect = value;
        if (!menuItems.isEmpty()) {
            updateAvailableLocales();
        }
    }

    public List<Locale> getAvailableLocales() {
        return allLocales;
    }

    /**
     * Copies the given collection, and null or empty input gives an empty list; the menu is
     * rebuilt immediately.
     */
    public void setAvailableLocales(Collection<Locale> locales) {
        if (CollectionUtils.isEmpty(locales)) {
            allLocales = new ArrayList<>();
        } else {
            allLocales = new ArrayList<>(locales);
        }
        updateAvailableLocales();
    }

    /**
     * First chosen locale, or null when none is chosen.
     */
    public Locale getSelectedLocale() {
        return disiplayedLocales != null && !disiplayedLocales.isEmpty() ? disiplayedLocales.get(0) : null;
    }

    public List<Locale> getSelectedLocales() {
        return disiplayedLocales;
    }

    public boolean getAllowNewLanguage() {
        return allowAddLang;
    }

    /**
     * Takes effect only on the next menu rebuild.
     */
    public void setAllowNewLanguage(boolean value) {
        allowAddLang = value;
    }

    public boolean getAllowRemoveLanguage() {
        return allowRemoveLang;
    }

    /**
     * Takes effect only on the next menu rebuild.
     */
    public void setAllowRemoveLanguage(boolean value) {
        allowRemoveLang = value;
    }

    /**
     * Rebuilds the menu from scratch. Setting an item selected here fires its listener, so
     * setLocaleSelected runs against the old list still held in disiplayedLocales and fires
     * property changes before the new list is installed at the end.
     */
    protected void updateAvailableLocales() {
        List<Locale> prevDisplayed = disiplayedLocales;
        List<Locale> newDisplayed = new ArrayList<>();
        Collection<Locale> newLocales = allLocales;

        boolean hasOne = false;
        removeAll();
        menuItems.clear();
        if (newLocales == null) {
            setEnabled(false);
        } else {
            List<Locale> sorted = new ArrayList<>(newLocales);
            sorted.sort(new LocaleComparator());
            for (final Locale l : sorted) {
                LocaleSelectorComponent mi = multiSelect ? new LocaleCheckMenuItem(l) : new LocaleRadioMenuItem(l);
                // An item is chosen on the first build in multi-select mode, on the first build
                // when no earlier item exists, or when it was chosen before this rebuild. For
                // example, a first single-select build over sorted [de, en, fr] chooses only de; a
                // later rebuild keeps whatever was chosen and is still present.
                if ( firstDisplay && multiSelect ||
                        (firstDisplay && !hasOne) ||
                        prevDisplayed.contains(l) ) {
                    mi.setSelected(true);
                    newDisplayed.add(l);
                }
                hasOne = true;
                add(mi.getActualComponent());
                menuItems.add(mi);
            }
        }
        // The separator appears only when locale items and at least one add or remove entry both
        // exist.
        if (hasOne && (allowAddLang || allowRemoveLang)) {
            addSeparator();
        }

        if (allowAddLang) {
            add(newLanguage);
        }
        if (allowRemoveLang) {
            add(delLanguage);
        }

        // Installing the new list drops chosen locales that are no longer in allLocales.
        disiplayedLocales = newDisplayed;
        firstDisplay = false;
    }

    /**
     * Labels the base locale, matched by equals, with the localized base-locale text; other
     * locales show their plain display name.
     */
    protected String lstr(Locale l) {
        if (baseLocale != null && baseLocale.equals(l)) {
            return BundleUtil.i18n("Translation.BaseLocale.Display", l.getDisplayName());
        } else {
            return l.getDisplayName();
        }
    }

    private boolean selectedUpdating = false;
    /**
     * In single-select mode, choosing a locale unchecks every other item, compared by reference,
     * and resets the chosen list to just that locale. In multi-select mode the locale is appended
     * without duplicates. Deselecting removes it, and either way one property change fires.
     */
    protected void setLocaleSelected(Locale locale, boolean selected) {
        // Guard against re-entrant calls from item listeners fired while
        // other menu items are being deselected.
        if (selectedUpdating) return;
        selectedUpdating = true;
        try {
            if (selected) {
                if (!multiSelect) {
                    for (LocaleSelectorComponent mi : menuItems) {
                        if (mi.getLocaleValue() != locale) mi.setSelected(false);
                    }
                    disiplayedLocales.clear();
                }
                if (!disiplayedLocales.contains(locale)) disiplayedLocales.add(locale);
            } else {
                disiplayedLocales.remove(locale);
            }
            firePropertyChange(SELECTED_LOCALE_PROPERTY, false, true);
        } finally {
            selectedUpdating = false;
        }
    }

    /**
     * Shows a locale picker, and on OK adds the picked locale only if it is absent, rebuilds the
     * menu, then calls onLocaleAdded. The new locale is not chosen, because it is not in the
     * previous chosen list and the first display has passed.
     */
    protected void addLanguage() {
        SelectLocalePanel panel = new SelectLocalePanel();
        Object ret = JOptionPane.showOptionDialog(LocaleSelectionButton.this, panel, "Add new language", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
        // showOptionDialog returns an option index, and closing the dialog gives CLOSED_OPTION, so
        // only an explicit OK passes this check.
        if (TypeUtilities.toInteger(ret).intValue() == JOptionPane.OK_OPTION ) {
            Locale l = panel.getSelected();
            if (l != null && !allLocales.contains(l)) {
                allLocales.add(l);
                updateAvailableLocales();
                onLocaleAdded(l);
            }
        }
    }

    /**
     * The picker is filled with the current locales. After OK and a confirmation, the locale is
     * removed, onLocaleRemoved runs, and then the rebuild drops the locale from the chosen list.
     */
    protected void deleteLanguage() {
        SelectLocalePanel panel = new SelectLocalePanel(allLocales);
        Object ret = JOptionPane.showOptionDialog(LocaleSelectionButton.this, panel, "Delete language", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
        if (TypeUtilities.toInteger(ret).intValue() == JOptionPane.OK_OPTION) {
            Locale cur = panel.getSelected();
            if (cur != null) {
                if (Boolean.TRUE.equals(ErrorUtil.showConfirm(BundleUtil.i18n("TranslationWorkspace.Tabs.Settings.ConfirmLocaleDelete.Message", cur.getDisplayName()),
                        BundleUtil.i18n("TranslationWorkspace.Tabs.Settings.ConfirmLocaleDelete.Title")))) {
                    allLocales.remove(cur);
                    onLocaleRemoved(cur);
                    updateAvailableLocales();
                }
            }
        }
    }

    /**
     * Runs after the menu has been rebuilt with the new locale.
     */
    protected void onLocaleAdded(Locale value) {
        // to be overridden by subclasses
    }

    /**
     * Runs after the locale leaves allLocales but before the menu is rebuilt, so
     * getSelectedLocales can still contain it.
     */
    protected void onLocaleRemoved(Locale value) {
        // to be overridden by subclasses
    }

    /**
     * Lets updateAvailableLocales and setLocaleSelected handle check and radio items alike;
     * getActualComponent returns the Swing item to add to the menu.
     */
    protected interface LocaleSelectorComponent {

        JComponent getActualComponent();

        boolean isSelected();

        void setSelected(boolean selected);

        Locale getLocaleValue();

    }

    protected class LocaleCheckMenuItem extends JCheckBoxMenuItem implements LocaleSelectorComponent {

        Locale locale;

        public LocaleCheckMenuItem(Locale l) {
            super(lstr(l));
            locale = l;
            // Every state change, including the setSelected calls made during rebuilds, is
            // reported to setLocaleSelected.
            addItemListener(e -> setLocaleSelected(locale, isSelected()));
        }

        @Override
        public JComponent getActualComponent() {
            return this;
        }

        @Override
        public Locale getLocaleValue() {
            return locale;
        }
    }

    protected class LocaleRadioMenuItem extends JRadioButtonMenuItem implements LocaleSelectorComponent {

        Locale locale;

        public LocaleRadioMenuItem(Locale l) {
            super(lstr(l));
            locale = l;
            // Every state change, including the setSelected calls made during rebuilds, is
            // reported to setLocaleSelected.
            addItemListener(e -> setLocaleSelected(locale, isSelected()));
        }

        @Override
        public JComponent getActualComponent() {
            return this;
        }

        @Override
        public Locale getLocaleValue() {
            return locale;
        }
    }


}
