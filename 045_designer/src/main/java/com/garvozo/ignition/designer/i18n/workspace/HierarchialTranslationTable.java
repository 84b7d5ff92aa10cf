/*
 * Shows the terms of a translation package in a filterable table, one column per displayed locale,
 * and lets a user add, delete, edit, import and export them. Data comes in through
 * setCurrentPackage and is read by TranslationTableModel. Expanding a row shows one shared
 * translation editor for that term. Export writes one properties or XML file per chosen locale on
 * a background task. Import parses a file into a temporary package, and TermImportPanel then
 * copies its translations into the current package. The package and the displayed locales are
 * shared state, and the package must be set before setDisplayedLocales is called.
 */
package com.garvozo.ignition.designer.i18n.workspace;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.SlideOverPane;
import com.garvozo.ignition.client.util.gui.SlideOverPopupPanel;
import com.garvozo.ignition.client.util.gui.i18n.LocaleComboBoxRenderer;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedLabel;
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.i18n.LocaleUtils;
import com.garvozo.ignition.common.i18n.translation.BasicTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.MutableTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.jidesoft.comparator.AlphanumComparator;
import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.HierarchicalTableModel;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class HierarchialTranslationTable extends JPanel
{
  /**
   * One editor instance serves every row: each expansion re-targets it to the expanded term rather
   * than creating a new one.
   */
  private SideBySideTranslationPanel translationPanel;

  private TranslationTableModel model;

  private HierarchicalTable table;
  private QuickTableFilterField filter;
  private MutableTranslationPackage tPkg;
  /**
   * Wraps translationPanel and its Save button, and is the child component returned for whichever
   * row is expanded.
   */
  private JPanel subComponent;

  /**
   * Slides over the right edge of the table and hosts, in turn, the add-term and term-import
   * panels.
   */
  private SlideOverPopupPanel tablePopup;
  private Action delAction;
  private JToolBar tbar;

  /**
   * The locales whose translations are to be displayed.
   */
  private List<Locale> displayedLocales = Collections.emptyList();


  public HierarchialTranslationTable() {
    initComponents();
  }

  protected void initComponents() {
    // Two columns: table and toolbar. Two rows: a fixed 20px header row above the table row.
    setLayout(new MigLayout("ins 0", "[][]", "[20px!][]"));

    table = createTable();

    tablePopup = new SlideOverPopupPanel(new AddTermPanel());
    JScrollPane tableScroll = new JScrollPane(table);
    final SlideOverPane tableSlideOver = new SlideOverPane(tableScroll, tablePopup, SwingConstants.EAST);
    tableScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    add(tableSlideOver, "cell 0 1, push, grow");

    tbar = new JToolBar(SwingConstants.VERTICAL);
    tbar.setFloatable(false);
    tbar.setRollover(true);

    Action add = new BaseAction("Designer.Panels.TranslationManager.Add", VectorIcons.get("add")) {
      @Override
      public void actionPerformed(ActionEvent ae) {
        // A fresh panel is built each time, so text from an earlier, cancelled add does not
        // remain.
        AddTermPanel pnl = new AddTermPanel();
        tablePopup.setContents(pnl);
        tablePopup.showPopup();

        // Focus is requested on a later event so that it happens after the popup has been shown.
        SwingUtilities.invokeLater(pnl::requestFocus);
      }
    };

    delAction = new BaseAction("Designer.Panels.TranslationManager.Delete", VectorIcons.get("delete")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        deleteSelected();
      }
    };
    // Starts disabled, because nothing is selected yet; the selection listener added at the end of
    // initComponents switches it on and off.
    delAction.setEnabled(false);

    Action imp = new BaseAction("Designer.Panels.TranslationManager.Import", VectorIcons.get("import")) {
      @Override
      public void actionPerformed(ActionEvent ae) {

        JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.OPEN_DIALOG, "Translation Term File",
            new String[]{"PROPERTIES", "XML"});
        int ret = chooser.showOpenDialog(HierarchialTranslationTable.this);
        try {
          if (ret == JFileChooser.APPROVE_OPTION) {
            importFile(chooser.getSelectedFile());
          }
        } catch (Exception ex) {
          ErrorUtil.showError("Unexpected error importing translations", ex);
        }
      }
    };

    Action exp = new BaseAction("Designer.Panels.TranslationManager.Export", VectorIcons.get("export")) {
      @Override
      public void actionPerformed(ActionEvent ae) {

        ExportPanel p = new ExportPanel();
        try {
          p.setAvailableLocales(getAvailableLocales());
          p.setSelectedLocales(getDisplayedLocales());
          // With no rows selected, the panel forces the term choice to its first value, All, and
          // locks it.
          p.setSelectionModeEnabled(getSelectedRowCount() > 0);

          if (JOptionPane.showConfirmDialog(HierarchialTranslationTable.this, p, "Export Terms", JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
          }

          List<Locale> locales = p.getSelectedLocales();
          String baseDir = p.getFolder();
          String baseFileName = p.getBaseFileName();
          String format = p.getFileFormat().toLowerCase();

          if (StringUtils.isBlank(baseDir)) {
            throw new Exception("Target directory not specified.");
          }

          if (StringUtils.isBlank(baseFileName)) {
            throw new Exception("Base file name not specified.");
          }

          // Strips a typed extension that matches the chosen format. For example, "terms.xml" with
          // format xml becomes "terms", which stops the task producing a name like
          // terms.xml_fr.XML.
          if (baseFileName.toLowerCase().endsWith("." + format)) {
            baseFileName = baseFileName.substring(0, baseFileName.length() - (format.length() + 1));
          }

          if (!baseDir.endsWith(File.separator)) {
            baseDir = baseDir + File.separator;
          }

          // getFor matches case-insensitively, so the lower-cased format still resolves. A null
          // result is only possible if the panel offered an unknown format.
          Format f = Format.getFor(format);
          if (f == null) {
            throw new Exception(String.format("Invalid format '%s'.", format));
          }

          // Passing null keys means export every key, because AbstractExportTask then takes all of
          // the package's available keys.
          AbstractExportTask exportTask = f.createExportTask(baseDir, baseFileName, locales, p.getSelectionMode() == ExportPanel.SelectionMode.All ?
                  null : getSelectedTerms(), tPkg);

          // CSV yields no task, so nothing runs for it. validateExport may ask about overwriting
          // files and can cancel the export.
          if (exportTask != null && exportTask.validateExport()) {
            ClientProgressManager.getInstance().runTask(exportTask);
          }
        } catch (Exception ex) {
          ErrorUtil.showError("Error exporting translation terms.", ex);
        }
      }
    };

    tbar.add(CommonUI.createToolbarButton(add, "trantable-addterm"));
    tbar.add(CommonUI.createToolbarButton(delAction, "trantable-delterm"));
    tbar.add(CommonUI.createToolbarButton(imp, "trantable-import"));
    tbar.add(CommonUI.createToolbarButton(exp, "trantable-export"));


    // Bound WHEN_IN_FOCUSED_WINDOW, so Ctrl+N opens the add-term popup from anywhere in the
    // window, not only when the table has focus.
    getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK), "NEW_TERM");
    getActionMap().put("NEW_TERM", add);

    add(tbar, "cell 1 1, ay top");

    final JPanel top = new JPanel(new MigLayout("ins 0, fill"));
    top.add(new HeaderLabel("Translation Terms"));
    top.add(filter, "growx, pushx");

    add(top, "cell 0 0, pushx, growx");

    // Delete is enabled only when at least one row is selected.
    table.getSelectionModel().addListSelectionListener(e -> delAction.setEnabled(getSelectedRowCount() > 0));
  }


  public JToolBar getToolbar() {
    return tbar;
  }

  protected List<Locale> getAvailableLocales() {
    // Returns a new list, so callers may change it; it is empty when no package is loaded.
    return tPkg == null ? new ArrayList<>() : new ArrayList<>(tPkg.getAvailableLocales());
  }

  public MutableTranslationPackage getCurrentPackage() {
    return tPkg;
  }

  /**
   * Reloads only the table rows. The translation panels are rebuilt only by refresh, which the
   * two-argument overload calls.
   */
  public void setCurrentPackage(MutableTranslationPackage tPkg) {
    this.tPkg = tPkg;

    model.setTranslationPackage(tPkg);
  }

  /**
   * Shows the package; with reload set, the table and the translation panels are also rebuilt
   * from it, as after a change of its locales or terms.
   */
  public void setCurrentPackage(MutableTranslationPackage tPkg, boolean reload) {
    setCurrentPackage(tPkg);
    if (reload) {
      refresh();
    }
  }

  protected boolean isDefined(String term) {
    return tPkg != null && tPkg.isDefined(term);
  }

  protected void addTerm(String term) {
    if (tPkg != null) {
      tPkg.addTerm(term);
    }
  }

  /**
   * Does nothing until a package is set. Otherwise it reloads the keys, then rebuilds one
   * translation panel per displayed locale.
   */
  public void refresh() {
    if (tPkg == null) {
      return;
    }

    // flags the translation table to refresh itself
    model.refresh();

    configureTranslationPanel();
  }
  
  /**
   * Keeps the selection by position, not by term. After a reload, rows at or beyond the new row
   * count are dropped, and a row index may now hold a different term.
   */
  public void fireDataChanged() {
    // remember the rows
    int[] rows = table.getSelectedRows();
    
    // flags the translation table to refresh itself
    model.refresh();
    
    // select those rows.
    if (rows != null) {
      for (int r : rows) {
        if (r < table.getRowCount()) {
          table.getSelectionModel().addSelectionInterval(r, r);
        }
      }
    }
  }

  /**
   * The model's columns and the editor's panels are both driven from displayedLocales, which keeps
   * them in the same order.
   */
  protected void configureTranslationPanel() {
    // rebuild the translation panel for the displayed locales
    model.setDisplayedLocales(displayedLocales);
    translationPanel.removeAllTranslationPanels();
    for (Locale l : displayedLocales) {
      translationPanel.addTranslationPanel(tPkg, l);
    }
  }

  public void save() {
    translationPanel.save();
  }

  /**
   * With no selection, getSelectedRow is -1, so this selects row 0. Expansion comes after
   * selection because the selection listener collapses all rows.
   */
  public void moveNext() {
    int cur = table.getSelectedRow();
    if (cur + 1 < table.getRowCount()) {
      table.getSelectionModel().setSelectionInterval(cur + 1, cur + 1);
      table.expandRow(cur + 1);
    }
  }

  /**
   * Stays put at row 0 or with no selection, since cur - 1 is then negative.
   */
  public void movePrevious() {
    int cur = table.getSelectedRow();
    if (cur - 1 >= 0 && table.getRowCount() > 0) {
      table.getSelectionModel().setSelectionInterval(cur - 1, cur - 1);
      table.expandRow(cur - 1);
    }
  }

  /**
   * Saving first stores the edits made for the previously shown term before the shared editor
   * switches to the new one. A null term, passed when a row is collapsed, saves and then clears
   * the editor.
   */
  protected Component updateAndGetTranslationPanel(String term) {
    // save pending edits, then show the given term in the translation panel
    save();

    translationPanel.setTerm(term);
    return subComponent;
  }

  public List<Locale> getDisplayedLocales() {
    return displayedLocales;
  }

  /**
   * Equal when both lists are null, or when they have the same size and every element of l1 occurs
   * in l2, regardless of order. For example, [en, fr] and [fr, en] are equal, so reordering alone
   * triggers no refresh.
   */
  protected boolean listsEqual(List<?> l1, List<?> l2) {
    if ((l1 == null) ^ (l2 == null)) {
      return false;
    } else if (l1 == null) {
      return true;
    } else if (l1.size() != l2.size()) {
      return false;
    } else {
      List<?> newList = new ArrayList<>(l1);
      newList.removeAll(l2);
      return newList.isEmpty();
    }
  }

  public void setDisplayedLocales(List<Locale> displayed) {
    // Needs tPkg to be set, because its base locale is read. The given list is reordered in place,
    // so it must be modifiable.
    if (!listsEqual(displayedLocales, displayed)) {
      // put the base locale first.
      Locale base = tPkg.getBaseLocale();
      // Moves the base locale to the front. For example, [de, en, fr] with base en becomes [en,
      // de, fr].
      if (!displayed.isEmpty() && displayed.contains(base)) {
        displayed.remove(base);
        displayed.add(0, base);
      }

      displayedLocales = displayed;
      refresh();
    }
  }


  protected HierarchicalTable createTable() {

    model = new TranslationTableModel();
    // The table shows the filter's display model, which wraps the real model, so row indices in
    // the table are view indices.
    filter = new QuickTableFilterField(model);
    // set up the table listening to the filter's stuff

    HierarchicalTable table = new HierarchicalTable(filter.getDisplayTableModel());
    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Only one row can be open at a time. This matters because every expansion returns the same
    // subComponent.
    table.setSingleExpansion(true);

    translationPanel = new SideBySideTranslationPanel() {
      @Override
      protected void onMoveNext() {
        HierarchialTranslationTable.this.moveNext();
      }

      @Override
      protected void onMovePrevious() {
        HierarchialTranslationTable.this.movePrevious();
      }
    };

    translationPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
    translationPanel.setBackground(Color.WHITE);

    subComponent = new JPanel(new MigLayout("ins 0 0 4 0"));

    subComponent.setBackground(Color.WHITE);
    subComponent.add(translationPanel, "grow, push, wrap");

    BaseAction save = new BaseAction("Actions.Save", VectorIcons.get("save")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        HierarchialTranslationTable.this.save();
        // Collapsing after saving closes the editor row once its edits are stored.
        table.collapseAllRows();
      }
    };

    JideButton button = new JideButton(save);
    button.setMinimumSize(new Dimension(300, 40));
    subComponent.add(button, "ax center");
    subComponent.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
    // Any change in selection closes the open editor. Callers that want a row open must expand it
    // after selecting it.
    table.getSelectionModel().addListSelectionListener(e -> table.collapseAllRows());
    table.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent keyEvent) {
        int row = table.getSelectedRow();
        if (row < 0) {
          return;
        }
        switch (keyEvent.getKeyCode()) {
          case KeyEvent.VK_LEFT:
            table.collapseRow(row);
            break;
          case KeyEvent.VK_RIGHT:
            table.expandRow(row);
            break;
        }
      }
    });
    table.setComponentFactory(new HierarchicalTableComponentFactory() {
      public Component createChildComponent(HierarchicalTable hierarchicalTable, Object o, int row) {
        // Converts the row through getSortedRowAt before reading the term from column 0.
        row = hierarchicalTable.getSortedRowAt(row);
        String term = (String) hierarchicalTable.getValueAt(row, 0);
        return updateAndGetTranslationPanel(term);
      }

      public void destroyChildComponent(HierarchicalTable hierarchicalTable, Component component, int i) {
        // Collapsing a row saves pending edits and clears the editor's term.
        updateAndGetTranslationPanel(null);
      }
    });

    table.setPreferredScrollableViewportSize(new Dimension(600, 400));
    // Sets both the anchor and the lead to row 0, so keyboard and shift-click selection start from
    // the first row.
    table.getSelectionModel().setAnchorSelectionIndex(0);
    table.getSelectionModel().setLeadSelectionIndex(0);
    table.setDefaultCellRenderer(new NoHtmlCellRenderer());

    return table;
  }

  public ListSelectionModel getSelectionModel() {
    return table.getSelectionModel();
  }

  public int getSelectedRowCount() {
    return table.getSelectedRowCount();
  }

  /**
   * Reads column 0 of each selected row; the list is empty when nothing is selected.
   */
  public List<String> getSelectedTerms() {
    List<String> ret = new ArrayList<>();
    if (table.getSelectedRowCount() > 0) {
      for (int r : table.getSelectedRows()) {
        ret.add((String) table.getValueAt(r, 0));
      }
    }
    return ret;
  }

  protected void deleteSelected() {
    int terms = table.getSelectedRowCount();
    if (tPkg != null && terms > 0) {
      if (JOptionPane.showConfirmDialog(this,
          String.format("Are you sure you want to delete the %d selected term(s)? " +
              "This will also delete all translations.", terms), "Confirm Delete", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

        // All terms are read before any key is removed, so every row index refers to the table as
        // it was when the delete was confirmed.
        List<String> vals = new ArrayList<>();
        for (int row : table.getSelectedRows()) {
          vals.add((String) table.getValueAt(row, 0));
        }

        for (String term : vals) {
          tPkg.removeKey(term);
        }
      }
    }
  }

  protected void importFile(File f) throws Exception {
    String ext = FilenameUtils.getExtension(f.getPath());
    // Unknown extensions are reported and skipped. CSV resolves to a format but gives no task, so
    // nothing happens for it.
    Format fmt = Format.getFor(ext);
    if (fmt == null) {
      ErrorUtil.showError(String.format("Unknown file format for extension '%s'", ext));
      return;
    }

    // once the file is loaded, let the user pick which terms to import
    AbstractImportTask tsk = fmt.createImportTask(f, pkg -> {
      TermImportPanel impPnl = new TermImportPanel(tPkg);
      impPnl.setImportPackage(pkg);
      tablePopup.setContents(impPnl);
      tablePopup.showPopup();
    });

    if (tsk != null) {
      ClientProgressManager.getInstance().runTask(tsk);
    }
  }


  /**
   * Column 0 holds the term, and each further column holds the translation in one displayed
   * locale, or null when none is defined. Rows are the package's keys in alphanumeric order.
   */
  protected static class TranslationTableModel extends AbstractTableModel implements HierarchicalTableModel
  {
    List<String> keys = Collections.emptyList();
    TranslationPackage pkg;

    /**
     * The locales whose translations are to be displayed.
     */
    List<Locale> displayedLocales = Collections.emptyList();


    public TranslationTableModel() {
      //
    }

    public TranslationTableModel(TranslationPackage pkg) {
      setTranslationPackage(pkg);
    }

    public void setTranslationPackage(TranslationPackage pkg) {
      this.pkg = pkg;
      refresh();
    }

    public List<Locale> getDisplayedLocales() {
      return displayedLocales;
    }

    public void setDisplayedLocales(List<Locale> value) {
      if (value != null) {
        this.displayedLocales = value;
      } else {
        this.displayedLocales = Collections.emptyList();
      }
      fireTableStructureChanged();
    }

    public void refresh() {
      Collection<String> terms = pkg == null ? null : pkg.getAvailableKeys();
      // A null package or an empty key set gives an empty, modifiable list, so the sort below
      // never fails.
      keys = CollectionUtils.isEmpty(terms) ? new ArrayList<>() : new ArrayList<>(pkg.getAvailableKeys());
      // Alphanumeric ordering compares runs of digits as numbers, so Item2 sorts before Item10.
      keys.sort(new AlphanumComparator(false));
      // Structure is signalled as changed as well as data, since the column set depends on the
      // displayed locales.
      fireTableStructureChanged();
      fireTableDataChanged();
    }

    public Class<?> getColumnClass(int columnIndex) {
      return String.class;
    }

    public boolean isCellEditable(int row, int column) {
      return false;
    }

    /**
     * Every row can be expanded to show the translation editor for its term.
     */
    public boolean hasChild(int row) {
      return true;
    }

    public boolean isExpandable(int row) {
      return true;
    }

    public boolean isHierarchical(int row) {
      return true;
    }

    /**
     * No child value is needed, because the table's component factory builds the child from the
     * term in column 0.
     */
    public Object getChildValueAt(int row) {
      return null;
    }


    @Override
    public int getColumnCount() {
      // One column per displayed locale plus the term column. With [en, de] that gives 3.
      return getDisplayedLocales().size() + 1;
    }

    @Override
    public int getRowCount() {
      return keys.size();
    }


    @Override
    public String getColumnName(int column) {
      if (column == 0) {
        return BundleUtil.get().getStringLenient("TranslationWorkspace.TermTable.Headers.Key");
      } else {
        Locale l = getDisplayedLocales().get(column - 1);

        // The base locale's header is shown through a separate bundle message, which marks it
        // apart from the other locale columns.
        if (pkg != null && pkg.getBaseLocale().equals(l)) {
          return BundleUtil.i18n("Translation.BaseLocale.Display", l.getDisplayName());
        }

        return l.getDisplayName();
      }
    }

    @Override
    public Object getValueAt(int row, int col) {
      // Rows past the end of keys read as an empty string. Column c > 0 reads the locale at index
      // c - 1.
      if (keys != null && row < keys.size()) {
        return col == 0 ? keys.get(row) : pkg.getStrict(getDisplayedLocales().get(col - 1), keys.get(row));
      }
      return "";
    }
  }


  @FunctionalInterface
  public interface TranslationValidator
  {
    /**
     * Validate a translation against its base term, adding any warnings to the supplied list.
     *
     * @param baseTerm    base term
     * @param translation translation for a different language
     * @param warnings    list that receives the warning messages
     */
    void validate(String baseTerm, String translation, List<String> warnings);
  }

  // /////
  // Basic implementation of the TranslationValidator interface. It flags
  // likely problems as warnings that the translator should double-check.
  // /////

  public static class BasicTranslationValidator implements TranslationValidator
  {
    /**
     * Prefix for the bundle keys of the warning messages; each check appends its own suffix.
     */
    private static final String BUNDLE_BASE = "Translation.ValidationWarnings.";

    private void add(String key, List<String> warnings) {
      warnings.add(BundleUtil.i18n(BUNDLE_BASE + key));
    }

    @Override
    public void validate(String baseTerm, String translation, List<String> warnings) {
      // Skip validation if either string is blank.
      if (StringUtils.isBlank(baseTerm) || StringUtils.isBlank(translation)) return;
      startingOrEndingWhitespace(baseTerm, translation, warnings);
      differentCapitalization(baseTerm, translation, warnings);
      numberOfNumbers(baseTerm, translation, warnings);
    }


    protected void startingOrEndingWhitespace(String baseTerm, String translation, List<String> warnings) {
      // Only the first and last characters are tested. For example, base " Hello" with translation
      // "Bonjour" differs at the start and adds STARTING_WHITESPACE.
      boolean starts = Character.isWhitespace(baseTerm.charAt(0));
      boolean ends = Character.isWhitespace(baseTerm.charAt(baseTerm.length() - 1));

      if (starts != Character.isWhitespace(translation.charAt(0)))
        add("STARTING_WHITESPACE", warnings);

      if (ends != Character.isWhitespace(translation.charAt(translation.length() - 1)))
        add("ENDING_WHITESPACE", warnings);
    }

    protected void numberOfNumbers(String baseTerm, String translation, List<String> warnings) {

    }

    protected void differentCapitalization(String baseTerm, String translation, List<String> warnings) {
      // Only the capitalization of the first letter is compared.
      boolean upper = Character.isUpperCase(baseTerm.charAt(0));
      if (upper != Character.isUpperCase(translation.charAt(0)))
        add("INITIAL_CAPITALIZATION", warnings);
    }
  }


  protected class AddTermPanel extends JideTabbedPane
  {
    private JTextArea term;

    public AddTermPanel() {
      setOpaque(false);
      setBoldActiveTab(true);
      setTabInsets(new Insets(1, 4, 1, 8));

      JPanel panel = new JPanel(new BorderLayout());
      term = new JTextArea(5, 20);
      term.setBorder(new EmptyBorder(2, 2, 2, 2));

      // Passing null makes the text area inherit its focus traversal keys from its container
      // instead of using its own set.
      term.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
      term.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

      panel.add(term, BorderLayout.CENTER);

      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      BaseAction okAction = new BaseAction("Actions.OK") {
        public void actionPerformed(ActionEvent e) {
          String newTerm = term.getText();
          // A blank entry simply closes the popup. A duplicate shows a warning and leaves the
          // popup open with the text still in place.
          if (!StringUtils.isBlank(newTerm)) {
            if (isDefined(newTerm)) {
              ErrorUtil.showWarning(BundleUtil.i18n("Translation.TermAlreadyDefined"));
              return;
            } else {
              addTerm(newTerm);
            }
          }

          tablePopup.hidePopup();
        }
      };
      buttons.add(new JButton(okAction));

      BaseAction cancelAction = new BaseAction("Actions.Cancel") {
        @Override
        public void actionPerformed(ActionEvent e) {
          tablePopup.hidePopup();
        }
      };
      buttons.add(new JButton(cancelAction));
      panel.add(buttons, BorderLayout.SOUTH);

      addTab(BundleUtil.i18n("Designer.Panels.TranslationManager.Add.Name"), panel);
    }

    @Override
    public void requestFocus() {
      term.requestFocusInWindow();
    }
  }


  /**
   * Rebuilds the table and the translation panels on any property change, whatever the property.
   */
  protected class LocaleSelectorListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent evt) {
      refresh();
    }
  }


  protected static class ExportPanel extends JPanel
  {
    private JTextField file;
    private JComboBox format;
    private JComboBox terms;
    private JTextField folder;
    private CheckBoxList langList;


    public ExportPanel() {
      super(new MigLayout("", "[][fill,grow][]"));
      initComponents();
    }


    /**
     * A CheckBoxList "all" entry comes first, ahead of the locales, and every entry starts
     * checked.
     */
    public void setAvailableLocales(List<Locale> values) {
      DefaultListModel m = new DefaultListModel();
      //noinspection unchecked
      m.addElement(CheckBoxList.ALL_ENTRY);

      for (Locale l : values) {
        //noinspection unchecked
        m.addElement(l);
      }

      langList.setModel(m);
      langList.selectAll();
    }

    public List<Locale> getSelectedLocales() {
      List<Locale> ret = new ArrayList<>();

      for (Object o : langList.getCheckBoxListSelectedValues()) {
        ret.add((Locale) o);
      }

      return ret;
    }

    public void setSelectedLocales(List<Locale> values) {
      // Checks only the given locales, such as the ones currently displayed in the table.
      langList.setSelectedObjects(values.toArray(new Locale[0]));
    }

    public String getFolder() {
      return folder.getText();
    }

    public String getBaseFileName() {
      return file.getText();
    }

    public String getFileFormat() {
      return TypeUtilities.toString(format.getSelectedItem());
    }

    public HierarchialTranslationTable.ExportPanel.SelectionMode getSelectionMode() {
      return (SelectionMode) terms.getSelectedItem();
    }

    public void setSelectionModeEnabled(boolean value) {
      if (!value) {
        terms.setSelectedIndex(0);
      }
      terms.setEnabled(value);
    }

    protected void initComponents() {
      add(new LocalizedLabel("Designer.Panels.TranslationManager.Export.Dialog.Folder"));
      folder = new JTextField();
      folder.setMinimumSize(new Dimension(200, 10));
      add(folder);
      Action folderAction = new BaseAction("", VectorIcons.get("folder-search")) {
        @Override
        public void actionPerformed(ActionEvent ae) {
          JFileChooser fc = new JFileChooser();
          fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
          // A return value of 0 is JFileChooser.APPROVE_OPTION; cancelling leaves the folder field
          // unchanged.
          if (0 == fc.showDialog(ExportPanel.this, "Select Folder")) {
            folder.setText(fc.getSelectedFile() == null ? "" : fc.getSelectedFile().toString());
          }
        }
      };
      add(CommonUI.createAccessoryButton(folderAction), "wrap");
      add(new LocalizedLabel("Designer.Panels.TranslationManager.Export.Dialog.BaseFileName"));
      file = new JTextField();
      add(file, "span 2, wrap");


      add(new LocalizedLabel("Designer.Panels.TranslationManager.Export.Dialog.Languages"));
      langList = new CheckBoxList();
      langList.setCellRenderer(new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

          // Shows each locale by its display name; other entries, such as the "all" entry, render
          // as they are.
          if (value instanceof Locale) {
            value = ((Locale) value).getDisplayName();
          }

          return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
      });

      add(new JScrollPane(langList), "span 2,wrap");
      format = new JComboBox(new String[]{"PROPERTIES", "XML"});
      format.setEditable(false);
      add(new LocalizedLabel("Designer.Panels.TranslationManager.Export.Dialog.Format"));
      add(format, "span 2, wrap");


      add(new LocalizedLabel("Designer.Panels.TranslationManager.Export.Dialog.Terms"));
      // The combo box lists All first, which setSelectionModeEnabled relies on when it selects
      // index 0.
      terms = new JComboBox(HierarchialTranslationTable.ExportPanel.SelectionMode.values());
      add(terms, "span 2, wrap");

    }

    public enum SelectionMode {
      All,
      Selected
    }
  }


  protected static abstract class AbstractExportTask implements AsyncClientTask
  {
    protected Collection<String> keys;
    protected TranslationPackage pkg;
    protected List<Locale> locales;

    public AbstractExportTask(List<Locale> locales, Collection<String> keys, TranslationPackage pkg) {
      // A null key collection means all of the package's keys, so pkg must not be null in that
      // case.
      this.keys = keys == null ? pkg.getAvailableKeys() : keys;
      this.pkg = pkg;
      this.locales = locales;
    }

    /**
     * Check to make sure the export can happen
     *
     * @return true if the export should proceed; false if the export should abort
     */
    public boolean validateExport() {
      return true;
    }

    public String getTaskTitle() {
      return BundleUtil.i18n("Designer.Panels.TranslationManager.Export.InProgress");
    }

    public boolean canCancel() {
      return true;
    }

    protected void onComplete() {
      // Runs on the event thread because it shows a dialog, while run is called by the progress
      // manager's task.
      EventQueue.invokeLater(() -> ErrorUtil.showInfo("Term export completed successfully.", "Export finished"));
    }
  }
  
  protected static class PropBasedExportTask extends AbstractExportTask
  {
    /**
     * Newline-separated list of target files that already exist; empty means nothing will be
     * overwritten.
     */
    private String existing = "";
    private List<File> paths;
    private String mode;


    public PropBasedExportTask(String baseDir, String baseFileName, List<Locale> locales, String mode, Collection<String> keys, TranslationPackage pkg) {
      super(locales, keys, pkg);

      this.mode = mode.toLowerCase();
      paths = new ArrayList<>();

      for (Locale l : locales) {
        // The file extension is the format name exactly as passed. For example, "/out/" + "terms"
        // + fr_FR + PROPERTIES gives /out/terms_fr_FR.PROPERTIES.
        File newFile = new File(baseDir + baseFileName + "_" + l.toString() + "." + mode);

        if (newFile.exists()) {
          existing += (newFile.toString()) + "\n";
        }

        paths.add(newFile);
      }
    }


    public boolean validateExport() {
      // Proceeds without asking when no target file exists. Otherwise it lists the existing files
      // and proceeds only if the user confirms the overwrite.
      return existing != null && existing.isEmpty() ||
              Boolean.TRUE.equals(ErrorUtil.showConfirm(String.format("The following files already exist:\n%s\nOverwrite?", existing), "Overwrite?"));
    }

    protected Properties buildFor(Locale l) {
      Properties ret = new Properties();

      for (String key : keys) {
        String t = pkg.getStrict(l, key);
        // Missing translations are written as empty strings because Properties, a Hashtable,
        // rejects null values. This also keeps every key present in every file.
        ret.put(key, t == null ? "" : t);
      }

      return ret;
    }


    public void run(TaskProgressListener progressListener) throws Exception {
      // Progress is counted in key-locale pairs. With 10 keys and 3 locales the maximum is 30, and
      // it reads 10, 20, then 30 as each locale's file is finished.
      progressListener.setProgressMax(keys.size() * locales.size());

      for (int i = 0; i < paths.size(); i++) {
        // Cancelling stops before the next file. Files already written stay on disk, and
        // onComplete is not called.
        if (progressListener.isCanceled()) {
          return;
        }

        // paths and locales were filled in the same loop, so index i names the same locale in both
        // lists.
        Locale l = locales.get(i);
        progressListener.setNote(String.format("Exporting %s", l));

        Properties p = buildFor(l);
        File f = paths.get(i);

        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
            Writer writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
          if ("xml".equalsIgnoreCase(mode)) {
            p.storeToXML(os, String.format("Locale: %s", l.getLanguage()), StandardCharsets.UTF_8);
          } else {
            p.store(writer, String.format("Locale: %s", l.getLanguage()));
          }
        }

        progressListener.setProgress((i + 1) * keys.size());
      }

      onComplete();
    }
  }

  protected class TermImportPanel extends JPanel
  {
    private JComboBox userLocale;
    private JideTable table;

    private MutableTranslationPackage targetPkg;
    private TranslationPackage importPkg;

    /**
     * Locale whose translations are read from the import package; the combo box picks the locale
     * they are stored under in the target.
     */
    private Locale presumedLocale;


    public TermImportPanel(MutableTranslationPackage target) {
      super(new BorderLayout());

      this.targetPkg = target;

      JPanel top = new JPanel();
      top.add(new LocalizedLabel("Designer.Panels.TranslationManager.Import.Language"));

      //noinspection unchecked
      userLocale = new JComboBox<>(LocaleUtils.getAvailableLocales(false).toArray(new Locale[0]));
      userLocale.setRenderer(new LocaleComboBoxRenderer());
      top.add(userLocale);

      add(top, BorderLayout.NORTH);

      table = new JideTable();
      add(new JScrollPane(table), BorderLayout.CENTER);

      JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER));
      JButton all = new JButton(new BaseAction("Actions.ImportAll") {
        @Override
        public void actionPerformed(ActionEvent e) {
          doImport(false);
        }
      });

      Action selAction = new BaseAction("Actions.ImportSelected") {
        @Override
        public void actionPerformed(ActionEvent e) {
          doImport(true);
        }
      };

      JButton sel = new JButton(selAction);

      JButton cancel = new JButton(new BaseAction("Actions.Cancel") {
        @Override
        public void actionPerformed(ActionEvent e) {
          close();
        }
      });

      bottom.add(all);
      bottom.add(sel);
      bottom.add(cancel);

      add(bottom, BorderLayout.SOUTH);

      table.getSelectionModel().addListSelectionListener(e -> selAction.setEnabled(table.getSelectedRowCount() > 0));
    }

    /**
     * Set the TranslationPackage to get terms from. This also selects the presumed locale of the
     * package in the import locale combo box.
     *
     * @param pkg Translation package to import from
     */
    public void setImportPackage(@Nonnull TranslationPackage pkg) {
      List<Locale> l = new ArrayList<>(pkg.getAvailableLocales());
      Locale presumedLocale = null;
      TranslationTableModel model = new TranslationTableModel(pkg);

      // With one locale that one is used. With several, the base locale is removed and the first
      // remaining one is used; for example, [en base, de] gives de.
      if (l.size() == 1) {
        presumedLocale = l.get(0);
      } else if (l.size() > 1) {
        l.remove(pkg.getBaseLocale());
        presumedLocale = l.get(0);
      }

      model.setDisplayedLocales(Collections.singletonList(presumedLocale));

      importPkg = pkg;
      // A package with no locales falls back to English.
      this.presumedLocale = presumedLocale == null ? Locale.ENGLISH : presumedLocale;
      table.setModel(model);

      // A presumed locale with a country or variant is added to the combo box so it can be selected.
      if (StringUtils.isNotBlank(this.presumedLocale.getVariant()) || StringUtils.isNotBlank(this.presumedLocale.getCountry())) {
        userLocale.addItem(this.presumedLocale);
      }

      userLocale.setSelectedItem(this.presumedLocale);
    }

    /**
     * Run the import routine
     *
     * @param selected if true, only import selected terms
     */
    protected void doImport(boolean selected) {
      // Values are read under presumedLocale but stored under the chosen locale, so a file can be
      // imported into a different language.
      Locale targetLocale = (Locale) userLocale.getSelectedItem();
      int cnt = 0;

      if (selected) {
        // only import selected terms
        for (int row : table.getSelectedRows()) {
          String key = (String) table.getValueAt(row, 0);
          // Terms missing from the target package are passed straight to addTranslation, together
          // with whatever value getStrict returns.
          targetPkg.addTranslation(key, targetLocale, importPkg.getStrict(presumedLocale, key));
          cnt++;
        }
      } else {
        for (String key : importPkg.getAvailableKeys()) {
          targetPkg.addTranslation(key, targetLocale, importPkg.getStrict(presumedLocale, key));
          cnt++;
        }
      }

      // The count covers every term processed, including ones whose imported value was empty or
      // null.
      ErrorUtil.showInfo(BundleUtil.i18n("Designer.Panels.TranslationManager.Import.ImportFinished", cnt),
          BundleUtil.i18n("Designer.Panels.TranslationManager.Import.ImportFinishedTitle"));
      close();
    }


    protected void close() {
      tablePopup.hidePopup();
      // Replacing the model releases the import package's rows from the table once the panel is
      // closed.
      table.setModel(new DefaultTableModel());
    }
  }


  protected static abstract class AbstractImportTask implements AsyncClientTask
  {
    protected File file;
    protected OnCompleteCallback callback;


    public AbstractImportTask(File file, OnCompleteCallback callback) {
      this.file = file;
      this.callback = callback;
    }

    public String getTaskTitle() {
      return BundleUtil.i18n("Designer.Panels.TranslationManager.Import.InProgress");
    }

    public boolean canCancel() {
      return true;
    }

    protected void onComplete(TranslationPackage pkg) {
      // The callback builds Swing components, so it is handed to the event thread.
      SwingUtilities.invokeLater(() -> callback.translationPackageLoaded(pkg));
    }


    @FunctionalInterface
    public interface OnCompleteCallback
    {
      void translationPackageLoaded(TranslationPackage pkg);
    }
  }


  protected static class PropBasedImportTask extends AbstractImportTask
  {

    private Format format;

    public PropBasedImportTask(File file, Format format, OnCompleteCallback callback) {
      super(file, callback);
      this.format = format;
    }


    public void run(TaskProgressListener progressListener) throws Exception {
      Properties p = new Properties();

      // XML is read from the raw byte stream, while the properties format is read through a UTF-8
      // reader.
      try (InputStream is = new BufferedInputStream(new FileInputStream(file));
          InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
        if (format == Format.XML) {
          p.loadFromXML(is);
        } else {
          p.load(reader);
        }
      } catch (Exception e) {
        // On a read error the user is told, and the method returns without calling back, so no
        // import panel appears.
        ErrorUtil.showError("Error importing term file. Please verify that the file is in the correct format.", e);
        return;
      }

      BasicTranslationPackage pkg = new BasicTranslationPackage();
      Locale propLocale = null;
      String fname = FilenameUtils.getBaseName(file.getName());

      // Try to figure out a Locale from the file name, if possible
      int ndx1 = fname.lastIndexOf('_');

      // An underscore at index 0 is ignored, so "_fr" yields no locale from the name.
      if (ndx1 > 0) {
        int ndx2 = fname.lastIndexOf('_', ndx1 - 1);

        if (ndx2 > 0) {
          try {
            propLocale = org.apache.commons.lang3.LocaleUtils.toLocale(fname.substring(ndx2 + 1));
          } catch (Exception ignored) {
          }
        }

        // Also reached when the two-part suffix did not parse. For "my_terms_fr", "terms_fr" fails
        // and "fr" is then tried.
        if (propLocale == null) {
          // Try a single underscore for cases like "translations_fr"
          try {
            propLocale = org.apache.commons.lang3.LocaleUtils.toLocale(fname.substring(ndx1 + 1));
          } catch (Exception ignored) {
          }
        }
      }

      // With no readable locale in the name, every entry is stored as English.
      if (propLocale == null) {
        propLocale = Locale.ENGLISH;
      }

      for (Map.Entry<Object, Object> e : p.entrySet()) {
        pkg.addTranslation(TypeUtilities.toString(e.getKey()), propLocale, TypeUtilities.toString(e.getValue()));
      }

      onComplete(pkg);
    }
  }


  protected enum Format
  {
    /**
     * CSV is recognised by name, but neither factory method builds a task for it; both return
     * null.
     */
    XML, PROPERTIES, CSV;

    public AbstractExportTask createExportTask(String baseDir,
                                               String baseFileName,
                                               List<Locale> locales,
                                               Collection<String> keys,
                                               TranslationPackage pkg) {
      switch (this) {
        case XML:
        case PROPERTIES:
          return new PropBasedExportTask(baseDir, baseFileName, locales, name(), keys, pkg);

        case CSV:
        default:
          return null;
      }
    }

    public AbstractImportTask createImportTask(File file, AbstractImportTask.OnCompleteCallback callback) {
      switch (this) {
        case XML:
        case PROPERTIES:
          return new PropBasedImportTask(file, this, callback);

        case CSV:
        default:
          return null;
      }
    }

    /**
     * Case-insensitive match on the constant name, for example "xml" → XML; unmatched or null
     * names give null.
     */
    public static Format getFor(String name) {
      for (Format f : Format.values()) {
        if (f.name().equalsIgnoreCase(name)) {
          return f;
        }
      }

      return null;
    }
  }


  protected static class NoHtmlCellRenderer extends DefaultTableCellRenderer
  {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // The "html.disable" client property makes Swing show text that starts with <html>
      // literally, so a term such as "<html><b>x" is shown as typed rather than rendered.
      putClientProperty("html.disable", Boolean.TRUE);
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      return this;
    }
  }

  /**
   * Opens the export panel alone in a window with three sample locales, for viewing its layout.
   */
  public static void main(String[] args) {
    JFrame main = new JFrame();
    main.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    ExportPanel panel = new ExportPanel();
    panel.setAvailableLocales(Arrays.asList(Locale.ENGLISH, Locale.GERMAN, Locale.ITALIAN));
    main.setContentPane(panel);
    main.pack();
    main.setVisible(true);
  }
}
