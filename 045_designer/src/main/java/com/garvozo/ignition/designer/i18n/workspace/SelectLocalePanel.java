package com.garvozo.ignition.designer.i18n.workspace;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Locale;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple panel with an option to select a locale. Optional checkbox to include regional locales.
 */
public class SelectLocalePanel extends JPanel {

    JComboBox dropdown;
    JCheckBox allLocales;

    /**
     * Null means locales come from LocaleUtils and the regional checkbox is shown; otherwise the
     * list is fixed and the checkbox is absent.
     */
    List<Locale> available = null;


    public SelectLocalePanel() {
        super(new BorderLayout());
        initComponents(true);
    }

    public SelectLocalePanel(List<Locale> availableLocales) {
        super(new BorderLayout());
        available = availableLocales;
        // The checkbox is only created when no list is given; buildModel reads allLocales only in
        // that case.
        initComponents(availableLocales == null);
    }



    private void initComponents(boolean allowAllLocales) {
        dropdown = new JComboBox();
        dropdown.setRenderer(new LocaleRenderer());
        this.add(dropdown, BorderLayout.CENTER);

        if(allowAllLocales) {
            allLocales = new JCheckBox(BundleUtil.get().getStringLenient("TranslationWorkspace.Tabs.Settings.IncludeRegional"));
            allLocales.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    refreshModel();
                }
            });
            this.add(allLocales, BorderLayout.SOUTH);
        }

        // Runs after the checkbox exists, because with no list the model reads its state.
        refreshModel();
    }

    public Locale getSelected() {
        Locale selected = (Locale)dropdown.getSelectedItem();
        // Returns null when the dropdown has no selection, e.g. an empty options
        // list; a locale with an empty display name also counts as no choice.
        if(selected == null || StringUtils.isEmpty(selected.getDisplayName())) {
            return null;
        }
        else {
            return (Locale) dropdown.getSelectedItem();
        }
    }

    protected void refreshModel() {
        dropdown.setModel(buildModel());
    }

    protected ComboBoxModel buildModel() {
        DefaultComboBoxModel m = new DefaultComboBoxModel();
        List<Locale> ls = available != null ? available : LocaleUtils.getAvailableLocales(allLocales.isSelected());
        for(Locale l : ls) {
            m.addElement(l);
        }

        return m;
    }

    public static Locale showAsOptionPane(Component parent, String msgKey) {
        return showAsOptionPane(parent, msgKey, null);
    }

    /**
     * Show this as an option pane.
     * @param parent
     * @param msgKey
     * @param options the locales to choose from, or null to offer all locales
     * @return the locale selected by the user or null
     */
    public static Locale showAsOptionPane(Component parent, String msgKey, List<Locale> options) {
        SelectLocalePanel panel = new SelectLocalePanel(options);
        Object res = JOptionPane.showOptionDialog(parent,
                panel,
                BundleUtil.get().getStringLenient(msgKey),
                JOptionPane.OK_CANCEL_OPTION,
                -1,
                null, // no icon / use the OPTION_PANE icon
                null, // default option buttons
                null // no default selected option
                );

        Locale ret = null;
        // The dialog result is an Integer option index; a closed window gives CLOSED_OPTION and
        // returns null like Cancel.
        if(res != null && TypeUtilities.toInteger(res).intValue() == JOptionPane.OK_OPTION) {
            ret = panel.getSelected();
        }

        return ret;
    }

    private class LocaleRenderer extends JLabel implements ListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Names are shown in the JVM default locale; a null value shows as empty text.
            setText(value == null ? "" : ((Locale)value).getDisplayName(Locale.getDefault()));
            return this;
        }
    }
}
