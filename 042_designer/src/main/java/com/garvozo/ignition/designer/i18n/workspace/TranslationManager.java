/*
 * Builds a dockable designer panel for managing translation terms: a split pane with a language
 * checklist on the left and a hierarchical translation table on the right. The two sides are
 * filled in lazyInit, not the constructor, and every step there reads the designer context, so
 * setDesignerContext must be called first. All reads and writes go through the context's
 * localization manager. Property-change listeners on "availableLocales" and "translations" keep
 * the checklist and the table in step, and the checked languages become the table's displayed
 * columns.
 */
package com.garvozo.ignition.designer.i18n.workspace;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LazyInitPopupWindowContents;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.LocaleUtils;
import com.garvozo.ignition.common.i18n.translation.TranslationSettings;
import com.garvozo.ignition.designer.DockableFramePopupWindowParent;
import com.garvozo.ignition.designer.EditHandlingFrame;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.HeaderLabelBorder;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.OptOutEditActionHandler;
import com.garvozo.plaf.ComboListCellRenderer;
import com.jidesoft.docking.DockingManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class TranslationManager extends DockableFramePopupWindowParent implements LazyInitPopupWindowContents, EditHandlingFrame {

    /**
     * Null until setDesignerContext is called; initComponents, refreshTable and the nested panels
     * all dereference it.
     */
    DesignerContext context;

    /**
     * Created in the constructor so getComponent has a component to return; its two sides stay
     * empty until initComponents runs.
     */
    JSplitPane main;

    HierarchialTranslationTable transTable;

    LanguagePanel languages;

    EditActionHandler editHandler;

    public TranslationManager(DockingManager mgr) {
        super("TranslationManager", VectorIcons.get("translations"), mgr);
        editHandler = new OptOutEditActionHandler();

        getContext().setInitMode(0);

        setVisible(false);
        setTitle(BundleUtil.i18n("Designer.Panels.TranslationManager.Title"));
        setSideTitle(BundleUtil.i18n("Designer.Panels.TranslationManager.Title"));
        setTabTitle(BundleUtil.i18n("Designer.Panels.TranslationManager.Title"));
        setMinimumSize(new Dimension(600, 350));

        main = new JSplitPane();

        // Hands this instance to the parent as its contents, so the parent uses this class's
        // getComponent and lazyInit; main must already exist at this point.
        setContents(this);
    }

    public void setDesignerContext(DesignerContext context) {
        this.context = context;
    }

    @Override
    public void lazyInit() {
        initComponents();
    }

    /**
     * Requires setDesignerContext to have been called first, since every step below goes through
     * context. The table must exist, with its package, before LanguagePanel is built, because the
     * panel pushes its checked locales into it (from the event thread, while this may still run
     * on the designer's startup thread).
     */
    protected void initComponents() {
        transTable = new HierarchialTranslationTable();
        // The first load passes false, while the later reloads in refreshTable and the
        // availableLocales listener pass true.
        transTable.setCurrentPackage(context.getLocalizationManager(), false);

        languages = new LanguagePanel(context.getLocalizationManager());
        languages.setMinimumSize(new Dimension(120, 100));
        main.setLeftComponent(languages);
        main.setRightComponent(transTable);

        // The Settings button edits a copy of the manager's translation settings in a modal
        // OK/Cancel dialog.
        transTable.getToolbar().add(CommonUI.createToolbarButton(new AbstractAction("Settings", VectorIcons.get("settings")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                TranslationSettingsPanel pnl = new TranslationSettingsPanel();
                TranslationSettings orig = context.getLocalizationManager().getTranslationSettings();
                // With no settings from the manager, the button does nothing and no dialog is
                // shown.
                if (orig == null) {
                    return;
                }
                pnl.init(orig);
                // With no custom options given, showOptionDialog returns OK_OPTION for OK, and
                // CANCEL_OPTION or CLOSED_OPTION otherwise, so closing the dialog counts as a
                // cancel.
                int res = JOptionPane.showOptionDialog(TranslationManager.this, pnl,
                        BundleUtil.i18n("Designer.Panels.TranslationManager.Settings.Title"),
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.PLAIN_MESSAGE,
                        null, null, null);

                if (TypeUtilities.toInteger(res) == JOptionPane.OK_OPTION) {
                    TranslationSettings newSettings = pnl.getValue();

                    // Settings are saved only when TranslationSettings.equals reports a difference
                    // from the original.
                    if (!orig.equals(newSettings)) {
                        context.getLocalizationManager().saveTranslationSettings(newSettings);
                    }
                }
            }
        }, "tran-manager-settingsbutton"));

        // Queued on the event thread, so it runs after languages has been assigned above.
        refreshTable();

        // Reloads the table's package whenever the manager's locale set changes; LanguagePanel
        // registers its own listener on the same property to rebuild its checklist.
        context.getLocalizationManager().addPropertyChangeListener("availableLocales", evt ->
            transTable.setCurrentPackage(context.getLocalizationManager(), true)
        );

        // A change to translations only needs the table's data repainted, and that is scheduled on
        // the event thread.
        context.getLocalizationManager().addPropertyChangeListener("translations", evt ->
            SwingUtilities.invokeLater(() -> {
                transTable.fireDataChanged();
            })
        );
    }

    @Override
    public JComponent getComponent() {
        return main;
    }

    @Override
    public void notifyClosed() {

    }

    /**
     * Re-syncs the columns and the package each time the frame opens, on top of the parent's own
     * handling.
     */
    @Override
    protected void notifyOpened() {
        super.notifyOpened();
        refreshTable();
    }

    /**
     * Both steps are deferred to the event thread. The columns are set from the checked languages
     * first, and then the package is reloaded.
     */
    protected void refreshTable() {
        SwingUtilities.invokeLater(() -> {
            transTable.setDisplayedLocales(languages.getCheckedLocales());
            transTable.setCurrentPackage(context.getLocalizationManager(), true);
        });
    }

    /**
     * Asks once for all selected rows (three rows gives "delete the 3 selected term(s)"), removes
     * each selected term's key through the manager, and then refreshes the table. If the answer is
     * No or nothing is selected, nothing is changed.
     */
    protected void deleteSelected() {
        int terms = transTable.getSelectedRowCount();

        if (terms > 0) {
            if (JOptionPane.showConfirmDialog(this,
                    String.format("Are you sure you want to delete the %d selected term(s)? This will also delete all translations.", terms),
                    "Confirm Delete", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                List<String> vals = transTable.getSelectedTerms();

                for (String term : vals) {
                    context.getLocalizationManager().removeKey(term);
                }

                refreshTable();
            }
        }
    }

    @Override
    public EditActionHandler getEditActionHandler() {
        return editHandler;
    }

    /**
     * Panel that lists locales in a JList, offers every JVM locale in a combo box, and adds or
     * removes locales through the manager. The list is filled only through updateAvailableLocales.
     */
    @SuppressWarnings("unused")
    protected class LocaleSettingsPanel extends JPanel {

        JList currentLocales;

        JCheckBox includeSubLocales;

        JComboBox allLocales;

        public LocaleSettingsPanel() {
            super(new MigLayout());

            // The list and the combo share this renderer, which shows each locale's display name,
            // or "Unknown" for a null entry.
            ListCellRenderer renderer = new ComboListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    JLabel ret = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    Locale l = (Locale) value;
                    ret.setText(l == null ? "Unknown" : l.getDisplayName());
                    return ret;
                }
            };

            currentLocales = new JList();
            currentLocales.setCellRenderer(renderer);
            currentLocales.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            allLocales = new JComboBox();
            allLocales.setRenderer(renderer);

            Action addSelected = new BaseAction("words.add", VectorIcons.get("add")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    Locale itm = (Locale) allLocales.getSelectedItem();
                    if (itm != null) {
                        context.getLocalizationManager().ensureLocaleExists(itm);
                    }
                }
            };

            Action delSelected = new BaseAction("words.delete", VectorIcons.get("delete")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    Locale cur = (Locale) currentLocales.getSelectedValue();

                    if (cur != null) {
                        if (Boolean.TRUE.equals(
                                ErrorUtil
                                        .showConfirm(
                                                BundleUtil.i18n("TranslationWorkspace.Tabs.Settings.ConfirmLocaleDelete.Message", cur.getDisplayName()),
                                                BundleUtil.i18n("TranslationWorkspace.Tabs.Settings.ConfirmLocaleDelete.Title")))) {
                            context.getLocalizationManager().removeLocale(cur);
                        }
                    }
                }
            };

            // Starts disabled because nothing is selected yet.
            delSelected.setEnabled(false);

            // Delete is enabled only when some row is selected and that row is not the manager's
            // base locale, so the base locale cannot be removed here.
            currentLocales.addListSelectionListener(evt -> {
                delSelected.setEnabled(currentLocales.getSelectedIndex() >= 0 &&
                        !context.getLocalizationManager().getBaseLocale().equals(currentLocales.getSelectedValue()));
            });

            JPanel localePanel = new JPanel(new MigLayout());
            localePanel.setBorder(new HeaderLabelBorder(BundleUtil.i18n("TranslationWorkspace.Tabs.Settings.AvailableLocales")));
            localePanel.add(new JScrollPane(currentLocales), "push,grow,wrap, span 3");
            localePanel.add(allLocales, "pushx,growx");
            localePanel.add(CommonUI.createAccessoryButton(addSelected));
            localePanel.add(CommonUI.createAccessoryButton(delSelected), "wrap");

            includeSubLocales = new JCheckBox(BundleUtil.i18n("TranslationWorkspace.Tabs.Settings.IncludeRegional"));
            // Toggling the checkbox rebuilds the combo's choices.
            includeSubLocales.addItemListener(evt -> refreshAllLocales());
            includeSubLocales.setFont(includeSubLocales.getFont().deriveFont(10f));

            localePanel.add(includeSubLocales, "growx,pushx,span 3, pad -2 7 0 0, wrap");

            add(localePanel, "push, grow, wrap");

            // Fills the combo before first display; the checkbox starts unchecked, so only
            // language-only locales are offered.
            refreshAllLocales();
        }

        /**
         * Copies and sorts the given collection before showing it, so the caller's collection is
         * never reordered.
         */
        public void updateAvailableLocales(Collection<Locale> settings) {
            List<Locale> sorted = new ArrayList<>(settings);
            sorted.sort(LocaleUtils.LOCALE_COMPARATOR);
            currentLocales.setListData(sorted.toArray(new Locale[0]));
        }

        /**
         * With the checkbox unchecked, only locales with a blank country and variant are kept:
         * "fr" stays, but "fr_CA" is dropped because its country is "CA". With it checked, every
         * JVM locale is offered, sorted with LOCALE_COMPARATOR.
         */
        protected void refreshAllLocales() {
            List<Locale> choices = new ArrayList<>();

            boolean andRegional = includeSubLocales.isSelected();

            for (Locale l : Locale.getAvailableLocales()) {
                if (andRegional || ((StringUtils.isBlank(l.getCountry()) && StringUtils.isBlank(l.getVariant())))) {
                    choices.add(l);
                }
            }

            choices.sort(LocaleUtils.LOCALE_COMPARATOR);
            allLocales.setModel(new DefaultComboBoxModel(choices.toArray(new Locale[0])));
        }
    }



    /**
     * Checkbox list of the manager's available locales. The checked entries are pushed to the
     * outer table as its displayed locales, and the toolbar adds or removes locales through the
     * manager.
     */
    protected class LanguagePanel extends JPanel {

        /**
         * del is kept in a field so the selection listener in initBindings can enable or disable
         * it.
         */
        Action add, del;

        LocaleCheckboxList selectedLanguages;

        DesignerLocalizationManager mgr;

        /**
         * Set while refreshLocales rebuilds the list, so the checkbox-selection events it causes
         * do not each push columns; one sync follows the rebuild instead.
         */
        boolean updatingLocales = false;

        boolean firstLoad = true;

        public LanguagePanel(DesignerLocalizationManager mgr) {
            super(new MigLayout("ins 0", "[grow][]", "[20px!][grow, fill]"));

            this.mgr = mgr;

            // Components must exist before the bindings attach listeners to them and
            // refreshLocales fills the list.
            initComponents();
            initBindings();
        }

        public List<Locale> getCheckedLocales() {
            return selectedLanguages.getCheckedLocales();
        }

        protected void initComponents() {
            add(new HeaderLabel("Languages"), "cell 0 0 2");

            selectedLanguages = new LocaleCheckboxList();
            add(new JScrollPane(selectedLanguages), "cell 0 1, grow, push");

            JToolBar tbar = new JToolBar(javax.swing.SwingConstants.VERTICAL);
            tbar.setFloatable(false);
            tbar.setRollover(true);

            Action add = new BaseAction("Designer.Panels.TranslationManager.AddLanguage",
                    VectorIcons.get("add")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Locale newLocale = SelectLocalePanel
                            .showAsOptionPane(LanguagePanel.this, "Designer.Panels.TranslationManager.AddLanguage.Name");

                    //null locale means cancelled.
                    if (newLocale != null) {
                        if (mgr != null) {
                            mgr.ensureLocaleExists(newLocale);
                        }
                    }
                }
            };

            del = new BaseAction("Designer.Panels.TranslationManager.RemoveLanguage",
                    VectorIcons.get("delete")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Joins the selected locales' display names in sorted order, so French and
                    // German give "French,German". The isEmpty check guarantees a trailing comma
                    // for setLength to drop.
                    List<Locale> sel = selectedLanguages.getSelectedLocales();
                    if (!sel.isEmpty()) {
                        StringBuilder disp = new StringBuilder();
                        sel.sort(LocaleUtils.LOCALE_COMPARATOR);
                        for (Locale l : sel) {
                            disp.append(l.getDisplayName()).append(",");
                        }
                        disp.setLength(disp.length() - 1);

                        if (Boolean.TRUE.equals(
                                ErrorUtil
                                        .showConfirm(
                                                BundleUtil.i18n("TranslationWorkspace.Tabs.Settings.ConfirmLocaleDelete.Message", disp.toString()),
                                                BundleUtil.i18n("TranslationWorkspace.Tabs.Settings.ConfirmLocaleDelete.Title")))) {

                            // A single confirmation removes every selected locale, one call per
                            // locale.
                            for (Locale l : sel) {
                                mgr.removeLocale(l);
                            }
                        }
                    }
                }
            };
            // Enabled at the start; after the first change in row selection, the listener in
            // initBindings ties it to whether a row is selected.
            del.setEnabled(true);

            tbar.add(CommonUI.createToolbarButton(add, "locale-add"));
            tbar.add(CommonUI.createToolbarButton(del, "locale-del"));
            add(tbar, "cell 1 1, ay top");
        }

        protected void initBindings() {
            // The manager may fire this from any thread, so the rebuild is moved onto the event
            // thread.
            mgr.addPropertyChangeListener("availableLocales",
                    new PropertyChangeListener() {
                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLocales();
                                }
                            });

                        }
                    });

            // Checking or unchecking a box updates the table columns, except while refreshLocales
            // is rebuilding the list.
            selectedLanguages.getCheckBoxListSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    if (!updatingLocales) {
                        syncSelectedLocales();
                    }
                }
            });

            // Row highlight, which is separate from the checkboxes, controls the delete button.
            selectedLanguages.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    del.setEnabled(selectedLanguages.getSelectedIndex() >= 0);
                }
            });

            // Initial fill, which also pushes the initial checked set to the table.
            refreshLocales();
        }

        /**
         * The finally block clears the guard even if the manager throws. Only after that does a
         * single explicit sync push the checked locales.
         */
        protected void refreshLocales() {
            updatingLocales = true;
            try {
                Collection<Locale> locales = mgr.getAvailableLocales();
                List<Locale> toSet = new ArrayList<>(locales);
                toSet.sort(LocaleUtils.LOCALE_COMPARATOR);

                selectedLanguages.setAvailableLocales(toSet);

            } finally {
                updatingLocales = false;
            }

            syncSelectedLocales();
        }

        protected void syncSelectedLocales() {
            // Does nothing while the outer table field is still null.
            if (transTable != null) {
                transTable.setDisplayedLocales(selectedLanguages.getCheckedLocales());
            }
        }
    }

    /**
     * Dialog body with one checkbox per comparison flag: capitalization maps to caseInsensitive,
     * and the others to whitespace, tags and punctuation. init copies a settings object into the
     * boxes, and getValue builds a new one, so the Settings action can compare it with the
     * untouched original.
     */
    protected static class TranslationSettingsPanel extends JPanel {

        JCheckBox ignorePunct;
        JCheckBox ignoreWS;
        JCheckBox ignoreTags;
        JCheckBox ignoreCaps;

        public TranslationSettingsPanel() {
            super(new MigLayout("ins 0, wrap 1"));
            initComponents();
        }

        protected void initComponents() {
            ignoreCaps = new JCheckBox(BundleUtil.i18n("Designer.Panels.TranslationManager.Settings.IgnoreCapitalization"));
            ignoreWS = new JCheckBox(BundleUtil.i18n("Designer.Panels.TranslationManager.Settings.IgnoreWhitespace"));
            ignoreTags = new JCheckBox(BundleUtil.i18n("Designer.Panels.TranslationManager.Settings.IgnoreMarkup"));
            ignorePunct = new JCheckBox(BundleUtil.i18n("Designer.Panels.TranslationManager.Settings.IgnorePunctuation"));

            add(ignoreCaps);
            add(ignoreWS);
            add(ignoreTags);
            add(ignorePunct);
        }

        public void init(TranslationSettings settings) {
            ignoreCaps.setSelected(settings.getCaseInsensitive());
            ignoreWS.setSelected(settings.getIgnoreWhitespace());
            ignoreTags.setSelected(settings.getIgnoreTags());
            ignorePunct.setSelected(settings.getIgnorePunctuation());
        }

        public TranslationSettings getValue() {
            TranslationSettings ret = new TranslationSettings();

            ret.setCaseInsensitive(ignoreCaps.isSelected());
            ret.setIgnoreWhitespace(ignoreWS.isSelected());
            ret.setIgnoreTags(ignoreTags.isSelected());
            ret.setIgnorePunctuation(ignorePunct.isSelected());

            return ret;
        }
    }
}
