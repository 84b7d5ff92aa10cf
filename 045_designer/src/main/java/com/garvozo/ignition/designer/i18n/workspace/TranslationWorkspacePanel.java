/*
 * Builds the designer's localization workspace as a vertical split: regional settings on top, and
 * below them a term table with an add/delete toolbar next to tabs for filtering, lookup settings
 * and import/export. The constructor runs initComponents, then initEvents, then refresh, so the
 * listeners and refresh calls use child panels that already exist. Adding a term goes through a
 * slide-over popup over the table, and deleting goes through a confirm dialog. Both change the
 * context's localization manager and then call refreshTable. FilterSettingsTab turns its controls
 * into a PackageFilter. FilteredTranslationPackage applies such a filter by computing once the
 * list of keys it exposes, taking locales from the filter, and passing every other call to the
 * wrapped package.
 */
package com.garvozo.ignition.designer.i18n.workspace;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.SlideOverPane;
import com.garvozo.ignition.client.util.gui.SlideOverPopupPanel;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.translation.KeyHashRule;
import com.garvozo.ignition.common.i18n.translation.MutableTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.Translation;
import com.garvozo.ignition.common.i18n.translation.TranslationMap;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.util.SimplePatternSearcher;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.HeaderLabelBorder;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * The child panels are package-visible fields so that the inner classes and anonymous listeners
 * can reach them. The inner tabs reach the localization manager through context.
 */
public class TranslationWorkspacePanel extends JPanel {

    public static final String DOCKING_KEY = "Localization Workspace";

    private DesignerContext context;

    RegionalSettingsPanel regional;

    HierarchialTranslationTable transTable;
    FilterSettingsTab filter;
    TermToolbar toolbar;

    /**
     * Shared by TermToolbar's add action, which swaps in a new AddTermPanel and shows the popup,
     * and by AddTermPanel's OK and Cancel buttons, which hide it.
     */
    SlideOverPopupPanel termTablePopup;

    /**
     * The order matters: initEvents and refresh both use regional, filter and transTable, which
     * only initComponents creates.
     */
    public TranslationWorkspacePanel(DesignerContext context) {
        this.context = context;

        initComponents();
        initEvents();
        refresh();
    }

