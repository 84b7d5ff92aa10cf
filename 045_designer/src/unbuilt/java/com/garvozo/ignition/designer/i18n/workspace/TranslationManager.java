/*
 * Builds a dockable translation window: a split pane with a language checklist on the left and a
 * hierarchical term table on the right, both fed from the designer's localization manager.
 * Construction only sets titles and an empty split pane. The child panels, a settings toolbar
 * button and the manager listeners are created in lazyInit, which needs setDesignerContext to have
 * been called first. Checking languages in the left panel pushes the checked locales into the
 * table as its displayed columns. Changes to the manager's locales or translations are relayed
 * back into both panels. Nested panels edit the manager's locale list and its text-comparison
 * settings.
 */
package com.garvozo.ignition.designer.i18n.workspace;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LazyInitPopupWindowContents;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.LocaleComparator;
import com.garvozo.ignition.common.i18n.translation.TranslationSettings;
import com.garvozo.ignition.designer.DockableFramePopupWindowParent;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.HeaderLabelBorder;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.plaf.ComboListCellRenderer;
import com.jidesoft.docking.DockingManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * context is set from outside and main exists from construction, while transTable and languages
 * stay null until lazyInit runs.
 */
public class TranslationManager extends DockableFramePopupWindowParent implements LazyInitPopupWindowContents {
    
    DesignerContext             context;
    JSplitPane                  main;
    HierarchialTranslationTable transTable;
    LanguagePanel               languages;
    
    /**
     * Only titles, a 600x350 minimum size and an empty split pane are set up here; passing itself
     * to setContents leaves the real content to lazyInit.
     */
    public TranslationManager(DockingManager mgr) {
        super("TranslationManager", VectorIcons.get("translations"), mgr);
        getContext().setInitMode(0);
        setVisible(false);
        setTitle(BundleUtil.i18n("Designer.Panels.TranslationManager.Title"));
        setSideTitle(BundleUtil.i18n("Designer.Panels.TranslationManager.Title"));
        setTabTitle(BundleUtil.i18n("Designer.Panels.TranslationManager.Title"));
        setMinimumSize(new Dimension(600, 350));
        main = new JSplitPane();
        setContents(this);
    }
    
    /**
     * Must be called before lazyInit, because initComponents and every action built there read the
     * manager through this context.
     */
    public void setDesignerContext(DesignerContext context) {
        this.context = context;
    }
    
    @Override
    public void lazyInit() {
        initComponents();
    }
    
