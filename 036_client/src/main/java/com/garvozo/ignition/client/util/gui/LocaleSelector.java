/*
 * Builds a combo box of locales from the bundle's supported locales together with, when a
 * localization manager is given, the manager's available locales, sorted with LocaleComparator.
 * The initial selection is the first entry whose language matches the JVM default locale's
 * language, ignoring case, or index 0 when none match. Choosing an item either sets the JVM
 * default locale, when there is no manager, or passes it to the manager, and then calls the
 * onLocaleChanged hook, which does nothing unless a subclass overrides it.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.util.gui.i18n.LocaleComboBoxRenderer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.LocaleComparator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/** Combo box to select a {@link java.util.Locale} */
public class LocaleSelector extends JComboBox {
    ClientLocalizationManager clm;


    public LocaleSelector() {
        this(null);
    }

    public LocaleSelector(ClientLocalizationManager mgr) {
        clm = mgr;
        // A set drops locales offered by both sources, so each appears once.
        Set<Locale> options = new HashSet<Locale>();

        Locale[] bundleLocale = BundleUtil.get().getSupportedLocales().toArray(new Locale[0]);

        if (bundleLocale != null) {
            options.addAll(Arrays.asList(bundleLocale));
        }

        if (mgr != null) {
            options.addAll(mgr.getAvailableLocales());
        }

        Locale[] optionsArry = options.toArray(new Locale[0]);
        Arrays.sort(optionsArry, new LocaleComparator());

        setModel(new DefaultComboBoxModel<Locale>(optionsArry));
        int initialSel = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (((Locale) getItemAt(i)).getLanguage().equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                initialSel = i;
                break;
            }
        }

        // The listener is added only after this call, so the initial selection neither changes any
        // locale nor calls the hook.
        setSelectedIndex(initialSel);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object itm = getSelectedItem();
                if (itm != null) {
                    if (clm == null) {
                        Locale.setDefault((Locale) itm);
                    } else {
                        clm.setCurrentLocale((Locale) itm);
                    }

                    onLocaleChanged();
                }
            }
        });

        setRenderer(new LocaleComboBoxRenderer(true));
    }

    protected void onLocaleChanged() {
    }
}
