/*
 * Shows a locale list beside a RegionalFormatEditPanel and keeps the two in step with the
 * designer's localization manager. Selecting a locale fetches its settings; setSelected first
 * saves any edits to the previously shown locale, then loads the new settings into the editor. The
 * field current holds the settings last loaded or saved, and save writes the editor's values back
 * only when they differ from it. The add and delete buttons change the manager's locale set and
 * then call refresh, which reloads the list. A combo box offers the JVM's locales, language-only
 * unless the checkbox asks for regional ones too.
 */
package com.garvozo.ignition.designer.i18n.workspace;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.LocaleComparator;
import com.garvozo.ignition.common.i18n.RegionalSettings;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.HeaderLabelBorder;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.plaf.ComboListCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class RegionalSettingsPanel extends JPanel  {

    DesignerContext context;

    LocaleSettingsPanel locales;
    RegionalFormatEditPanel formatting;

    /**
     * Settings last loaded into the editor or last written by save. Null means there is nothing to
     * save, so save does nothing.
     */
    RegionalSettings current;


    public RegionalSettingsPanel(DesignerContext context) {
        this.context = context;
        initComponents();
    }

    protected void initComponents() {
        setLayout(new BorderLayout());

        JSplitPane splitter = new JSplitPane();

        locales = new LocaleSettingsPanel();

        formatting = new RegionalFormatEditPanel(context);

        splitter.setLeftComponent(locales);
        splitter.setRightComponent(formatting);

        add(splitter, BorderLayout.CENTER);

    }

    public void refresh() {
        // updateAvailableLocales calls setSelected, which saves pending edits for the old locale
        // before the list is replaced. Setting current to null afterwards stops save from writing
        // anything until a locale is picked again.
        locales.updateAvailableLocales(context.getLocalizationManager().getAvailableLocales());
        current = null;
    }

    /**
     * If nothing is loaded, nothing is written. If the editor's values equal the loaded settings,
     * the manager is not called either, so repeated saves with no edits have no effect.
     */
    public void save() {
        if(current != null) {
            RegionalSettings edit = formatting.getSettings();
            if(!current.equals(edit)) {
                context.getLocalizationManager().modifyRegionalSettings(edit);
                // un update, to avoid trying to save this change again
                current = edit;
            }
        }
    }

    /**
     * The order matters: save must run while current and the editor still describe the previous
     * locale. The new settings may be null, which clears and disables the editor.
     */
    protected void setSelected(RegionalSettings settings) {
        save();
        current = settings;
        formatting.setSettings(settings);
    }

    /**
     * Inner class that uses the outer panel's context, setSelected and refresh, so list actions
     * feed straight into the save-then-load cycle.
     */
    protected class LocaleSettingsPanel extends JPanel {
        JList currentLocales;

        JCheckBox includeSubLocales;
        JComboBox allLocales;

        public LocaleSettingsPanel() {
            super(new MigLayout());

            // One renderer serves both the list and the combo. Values are expected to be Locales,
            // and null is shown as "Unknown".
            ListCellRenderer renderer = new ComboListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    JLabel ret = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    Locale l = (Locale)value;
                    ret.setText(l == null ? "Unknown" : l.getDisplayName());
                    return ret;
                }
            };

            currentLocales = new JList();
            currentLocales.setCellRenderer(renderer);
            // Single selection ensures getSelectedValue names the one locale to load or delete.
            currentLocales.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            currentLocales.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // This listener also fires when the selection is cleared, in which case null
                    // is passed to getSettingsFor.
                    setSelected(context.getLocalizationManager().getSettingsFor((Locale)currentLocales.getSelectedValue()));
                }
            });

            allLocales = new JComboBox();
            allLocales.setRenderer(renderer);


            final Action addSelected = new BaseAction("words.add", VectorIcons.get("add")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Locale itm = (Locale)allLocales.getSelectedItem();
                    if(itm != null) {
                        // refresh reloads the list from the manager so that the added locale
                        // appears.
                        context.getLocalizationManager().ensureLocaleExists(itm);
                        refresh();
                    }
                }
            };

            final Action delSelected = new BaseAction("words.delete", IconUtil.getIcon("delete")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Locale cur = (Locale)currentLocales.getSelectedValue();
                    // Deletion needs a selected locale and an explicit confirmation. Only a
                    // Boolean.TRUE answer proceeds; any other result cancels.
                    if(
                    cur != null && Boolean.TRUE.equals(ErrorUtil.showConfirm(
                            BundleUtil.i18n("TranslationWorkspace.Tabs.Settings.ConfirmLocaleDelete.Message", cur.getDisplayName()),
                            BundleUtil.i18n("TranslationWorkspace.Tabs.Settings.ConfirmLocaleDelete.Title")
                        )))
                    {
                        context.getLocalizationManager().removeLocale(cur);
                        refresh();
                    }
                }
            };
            // The button stays disabled until the listener below sees a selected locale other than
            // the base locale, so the base locale cannot be removed with it.
            delSelected.setEnabled(false);

            currentLocales.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent evt) {
                    delSelected.setEnabled(currentLocales.getSelectedIndex() >= 0 && !context.getLocalizationManager().getBaseLocale().equals(currentLocales.getSelectedValue()));
                }
            });


            JPanel localePanel = new JPanel(new MigLayout());
            localePanel.setBorder(new HeaderLabelBorder(BundleUtil.i18n("TranslationWorkspace.Tabs.Settings.AvailableLocales")));


            // The list spans all three columns above a row holding the combo and the two buttons.
            localePanel.add(new JScrollPane(currentLocales), "push,grow,wrap, span 3");
            localePanel.add(allLocales, "pushx,growx");
            localePanel.add(CommonUI.createAccessoryButton(addSelected));
            localePanel.add(CommonUI.createAccessoryButton(delSelected), "wrap");

            includeSubLocales = new JCheckBox(BundleUtil.i18n("TranslationWorkspace.Tabs.Settings.IncludeRegional"));
            includeSubLocales.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent evt) {
                    refreshAllLocales();
                }
            });
            includeSubLocales.setFont(includeSubLocales.getFont().deriveFont(10.0F));

            localePanel.add(includeSubLocales, "growx,pushx,span 3, pad -2 7 0 0, wrap");

            add(localePanel, "push, grow, wrap");


            // Fills the combo once at construction; after that, the checkbox listener refills it.
            refreshAllLocales();
        }

        /**
         * A copy is sorted, so the caller's collection is left unchanged. setListData installs a
         * new model, and JList clears its selection when its model changes, so the selected value
         * read next is null.
         */
        public void updateAvailableLocales(Collection<Locale> settings) {
            List<Locale> sorted = new ArrayList<Locale>(settings);
            Collections.sort(sorted, new LocaleComparator());

            currentLocales.setListData(sorted.toArray(new Locale[] {}));
            setSelected(context.getLocalizationManager().getSettingsFor((Locale)currentLocales.getSelectedValue()));
            // TODO the above selected may be null.
        }

        protected void refreshAllLocales() {
            List<Locale> choices = new ArrayList<Locale>();
            boolean andRegional = includeSubLocales.isSelected();
            for(Locale l : Locale.getAvailableLocales() ) {
                // Because && binds tighter than ||, a ticked checkbox keeps every locale.
                // Otherwise, only locales with a blank country and variant are kept, e.g. "fr" but
                // not "fr_CA".
                if(andRegional || StringUtils.isBlank(l.getCountry()) && StringUtils.isBlank(l.getVariant()))
                    choices.add(l);
            }

            Collections.sort(choices, new LocaleComparator());
            allLocales.setModel(new DefaultComboBoxModel(choices.toArray(new Locale[] {})));
        }
    }
}