    /**
     * The table is created before the language panel so that the panel's first refreshLocales, run
     * from its constructor, finds transTable set and can push the checked locales into it.
     */
    protected void initComponents() {
        transTable = new HierarchialTranslationTable();
        languages = new LanguagePanel(context.getLocalizationManager());
        languages.setMinimumSize(new Dimension(120, 100));
        main.setLeftComponent(languages);
        main.setRightComponent(transTable);
        transTable.getToolbar()
                  .add(CommonUI.createToolbarButton(new AbstractAction("Settings", VectorIcons.get("settings")) {
                      @Override
                      public void actionPerformed(ActionEvent e) {
                          // A fresh panel is built for each click, so a cancelled edit leaves
                          // nothing behind for the next one.
                          TranslationSettingsPanel pnl = new TranslationSettingsPanel();
                          TranslationSettings orig = context.getLocalizationManager().getTranslationSettings();
                          // Nothing opens when the manager has no settings object to edit.
                          if (orig == null) return;
                          pnl.init(orig);
                          // Message type -1 is JOptionPane.PLAIN_MESSAGE, so the dialog shows no
                          // icon; with null options it offers the standard OK and Cancel buttons.
                          Object res = JOptionPane.showOptionDialog(
                                  TranslationManager.this,
                                  pnl,
                                  BundleUtil.i18n("Designer.Panels.TranslationManager.Settings.Title"),
                                  JOptionPane.OK_CANCEL_OPTION,
                                  -1,
                                  null,
                                  null,
                                  null);
                          if (res != null) {
                              int opt = TypeUtilities.toInteger(res);
                              // Cancel, or closing the window, returns a code other than
                              // OK_OPTION, so nothing is saved.
                              if (opt == JOptionPane.OK_OPTION) {
                                  TranslationSettings newSettings = pnl.getValue();
                                  // getValue returns a new settings object, so the save is skipped
                                  // only when equals reports that it matches the current settings.
                                  if (!orig.equals(newSettings)) {
                                      context.getLocalizationManager().saveTranslationSettings(newSettings);
                                  }
                              }
                          }
                      }
                  }, "tran-manager-settingsbutton"));
        // Shows the manager's data at once; refreshTable then repeats this on the event thread
        // together with the checked locales.
        transTable.setCurrentPackage(context.getLocalizationManager());
        refreshTable();
        // When the manager's locale set changes, the table is handed the manager again; the
        // language panel keeps its own listener for the checklist.
        context.getLocalizationManager().addPropertyChangeListener("availableLocales", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                transTable.setCurrentPackage(context.getLocalizationManager());
            }
        });
        // Translation edits only change cell values, so the table is just told its data changed.
        context.getLocalizationManager().addPropertyChangeListener("translations", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Queued with invokeLater so the table update runs on the event thread whichever
                // thread fired the property change.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        transTable.fireDataChanged();
                    }
                });
            }
        });
    }
    
    /**
     * Returns the split pane created in the constructor; before lazyInit it has no children.
     */
    public JComponent getMainComponent() {
        return main;
    }
    
    @Override
    public void notifyClosed() {
    }
    
    /**
     * Each opening re-applies the checked locales and the manager to the table; this relies on
     * lazyInit having already built both panels.
     */
    @Override
    protected void notifyOpened() {
        super.notifyOpened();
        refreshTable();
    }
    
    /**
     * The queued task reads transTable and languages, so it is only usable after lazyInit;
     * displayed locales are set first, then the package.
     */
    protected void refreshTable() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                transTable.setDisplayedLocales(languages.getCheckedLocales());
                transTable.setCurrentPackage(context.getLocalizationManager());
            }
        });
    }
    
    /**
     * Example: with 3 rows selected the prompt reads 'delete the 3 selected term(s)'. On Yes, each
     * selected term's key is removed from the manager one at a time and the table is refreshed
     * once at the end. With no selection nothing is asked.
     */
    protected void deleteSelected() {
        int terms = transTable.getSelectedRowCount();
        if (terms > 0) {
            if (JOptionPane.showConfirmDialog(
                    this,
                    String.format("Are you sure you want to delete the %d selected term(s)? This will also delete " +
                                          "all translations.", terms), "Confirm Delete", JOptionPane.YES_NO_OPTION) ==
                    JOptionPane.YES_OPTION) {
                List<String> vals = transTable.getSelectedTerms();
                for (String term : vals) {
                    context.getLocalizationManager().removeKey(term);
                }
                refreshTable();
            }
        }
    }
    
    /**
     * Hands the popup framework the same split pane as getMainComponent.
     */
    @Override
    public Component getComponent() {
        return getMainComponent();
    }
    
    /**
     * Edits the manager's locale list directly: a list of current locales, a combo of JVM locales
     * to add, and a checkbox that widens the combo to regional variants.
     */
    protected class LocaleSettingsPanel extends JPanel {
        JList    currentLocales;
        JCheckBox includeSubLocales;
        JComboBox allLocales;
        
        public LocaleSettingsPanel() {
            super(new MigLayout());
            // One renderer serves both the list and the combo; a null value, such as an empty
            // combo selection, is shown as Unknown instead of failing on getDisplayName.
            ListCellRenderer renderer = new ComboListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index,
                                                              boolean isSelected, boolean cellHasFocus) {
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
            // Adds the combo's chosen locale to the manager; it does nothing when the combo has no
            // selection.
            Action addSelected = new BaseAction("words.add", VectorIcons.get("add")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Object itm = allLocales.getSelectedItem();
                    if (itm != null) {
                        context.getLocalizationManager().ensureLocaleExists((Locale) itm);
                    }
                }
            };
            // Final because the list selection listener below toggles its enabled state.
            final Action delSelected = new BaseAction("words.delete", VectorIcons.get("delete")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Locale cur = (Locale) currentLocales.getSelectedValue();
                    // A null or non-TRUE confirm result counts as No, so the locale is kept unless
                    // the user explicitly agrees.
                    if (cur != null &&
                            Boolean.TRUE.equals(ErrorUtil.showConfirm(BundleUtil.i18n(
                                    "TranslationWorkspace.Tabs.Settings.ConfirmLocaleDelete.Message",
                                    cur.getDisplayName()), BundleUtil.i18n(
                                    "TranslationWorkspace.Tabs.Settings.ConfirmLocaleDelete.Title")))) {
                        context.getLocalizationManager().removeLocale(cur);
                    }
                }
            };
            // Starts disabled until a locale is selected in the list.
            delSelected.setEnabled(false);
            currentLocales.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent evt) {
                    // Enabled only for a selected locale that is not the manager's base locale, so
                    // the base locale cannot be removed from this panel.
                    delSelected.setEnabled(currentLocales.getSelectedIndex() >= 0 &&
                                                   !context.getLocalizationManager().getBaseLocale().equals(
                                                           currentLocales.getSelectedValue()));
                }
            });
            JPanel localePanel = new JPanel(new MigLayout());
            localePanel.setBorder(new HeaderLabelBorder(BundleUtil.i18n(
                    "TranslationWorkspace.Tabs.Settings.AvailableLocales")));
            localePanel.add(new JScrollPane(currentLocales), "push,grow,wrap, span 3");
            localePanel.add(allLocales, "pushx,growx");
            localePanel.add(CommonUI.createAccessoryButton(addSelected));
            localePanel.add(CommonUI.createAccessoryButton(delSelected), "wrap");
            includeSubLocales = new JCheckBox(BundleUtil.i18n(
                    "TranslationWorkspace.Tabs.Settings.IncludeRegional"));
            // Toggling the checkbox rebuilds the combo's choices; the new model also moves the
            // combo's selection back to its first entry.
            includeSubLocales.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent evt) {
                    refreshAllLocales();
                }
            });
            includeSubLocales.setFont(includeSubLocales.getFont().deriveFont(10f));
            localePanel.add(includeSubLocales, "growx,pushx,span 3, pad -2 7 0 0, wrap");
            add(localePanel, "push, grow, wrap");
            // Runs only after includeSubLocales exists, since refreshAllLocales reads its state.
            refreshAllLocales();
        }
        
        /**
         * Copies the caller's collection before sorting, so the argument itself is left unchanged;
         * the sorted locales then replace the list's contents.
         */
        public void updateAvailableLocales(Collection<Locale> settings) {
            List<Locale> sorted = new ArrayList<Locale>(settings);
            Collections.sort(sorted, new LocaleComparator());
            currentLocales.setListData(sorted.toArray(new Locale[sorted.size()]));
        }
        
        /**
         * Without the checkbox only language-only locales pass: fr is kept, while fr_CA, which has
         * a country, is dropped. With the checkbox every JVM locale is offered. Both cases are
         * sorted with LocaleComparator.
         */
        protected void refreshAllLocales() {
            List<Locale> choices = new ArrayList<Locale>();
            boolean andRegional = includeSubLocales.isSelected();
            for (Locale l : Locale.getAvailableLocales()) {
                if (andRegional || (StringUtils.isBlank(l.getCountry()) && StringUtils.isBlank(l.getVariant()))) {
                    choices.add(l);
                }
            }
            Collections.sort(choices, new LocaleComparator());
            allLocales.setModel(new DefaultComboBoxModel(choices.toArray(new Locale[choices.size()])));
        }
    }
    
    /**
     * Left-hand checklist of the manager's locales. Checked entries become the table's displayed
     * locales, and its toolbar adds locales to or removes them from the manager.
     */
    protected class LanguagePanel extends JPanel {
        Action                add;
        Action                del;
        LocaleCheckboxList    selectedLanguages;
        DesignerLocalizationManager mgr;
        /**
         * True while the checklist is being repopulated, so the checkbox selection events this
         * causes do not push partial locale lists to the table.
         */
        boolean               updatingLocales   = false;
        boolean firstLoad       = true;
        
        public LanguagePanel(DesignerLocalizationManager mgr) {
            // Two columns, with the checklist growing and the toolbar at its natural width; row 0
            // holds the fixed 20px header and row 1 fills the rest.
            super(new MigLayout("ins 0", "[grow][]", "[20px!][grow, fill]"));
            this.mgr = mgr;
            initComponents();
            // Components must exist before bindings, because initBindings attaches listeners to
            // selectedLanguages and ends with a refreshLocales.
            initBindings();
        }
        
        public List<Locale> getCheckedLocales() {
            return selectedLanguages.getCheckedLocales();
        }
        
        protected void initComponents() {
            add(new HeaderLabel("Languages"), "cell 0 0 2");
            selectedLanguages = new LocaleCheckboxList();
            add(new JScrollPane(selectedLanguages), "cell 0 1, grow, push");
            JToolBar tbar = new JToolBar(SwingConstants.VERTICAL);
            tbar.setFloatable(false);
            tbar.setRollover(true);
            // Opens a locale picker; a null result, as on cancel, or a missing manager adds
            // nothing.
            Action add = new BaseAction("Designer.Panels.TranslationManager.AddLanguage",
                                        VectorIcons.get("add")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Locale newLocale = SelectLocalePanel.showAsOptionPane(LanguagePanel.this,
                                                                                "Designer.Panels.TranslationManager.AddLanguage.Name");
                    if (newLocale != null && mgr != null) {
                        mgr.ensureLocaleExists(newLocale);
                    }
                }
            };
            // Removes the selected locales after a single confirmation that lists them by display
            // name.
            del = new BaseAction("Designer.Panels.TranslationManager.RemoveLanguage",
                                 VectorIcons.get("delete")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    List<Locale> sel = selectedLanguages.getSelectedLocales();
                    if (!sel.isEmpty()) {
                        StringBuilder disp = new StringBuilder();
                        Collections.sort(sel, new LocaleComparator());
                        for (Locale l : sel) {
                            disp.append(l.getDisplayName()).append(",");
                        }
                        // Drops the trailing comma, which is safe because sel is non-empty here;
                        // for example 'French,German,' becomes 'French,German'.
                        disp.setLength(disp.length() - 1);
                        // Only an explicit TRUE from the confirm dialog deletes; the locales are
                        // then removed from the manager one by one.
                        if (Boolean.TRUE.equals(ErrorUtil.showConfirm(BundleUtil.i18n("TranslationWorkspace.Tabs.Settings.ConfirmLocaleDelete.Message", disp.toString()), BundleUtil.i18n("TranslationWorkspace.Tabs.Settings.ConfirmLocaleDelete.Title")))) {
                            for (Locale l : sel) {
                                mgr.removeLocale(l);
                            }
                        }
                    }
                }
            };
            // Starts enabled; the list selection listener in initBindings later ties it to whether
            // a row is selected.
            del.setEnabled(true);
            tbar.add(CommonUI.createToolbarButton(add, "locale-add"));
            tbar.add(CommonUI.createToolbarButton(del, "locale-del"));
            add(tbar, "cell 1 1, ay top");
        }
        
        protected void initBindings() {
            // Manager locale changes rebuild the checklist, queued onto the event thread.
            mgr.addPropertyChangeListener("availableLocales", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            refreshLocales();
                        }
                    });
                }
            });
            // Checking or unchecking a locale pushes the checked set to the table, except while
            // refreshLocales is repopulating the list.
            selectedLanguages.getCheckBoxListSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (!updatingLocales) {
                        syncSelectedLocales();
                    }
                }
            });
            // Keeps the remove button in step with whether any row is selected.
            selectedLanguages.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    del.setEnabled(selectedLanguages.getSelectedIndex() >= 0);
                }
            });
            // Initial population, which also pushes the first checked set to the table.
            refreshLocales();
        }
        
        protected void refreshLocales() {
            // The flag is cleared in finally so an exception while setting locales cannot leave
            // checkbox events ignored for good. A single sync then runs once the list has settled.
            updatingLocales = true;
            try {
                Collection<Locale> locales = mgr.getAvailableLocales();
                List<Locale> toSet = new ArrayList<Locale>();
                toSet.addAll(locales);
                Collections.sort(toSet, new LocaleComparator());
                selectedLanguages.setAvailableLocales(toSet);
            } finally {
                updatingLocales = false;
            }
            syncSelectedLocales();
        }
        
        /**
         * The null check lets this run even when the outer table has not been created.
         */
        protected void syncSelectedLocales() {
            if (transTable != null) {
                transTable.setDisplayedLocales(selectedLanguages.getCheckedLocales());
            }
        }
    }
    
    /**
     * Dialog body for the four text-comparison flags edited through the Settings toolbar button.
     */
    protected class TranslationSettingsPanel extends JPanel {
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
        
        /**
         * Copies each flag into its checkbox; settings must not be null, which the Settings action
         * checks before calling.
         */
        public void init(TranslationSettings settings) {
            ignoreCaps.setSelected(settings.getCaseInsensitive());
            ignoreWS.setSelected(settings.getIgnoreWhitespace());
            ignoreTags.setSelected(settings.getIgnoreTags());
            ignorePunct.setSelected(settings.getIgnorePunctuation());
        }
        
        /**
         * Builds a new settings object from the checkbox states instead of changing the one passed
         * to init, so the caller can compare old and new with equals.
         */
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
