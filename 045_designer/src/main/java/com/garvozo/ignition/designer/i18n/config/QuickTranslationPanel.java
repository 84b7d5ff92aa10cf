/*
 * Lets the user view and edit the translations of one term, with a second card that lists every
 * key the localization manager knows. A card layout holds an edit card and a search card. Two
 * grouped toggle buttons in the bottom toolbar switch between the cards, and each switch
 * re-initializes the card being shown so it reflects the manager's current data. The edit card
 * shows the term set through setSelectedTerm as a two-column language and translation table when
 * the manager defines that term. Otherwise it shows a link that creates an empty translation map
 * for the term. Edits in the table go straight to the manager through addTranslation.
 */
package com.garvozo.ignition.designer.i18n.config;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.translation.TranslationMap;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.swing.LabeledTextField;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.TableSearchable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class QuickTranslationPanel extends JPanel {

    /**
     * Card names under which the edit and search panels are registered in mainPane's CardLayout;
     * showEditPanel and showSearchPanel look the cards up by these names.
     */
    private static final String KEY_EDIT = "_edit_";
    private static final String KEY_SEARCH = "_search_";

    private DesignerLocalizationManager mgr;

    private JPanel mainPane;
    private EditPanel editPanel;
    private SearchPanel searchPanel;
    private JToggleButton editToggle;
    private JToggleButton searchToggle;

    /**
     * Term being edited, read by both inner panels each time they initialize, so it must be set
     * before a card switch for the switch to reflect it. A null or blank value means there is no
     * term, and the add link is shown instead of the table.
     */
    private String currentTerm;

    public QuickTranslationPanel(DesignerLocalizationManager mgr) {
        super();
        this.mgr = mgr;

        setLayout(new BorderLayout());

        mainPane = new JPanel(new CardLayout());
        editPanel = new EditPanel();
        searchPanel = new SearchPanel();

        mainPane.add(editPanel, KEY_EDIT);
        mainPane.add(searchPanel, KEY_SEARCH);
        add(mainPane, BorderLayout.CENTER);

        JPanel bottomToolbar = new JPanel(new MigLayout("ins 5","[fill, grow][][]","[]"));
        editToggle = new JToggleButton(VectorIcons.get("translations"));
        searchToggle = new JToggleButton(VectorIcons.get("search"));

        editToggle.setMargin(new Insets(2,2,2,2));
        editToggle.setText("");
        // Acts only on the selecting transition; the deselect event fired when the button group
        // moves selection to the other toggle is ignored.
        editToggle.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (editToggle.isSelected()) {
                    showEditPanel();
                }
            }
        });

        searchToggle.setMargin(new Insets(2,2,2,2));
        searchToggle.setText("");
        searchToggle.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (searchToggle.isSelected()) {
                    showSearchPanel();
                }
            }
        });

        // Grouping makes the two toggles mutually exclusive, so selecting one fires a deselect
        // event on the other.
        ButtonGroup bg = new ButtonGroup();
        bg.add(editToggle);
        bg.add(searchToggle);

        bottomToolbar.add(editToggle, "cell 1 0, hidemode 3");
        bottomToolbar.add(searchToggle, "cell 2 0, hidemode 3");

        add(bottomToolbar, BorderLayout.SOUTH);
        // Starts on the edit card; with currentTerm still null, this shows the add link.
        showEditPanel();
    }

    /**
     * Both toggles are hidden and the edit card is shown, so the search card can no longer be
     * reached from the toolbar.
     */
    public void setButtonsVisible(boolean value) {
        editToggle.setVisible(false);
        searchToggle.setVisible(false);
        showEditPanel();
    }

    protected DesignerLocalizationManager lm() {
        return mgr;
    }

    /**
     * When the toggle is not yet selected, setSelected fires its listener, which re-enters this
     * method, so initialize can run twice; it only rebuilds the view from currentTerm and the
     * manager.
     */
    protected void showEditPanel() {
        ((CardLayout)mainPane.getLayout()).show(mainPane, KEY_EDIT);
        editToggle.setSelected(true);
        editPanel.initialize();
    }

    protected void showSearchPanel() {
        ((CardLayout)mainPane.getLayout()).show(mainPane, KEY_SEARCH);
        searchToggle.setSelected(true);
        searchPanel.initialize();
    }

    /**
     * Records the term, then switches to the edit card, whose initialize picks the table or the
     * add link for the new term.
     */
    public void setSelectedTerm(String key) {
        currentTerm = key;
        showEditPanel();
    }

    public void commitEdits() {
    }

    /**
     * Edit card with one grid cell that holds both the add link and the table scroll pane, exactly
     * one of them visible at a time; hidemode 3 makes the hidden one take no space.
     */
    protected class EditPanel extends JPanel {

        LinkButton noTermLink;

        JScrollPane editTable;

        public EditPanel() {
            super();
            initializeComponents();
        }

        protected void initializeComponents() {

            setLayout(new MigLayout("", "[grow, align 50%]","[grow, align 50%]"));
            // Creates an empty translation map for the current term in the manager, then swaps in
            // the table; with a blank term the click does nothing.
            noTermLink = new LinkButton(new BaseAction("QuickTranslationPanel.AddNewEntry", VectorIcons.get("add")) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    if (!StringUtils.isBlank(currentTerm)) {
                        lm().addTranslations(currentTerm, new TranslationMap(currentTerm));
                        showTable();
                    }
                }
            });

            // The scroll pane wraps a placeholder table whose model is replaced each time
            // showTable runs.
            editTable = new JScrollPane(new JTable());
            editTable.setVisible(false);

            add(noTermLink, "cell 0 0, hidemode 3");
            add(editTable, "cell 0 0, grow, push, hidemode 3");

        }

        protected void showNewLink() {
            editTable.setVisible(false);
            noTermLink.setVisible(true);
        }

        /**
         * A fresh model is built on every call, so the table reflects the current term and the
         * manager's locale list at this moment.
         */
        protected void showTable() {
            JTable t = (JTable) editTable.getViewport().getView();

            t.setModel(new TranslationTableModel());
            noTermLink.setVisible(false);
            editTable.setVisible(true);
        }

        protected void initialize() {
            // The table is shown only when there is a term and the manager already defines it;
            // otherwise the link lets the user create the entry.
            if (!StringUtils.isBlank(currentTerm) && lm().isDefined(currentTerm)) {
                showTable();
            } else {
                showNewLink();
            }
        }

        /**
         * Row 0 shows the key itself and row n, for n of 1 or more, shows locales[n-1]. With three
         * available locales the table has four rows, and row 2 maps to the second locale. Only
         * translation cells below row 0 are editable.
         */
        protected class TranslationTableModel extends AbstractTableModel {
            protected List<Locale> locales;

            /**
             * Create a new table model that can be employed by a {@link JTable} component to
             * allow users to edit a single term across all locales.
             */
            public TranslationTableModel() {
                // Snapshot of the manager's locales taken when the model is built; with no manager
                // it is empty.
                this.locales = lm() == null ? new ArrayList<Locale>() : new ArrayList<>(lm().getAvailableLocales());
            }

            /**
             * Row 0 maps to the base locale, and every other row maps to the snapshot offset by
             * one.
             */
            protected Locale getLocaleForRow(int row) {
                if (row == 0) return lm().getBaseLocale();
                return locales.get(row-1);
            }

            @Override
            public int getRowCount() {
                return lm().getAvailableLocales().size()+1;
            }

            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                if (rowIndex == 0) {
                    // Symbolic key row.
                    return columnIndex==0 ? "Key" : currentTerm;
                }
                Locale l = locales.get(rowIndex - 1);
                if (columnIndex == 0) {
                    return lstr(l);
                }
                // The getStrict result passes through tstr, so a blank or missing translation
                // displays as an empty string.
                return tstr(lm().getStrict(l, currentTerm));
            }

            @Override
            public String getColumnName(int column) {
                return column == 0 ? "Language" : "Translation";
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                // Blocks edits to the key row and to the language column.
                return rowIndex > 0 && columnIndex > 0;
            }

            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                // The edited value is stored under currentTerm for the row's locale; nothing is
                // written when the locale is null or there is no term.
                Locale l = getLocaleForRow(rowIndex);
                String tran = (String) aValue;
                if (l != null && !StringUtils.isBlank(currentTerm)) {
                    lm().addTranslation(currentTerm, l, tran);
                }
            }
        }

        protected String lstr(Locale l) {
            // Compares by reference against the manager's base locale; a match gets the localized
            // base-locale label wrapping its display name.
            return (l == lm().getBaseLocale()) ? BundleUtil.i18n("Translation.BaseLocale.Display", l.getDisplayName()) : l.getDisplayName();
        }

        protected String tstr(String term) {
            return StringUtils.isBlank(term) ? "" : term;
        }

    }

    /**
     * Search card holding a read-only, case-insensitive searchable table with one column of keys,
     * rebuilt from the manager each time the card is shown.
     */
    protected class SearchPanel extends JPanel {

        JTable table;

        public SearchPanel() {
            super(new MigLayout("", "[]","[][grow]"));
            add(new LabeledTextField(IconUtil.getIcon("find")), "cell 0 0");

            table = new SortableTable();

            table.setColumnSelectionAllowed(false);
            table.setRowSelectionAllowed(true);

            // The JIDE searchable lets the user type to jump to matching rows; main index 0 points
            // the search at the key column.
            TableSearchable tableSearchable = SearchableUtils.installSearchable(table);
            tableSearchable.setCaseSensitive(false);
            tableSearchable.setMainIndex(0);

            add(new JScrollPane(table), "cell 0 1, push");
        }

        public void initialize() {
            // Keys are copied into a one-column row array in the collection's iteration order; an
            // empty collection gives an empty table.
            Collection<String> keys = lm().getAvailableKeys();

            Object[] colNames = new Object[]{"Key"};
            Object[][] rows = new Object[keys.size()][1];

            if (keys != null && keys.size() > 0) {
                Object[] vals = keys.toArray();
                for (int i = 0; i < vals.length; i++) {
                    rows[i][0] = vals[i];
                }
            }

            // The anonymous subclass makes every cell read-only.
            DefaultTableModel model = new DefaultTableModel(rows, colNames) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;   // no table cells are editable
                }
            };
            table.setModel(model);

        }
    }

}