    protected void initComponents() {
        setLayout(new BorderLayout());

        JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

        JLabel topTitle = new JLabel(BundleUtil.i18n("TranslationPanel.regional"));
        topTitle.setFont(topTitle.getFont().deriveFont(28.0f));
        JPanel top = new JPanel(new BorderLayout());
        top.add(topTitle, BorderLayout.NORTH);
        regional = new RegionalSettingsPanel(context);
        top.add(regional, BorderLayout.CENTER);

        // On a VERTICAL_SPLIT pane the left component is shown on top and the right component
        // below it.
        splitter.setLeftComponent(top);

        JPanel bottom = new JPanel(new MigLayout(""));
        JLabel bottomTitle = new LocalizedLabel("TranslationWorkspace.TranslationMemory.Title");
        bottomTitle.setFont(bottomTitle.getFont().deriveFont(28.0f));

        bottom.add(bottomTitle, "growx, pushx, wrap");

        JPanel tablePanel = new JPanel(new BorderLayout());
        transTable = new HierarchialTranslationTable();
        toolbar = new TermToolbar(SwingConstants.HORIZONTAL);


        // The popup starts with its own AddTermPanel, but the toolbar's add action puts in a fresh
        // one before each showing, so text typed earlier is not kept.
        termTablePopup = new SlideOverPopupPanel(new AddTermPanel());
        SlideOverPane tableSlideOver = new SlideOverPane(transTable, termTablePopup, 3);

        tablePanel.add(tableSlideOver, BorderLayout.CENTER);
        tablePanel.add(toolbar, BorderLayout.SOUTH);

        JTabbedPane tabs = new JTabbedPane();
        filter = new FilterSettingsTab();
        tabs.addTab(BundleUtil.i18n("TranslationWorkspace.TranslationMemory.Tabs.Filter.Title"),
                IconUtil.getIcon("funnel"), filter);
        tabs.addTab(BundleUtil.i18n("TranslationWorkspace.TranslationMemory.Tabs.Settings.Title"),
                VectorIcons.get("settings"), new TranslationSettingsTab());
        tabs.addTab(BundleUtil.i18n("TranslationWorkspace.TranslationMemory.Tabs.ImportExport.Title"),
                VectorIcons.get("import"), new ImportExportTab());

        JSplitPane transSplit = new JSplitPane();
        transSplit.setLeftComponent(tablePanel);
        transSplit.setRightComponent(tabs);

        bottom.add(transSplit, "grow, push, wrap");


        splitter.setRightComponent(bottom);
        add(splitter, BorderLayout.CENTER);

        // Keeps the delete action in step with the table selection. toolbar was created above, so
        // it is non-null here, and TermToolbar starts with delete disabled until rows are
        // selected.
        transTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                toolbar.setDeleteEnabled(transTable.getSelectedRowCount() > 0);
            }
        });

    }

    protected void initEvents() {
        // Only changes to the "availableLocales" property reach this listener. The language list
        // is reloaded before refreshFilter runs, so the filter sees the new locales.
        context.getLocalizationManager().addPropertyChangeListener("availableLocales", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                filter.refresh();
                refreshFilter();
            }
        });
    }

    /**
     * Public entry point that reloads the regional settings, repopulates the language list from
     * the localization manager, and then applies the filter.
     */
    public void refresh() {
        regional.refresh();
        filter.refresh();
        refreshFilter();
    }

    /**
     * Saves the regional settings first and then the term table, each through its own save method.
     */
    public void save() {
        regional.save();
        transTable.save();
    }

    protected void refreshFilter() {
    }

    protected void refreshTable() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Returns at once when no rows are selected, so the dialog never asks to delete zero terms.
     */
    protected void deleteSelected() {
        int terms = transTable.getSelectedRowCount();
        if(terms <= 0) {
            return;
        }

        // The localized confirm text is used as a format string, with the selected row count as
        // its only argument. Choosing No or closing the dialog leaves everything unchanged.
        if(JOptionPane.showConfirmDialog(TranslationWorkspacePanel.this, String.format(BundleUtil.i18n("TranslationPanel.confirmDelete"), terms),
                BundleUtil.i18n("TranslationPanel.confirmDelete.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {


            // Terms are removed through the localization manager one key at a time, not through
            // the table. The table catches up only through refreshTable afterwards.
            List<String> vals = transTable.getSelectedTerms();
            for(String term : vals) {
                context.getLocalizationManager().removeKey(term);
            }
            refreshTable();
        }
    }


    protected class ImportExportTab extends JPanel {
        public ImportExportTab() {
        }
    }

    /**
     * Collects the filter inputs: selected languages, required translation state, a text pattern,
     * and whether that pattern applies to terms or to translations. Inside this class the name
     * filter means the text field, which hides the outer panel's filter field.
     */
    protected class FilterSettingsTab extends JPanel {
        JList languages;
        JComboBox transState;
        JTextField filter;

        JRadioButton filterTerms;
        JRadioButton filterTrans;

        public FilterSettingsTab() {
            setLayout(new MigLayout(""));

            languages = new JList();
            // Casts each value to Locale and shows its display name. This holds because refresh
            // only ever fills the list with a Locale array.
            languages.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    return super.getListCellRendererComponent(list, ((Locale)value).getDisplayName(), index, isSelected, cellHasFocus);
                }
            });

            add(HeaderLabel.forKey("TranslationPanel.Language"), "wrap");
            JScrollPane pane = new JScrollPane(languages);
            pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            add(pane, "pad 0 5 0 0, pushx, growx, wrap");

            // The combo is filled from every TranslationState constant and is not editable, so
            // getSelectedItem always returns one of them. That is why getFilter can cast it.
            transState = new JComboBox(TranslationState.values());
            transState.setEditable(false);

            add(HeaderLabel.forKey("TranslationPanel.TranslationState"), "wrap");
            add(transState, "pad 0 5 0 0, growx, pushx, wrap");

            filter = new JTextField();
            add(new HeaderLabel(BundleUtil.i18n("words.filter")), "wrap");
            add(filter, "pad 0 5 0 0, growx, pushx, wrap");

            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

            filterTerms = new JRadioButton(BundleUtil.i18n("TranslationPanel.terms"));
            filterTrans = new JRadioButton(BundleUtil.i18n("TranslationPanel.translations"));
            // The group makes the two radio buttons exclusive. Terms is selected by default, so a
            // new filter matches the pattern against keys unless the user picks translations.
            ButtonGroup bg = new ButtonGroup();
            bg.add(filterTerms);
            bg.add(filterTrans);

            filterTerms.setSelected(true);
            buttonPanel.add(filterTerms);
            buttonPanel.add(filterTrans);

            add(buttonPanel, "pad 0 5 0 0, growx,pushx, wrap");

            JButton apply = new JButton(new AbstractAction(BundleUtil.i18n("TranslationPanel.Apply"), IconUtil.getIcon("check2")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    refreshFilter();
                }
            });

            add(apply, "pushx, growx, wrap");
        }

        /**
         * setListData installs a new list model, which drops any language selection. After a
         * locale change the filter therefore starts again with no languages chosen.
         */
        public void refresh() {
            Collection<Locale> locales = context.getLocalizationManager().getAvailableLocales();
            languages.setListData(locales.toArray(new Locale[0]));
        }

        public List<Locale> getSelectedLocales() {
            // Copies the selected values in list order, casting each to Locale. With nothing
            // selected the result is an empty list, which later means all locales.
            Object[] values = languages.getSelectedValues();

            List<Locale> locales = new ArrayList<Locale>(values.length);
            for(Object o : values) {
                locales.add((Locale)o);
            }

            return locales;
        }

        /**
         * Builds a new PackageFilter from the current controls on every call. Later edits to the
         * controls do not change a filter that was already returned.
         */
        public PackageFilter getFilter() {
            PackageFilter ret = new PackageFilter();

            // Blank or whitespace-only text leaves strFilter null, which means no text filtering
            // at all. For example, "  " filters nothing, while "save" builds a pattern searcher.
            if(!StringUtils.isBlank(filter.getText()))
                ret.strFilter = new SimplePatternSearcher(filter.getText());

            if(filterTrans.isSelected()) {
                ret.strPatternOnTrans = true;
            }

            List<Locale> l = getSelectedLocales();
            if(l != null && !l.isEmpty())
                ret.locales.addAll(l);

            ret.allowedState = (TranslationState)transState.getSelectedItem();
            return ret;
        }

    }

    /**
     * A single-tab pane with a text area for the new term and OK/Cancel buttons. It is shown
     * inside termTablePopup.
     */
    protected class AddTermPanel extends JideTabbedPane {
        private JTextArea term;

        public AddTermPanel() {
            setOpaque(false);
            setBoldActiveTab(true);
            setTabInsets(new Insets(1,4,1,8));

            JPanel panel = new JPanel(new BorderLayout());
            term = new JTextArea(5,20);
            term.setBorder(new EmptyBorder(2,2,2,2));
            panel.add(term, BorderLayout.CENTER);

            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(new JButton(new BaseAction("Actions.OK") {
                public void actionPerformed(ActionEvent e) {
                    // Blank text adds nothing and just closes the popup. A term the manager
                    // already defines shows a warning and returns early, so the popup stays open
                    // for editing.
                    String newTerm = term.getText();
                    if(!StringUtils.isBlank(newTerm)) {
                        if(context.getLocalizationManager().isDefined(newTerm)) {
                            ErrorUtil.showWarning(BundleUtil.i18n("Translation.TermAlreadyDefined"));
                            return;
                        }
                        // Adds the term first, then refreshes the table. The popup is hidden only
                        // after this path or the blank-text path.
                        context.getLocalizationManager().addTerm(newTerm);
                        refreshTable();
                    }
                    termTablePopup.hidePopup();
                }
            }));

            buttons.add(new JButton(new BaseAction("Actions.Cancel") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    termTablePopup.hidePopup();
                }
            }));

            panel.add(buttons, BorderLayout.SOUTH);

            addTab(BundleUtil.i18n("TranslationPanel.AddTerm.Name"), panel);
        }
    }


    protected static class QuickTabbedPane extends JideTabbedPane {

    }

    /**
     * Lays out three lookup checkboxes and a warning label inside a panel with a header-label
     * border. The checkboxes are local to initComponents.
     */
    protected class TranslationSettingsTab extends JPanel {
        public TranslationSettingsTab() {
            super(new MigLayout());
            initComponents();
        }

        protected void initComponents() {
            JPanel settings = new JPanel(new MigLayout("wrap 1"));

            JCheckBox ignoreCase = new JCheckBox(BundleUtil.i18n("TranslationPanel.case.sensitive"));
            JCheckBox ignoreWS = new JCheckBox(BundleUtil.i18n("TranslationPanel.whitespace"));
            JCheckBox ignorePunctuation = new JCheckBox(BundleUtil.i18n("TranslationPanel.punctuation"));

            settings.setBorder(new HeaderLabelBorder(BundleUtil.i18n("TranslationPanel.lookup")));
            settings.add(ignoreCase);
            settings.add(ignoreWS);
            settings.add(ignorePunctuation);

            JLabel warning = new JLabel(BundleUtil.i18n("TranslationPanel.warning"));

            settings.add(warning);

            add(settings, "growx, pushx, wrap");
        }
    }

    /**
     * Holds the add and delete actions as buttons. When the orientation is VERTICAL, the "wrap"
     * constraint puts delete below add; any other value places them side by side.
     */
    protected class TermToolbar extends JPanel {

        /**
         * This field shares its name with Container.add, but fields and methods are separate in
         * Java. So add(CommonUI.createAccessoryButton(add), ...) passes the action to the layout
         * method.
         */
        private Action add;
        private Action del;

        public TermToolbar(int orientation) {
            super(new MigLayout(""));

            add = new BaseAction("words.add", VectorIcons.get("add")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A new AddTermPanel each time gives the popup an empty text area on every
                    // showing.
                    termTablePopup.setContents(new AddTermPanel());
                    termTablePopup.showPopup();
                }
            };

            del = new BaseAction("words.delete", IconUtil.getIcon("delete")) {
                public void actionPerformed(ActionEvent e) {
                    deleteSelected();
                }
            };

            add(CommonUI.createAccessoryButton(add), orientation == SwingConstants.VERTICAL ? "wrap" : "");
            add(CommonUI.createAccessoryButton(del));

            // Delete starts disabled. Only the table's selection listener enables it, through
            // setDeleteEnabled.
            del.setEnabled(false);
        }

        public void setDeleteEnabled(boolean value){
            del.setEnabled(value);
        }

    }

    /**
     * The criteria produced by FilterSettingsTab.getFilter. The defaults mean no pattern, pattern
     * on terms, no locales (meaning all), and state Any. With these defaults buildKeyList returns
     * null and every key stays visible.
     */
    protected class PackageFilter {
        SimplePatternSearcher strFilter = null;
        boolean strPatternOnTrans = false;

        /**
         * A HashSet does not keep the order of the selected locales, and duplicate locales
         * collapse into one entry.
         */
        Set<Locale> locales = new HashSet<Locale>();
        TranslationState allowedState = TranslationState.Any;

        public Set<Locale> getLocales() {
            return locales;
        }

        public TranslationState getAllowedState() {
            return allowedState;
        }

        public SimplePatternSearcher getStrFilter() {
            return strFilter;
        }

        public boolean filterOnTranslations() {
            return strPatternOnTrans;
        }
    }

    //restricts the keys of a package to those matching a PackageFilter; everything else is delegated
    protected static class FilteredTranslationPackage implements MutableTranslationPackage {
        MutableTranslationPackage delegate;
        PackageFilter filter;

        /**
         * A null value means unfiltered, and getAvailableKeys then reads the delegate. The list is
         * computed once in the constructor, so keys added or removed later through this wrapper
         * stay out of it until a new wrapper is made with create.
         */
        List<String> availableKeys = null;

        /**
         * Private, so instances come only from the create factory.
         */
        private FilteredTranslationPackage(MutableTranslationPackage delegate, PackageFilter filter) {
            this.delegate = delegate;
            this.filter = filter;

            availableKeys = buildKeyList();
        }

        /**
         * Returns null when the state is Any and there is no pattern, even if locales are
         * selected. A locale choice alone therefore never hides keys.
         */
        protected List<String> buildKeyList() {
            if(filter.getAllowedState() == TranslationState.Any && filter.getStrFilter() == null)
                return null;

            List<String> ret = new LinkedList<String>();

            //no selected locales means all locales
            Collection<Locale> localesToUse = filter.getLocales().isEmpty() ? delegate.getAvailableLocales() : filter.getLocales();

            // True only when a pattern exists and the user chose to match it against translations.
            boolean doTranFilter = filter.getStrFilter() != null && filter.filterOnTranslations();

            //look through all keys in the delegate to find matches
            l1:
            for(String key : delegate.getAvailableKeys()) {
                //filter on terms
                if(filter.filterOnTranslations() == false) {
                    // With the pattern on terms, the key itself must match. With no pattern, every
                    // key passes this step.
                    SimplePatternSearcher patt = filter.getStrFilter();
                    if(patt != null && patt.matches(key) == false) {
                        continue;
                    }
                }

                //now check locales
                for(Locale l : localesToUse) {
                    //skip base
                    if(delegate.getBaseLocale().equals(l))
                        continue;

                    //filter on state. Defined keys are skipped for untranslated, undefined keys for translated
                    if(delegate.isDefined(key, l)) {
                        // Because this uses continue l1, the checks across locales are joined with
                        // AND. For Untranslated with fr and de chosen, a key defined in fr but not
                        // in de is dropped, since the key must be undefined in every checked
                        // non-base locale.
                        if(filter.getAllowedState() == TranslationState.Untranslated)
                            continue l1;
                        else {
                            //filter on translation value
                            if(doTranFilter) {
                                // When translations are filtered, every defined, checked locale
                                // must hold a non-blank translation that matches. One blank or
                                // non-matching locale drops the key.
                                String trans = delegate.getStrict(l, key);
                                if(StringUtils.isBlank(trans) || !filter.getStrFilter().matches(trans))
                                    continue l1;
                            }
                        }
                    } else { //not defined
                        // For Translated the key must be defined in every checked non-base locale.
                        // If the only locale in the list is the base locale, no checks run and the
                        // key stays.
                        if(filter.getAllowedState() == TranslationState.Translated)
                            continue l1;
                        else {
                            //filter on translations, but there are no translations
                            if(filter.filterOnTranslations() && filter.getStrFilter() != null)
                                continue l1;
                        }
                    }
                }

                // Reached only when the term check and all locale checks passed. Keys keep the
                // delegate's iteration order.
                ret.add(key);
            }

            return ret;
        }




        /**
         * Static factory that wraps a package with a filter. The key list is built during this
         * call.
         */
        public static FilteredTranslationPackage create(MutableTranslationPackage model, PackageFilter filter) {
            return new FilteredTranslationPackage(model, filter);
        }

        @Override
        public KeyHashRule getKeyHashRule() {
            return delegate.getKeyHashRule();
        }

        @Override
        public void addTerm(String key) {
            delegate.addTerm(key);
        }

        @Override
        public void addTranslation(String key, Locale locale, String value) {
            delegate.addTranslation(key, locale, value);
        }

        @Override
        public void removeTranslation(String key, Locale locale) {
            delegate.removeTranslation(key, locale);
        }

        @Override
        public void addTranslations(String key, TranslationMap translations) {
            delegate.addTranslations(key, translations);
        }

        @Override
        public Locale getBaseLocale() {
            return delegate.getBaseLocale();
        }

        @Override
        public Collection<Locale> getAvailableLocales() {
            // Follows the same rule as buildKeyList: no selected locales means the delegate's
            // locales. Otherwise it returns the filter's own set, not a copy.
            return filter.getLocales().isEmpty() ?
                    delegate.getAvailableLocales() : filter.getLocales();
        }

        @Override
        public void ensureLocaleExists(Locale locale) {
            delegate.ensureLocaleExists(locale);
        }

        @Override
        public void removeLocale(Locale locale) {
            delegate.removeLocale(locale);
        }

        @Override
        public boolean removeKey(String key) {
            return delegate.removeKey(key);
        }

        @Override
        public boolean isDefined(String key) {
            return delegate.isDefined(key);
        }

        @Override
        public boolean isDefined(String key, Locale l) {
            return delegate.isDefined(key, l);
        }

        @Override
        public String get(Locale locale, String key) {
            return delegate.get(locale, key);
        }

        @Override
        public String getStrict(Locale locale, String key) {
            return delegate.getStrict(locale, key);
        }

        @Override
        public TranslationMap getTranslationsFor(String key) {
            return delegate.getTranslationsFor(key);
        }

        @Override
        public Collection<String> getAvailableKeys() {
            // Returns the precomputed filtered list. Only when buildKeyList found nothing to
            // filter on does it fall back to the delegate's live keys.
            return availableKeys == null ? delegate.getAvailableKeys() : availableKeys;
        }


        @Override
        public TranslationPackageDiff createDiff() {
            return delegate.createDiff();
        }

        @Override
        public Iterator<Translation> getAllTranslations() {
            return delegate.getAllTranslations();
        }
    }
}
