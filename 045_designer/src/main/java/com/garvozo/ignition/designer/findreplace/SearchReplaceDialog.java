/*
 * Provides a Swing window for finding text across the designer's search providers and rewriting
 * the matches. One dialog instance is reused through a static field. Each open rebuilds the target
 * checkboxes from the given providers. A search creates a SearchTask, which gets one executor per
 * selected target and runs them all concurrently; each batch of found objects is posted to the
 * event thread and appended to the results table. Selecting rows fills the current and preview
 * panes with HTML in which the matches are bolded. Replace rewrites each mutable object's text
 * with a regex built from the find text, after confirmation.
 */
package com.garvozo.ignition.designer.findreplace;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.CompoundProgressRangeModel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.ExpandCollapsePanel;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.PatternSearcher;
import com.garvozo.ignition.common.util.SimplePatternSearcher;
import com.garvozo.ignition.designer.gui.BrandedFrame;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.DefaultObjectConverter;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.TristateButtonModel;
import com.jidesoft.swing.TristateCheckBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The dialog in charge of the "Find Replace" function in the designer.
 */
public class SearchReplaceDialog extends BrandedFrame implements AsyncReplaceListener {
        
    /**
     * Vertical split that holds the results pane and the replace controls, with the target panel
     * inserted above them at index 0 when every provider is searchable.
     */
    private final JideSplitPane mainSplit = new JideSplitPane();
    private JTextField findText;
    private JTextField replaceText;

    private JScrollPane targetPanel;
    private SortableTable resultTable;
    private ResultsTableModel resultModel;
    private JButton btnReplace;
    private JButton btnReplaceAll;
    private JButton btnSkip;
    private JButton findActionButton;
    private CategorySectionBorder resultTitle;
    /**
     * Remembers that the user agreed to replace with blank text, so later blank replacements skip
     * that question; replace() clears it once the replacement text is non-blank again.
     */
    private boolean acceptBlank;

    private JLabel currentLabel;
    private JLabel previewLabel;
    private JProgressBar progressBar;

    /**
     * Shared by every executor of a search: getExecutor takes one task listener from it per
     * target, and SearchTask.initialize resets it before each search.
     */
    private final CompoundProgressRangeModel progressModel;

    /**
     * One entry per provider, rebuilt on every setupTargets call and kept in the same order as the
     * providers list.
     */
    private List<TargetSettings> settings;
    private List<SearchProvider> providers;
    /**
     * Ensures pack and centering happen only the first time the dialog is shown, so a reused
     * dialog keeps its current size and position.
     */
    private boolean hasInitialized = false;

    /**
     * Non-null while a search runs. The find action uses it to choose between cancelling and
     * starting a search, and searchFinished clears it on the event thread.
     */
    private SearchTask currentTask;
    
    /**
     * The single reused dialog. open assigns it after showing succeeds, and the windowClosed
     * listener clears it so the next open builds a fresh dialog.
     */
    private static SearchReplaceDialog CURRENT_DIALOG = null;
    
    /**
     * Show a search and replace dialog over the designer with all available search sources.
     * 
     * @param context the overall DesignerContext.
     */
    public static void open(DesignerContext context) {
        // Reuses the live dialog or constructs one. The targets are rebuilt from all providers on
        // every call, and the target panel is put back at the top of the split. The
        // single-provider overload removes that panel. Any exception is shown in an error dialog
        // instead of being thrown.
        try {
            SearchReplaceDialog dialog = Objects.requireNonNullElseGet(CURRENT_DIALOG, SearchReplaceDialog::new);
            dialog.setTitle(BundleUtil.i18n("Designer.Panels.SearchReplace.Title"));
            dialog.setupTargets(context.getSearchProviders());
            dialog.mainSplit.insertPane(dialog.targetPanel, 0);          
            dialog.open();
            // Assigned only after open() returns, so a failure above leaves the previous value in
            // place.
            CURRENT_DIALOG = dialog;
        }
        catch (Exception e) {
            ErrorUtil.showError(e);
        }
    }
    
    /**
     * Show a search replace dialog over the designer with a single provider.  To support multiple
     * provider searches use {@link #open(DesignerContext)}
     * 
     * @param context the global designer context
     * @param provider the single provider for this search.
     * @param searchObjects the objects to search over.
     */
    public static void open(DesignerContext context, SearchProvider provider, List<Object> searchObjects) {
        //open standard dialog to get configuration in place.
        open(context);
        // The dialog that open(context) just prepared; its targets are now replaced by this one
        // provider.
        SearchReplaceDialog dialog = CURRENT_DIALOG;
        
        // After this call settings holds exactly one entry, which is why settings.get(0) below
        // refers to this provider.
        dialog.setupTargets(List.of(provider));
        dialog.setTitle(BundleUtil.i18n("Designer.Panels.SearchReplace.Title") + 
            " - " + provider.selectedObjectsToString(searchObjects));
        // Hides the target chooser because the target is fixed. The check prevents removing the
        // results pane when the target panel is not the top pane.
        if(dialog.mainSplit.getPaneAt(0) == dialog.targetPanel) {
            dialog.mainSplit.removePane(0);
        }
        dialog.mainSplit.validate();
        // The executor receives these objects through TargetSettings.execute, and
        // updateResultTitle uses them for the contextual results title.
        dialog.settings.get(0).selectedObjects = searchObjects;
    }
    
    /**
     * Open the dialog and position it appropriately on top of the application frame.
     */
    protected void open() {        
        if(!hasInitialized) {
            pack();
            CommonUI.centerComponent(this);
            hasInitialized = true;
        }
        
        setVisible(true);
        
        // Don't allow it to get minimized
        EventQueue.invokeLater(() -> {
            if ((getState() & Frame.ICONIFIED) != 0) {
                setState(Frame.NORMAL);
            }
            toFront();
        });
    }

    /**
     * Private so instances come only from open. The window-closed listener notifies each target's
     * provider and clears the static instance. That event fires after dispose, whether dispose
     * comes from the close button or from the window's close operation.
     */
    private SearchReplaceDialog() {
        super(BundleUtil.i18n("Designer.Panels.SearchReplace.Title"));
        setPreferredSize(new Dimension(750, 729));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setLocation(100, 100);
        progressModel = new CompoundProgressRangeModel();
        initComponents();
        // The table is still empty, so Replace, Skip and Replace All all start disabled.
        updateReplaceEnabled(Collections.emptyList());

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                settings.forEach(s -> s.provider.notifySearchClosed());
                CURRENT_DIALOG = null;
            }
        });
    }

    /**
     * Initialize the layout of the panel.
     */
    @SuppressWarnings("unchecked")
    protected void initComponents() {


        findText = new JTextField();
        findText.setColumns(10);
        // Shared by the Find button and by Enter in the find field. While a task exists it cancels
        // that task, which matches the button reading Cancel during a search.
        final ActionListener doSearch = e -> {
            if (currentTask != null) {
                currentTask.cancelOperation();
            } else {
                executeSearch();
            }
        };
        findActionButton = new JButton(BundleUtil.i18n("words.find"));
        findActionButton.addActionListener(doSearch);
        findText.addActionListener(doSearch);

        mainSplit.setOrientation(JideSplitPane.VERTICAL_SPLIT);
        
        targetPanel = new JScrollPane();
        targetPanel.setBorder(new CategorySectionBorder("searchreplace.targetborder"));
        targetPanel.getVerticalScrollBar().setUnitIncrement(10);
        targetPanel.getVerticalScrollBar().setBlockIncrement(30);
        
        // Results go in first, then the controls; open later inserts the target panel above both
        // at index 0.
        mainSplit.add(initResultsTable());
        mainSplit.add(initControlPanel());

        // Two columns: the find field grows next to its button, and the split and the progress row
        // span both columns.
        JPanel contentPanel = new JPanel(new MigLayout("ins 16px"));
        
        contentPanel.add(findText, "growx, pushx");
        contentPanel.add(findActionButton, "wrap");
        contentPanel.add(mainSplit, "spanx 2, push, grow, wrap");
        contentPanel.add(initProgressPanel(), "spanx 2, pushx, growx");
        
        setContentPane(contentPanel);
    }
    
    private JPanel initResultsTable() {
        JPanel panel = new JPanel(new BorderLayout());

        resultModel = new ResultsTableModel();
        // Each cell value is the row's SearchObject (see getValueAt), so the comparator picks the
        // field by column index: 0 compares owner names, 1 compares names, and any other column
        // compares the text.
        resultTable = new SortableTable(new SortableTableModel(resultModel) {
            @Override
            @SuppressWarnings("unchecked,rawtypes")
            protected int compare(Object o1, Object o2, int column) {
                switch(column) {
                    case 0: return ((Comparable)((SearchObject) o1).getOwnerName()).compareTo(
                        ((SearchObject) o2).getOwnerName());
                    case 1: return ((Comparable)((SearchObject) o1).getName()).compareTo(
                        ((SearchObject) o2).getName());
                    default: return ((Comparable)((SearchObject) o1).getText()).compareTo(
                        ((SearchObject) o2).getText());
                }
            }
        });
        // The same renderer instance serves the SearchObject class and each of the three columns,
        // and it chooses what to draw by column index.
        resultTable.setDefaultRenderer(SearchObject.class, resultModel.getRenderer());

        // Registered with JIDE's static converter manager. The counter cycles 0, 1, 2, so three
        // consecutive conversions return the owner name, the name and then the text, and the
        // fourth call starts over with the owner name. The result therefore depends on how many
        // calls came before, not on which column is asked for.
        ObjectConverterManager.registerConverter(SearchObject.class, new DefaultObjectConverter() {
            int count = 0;
            @SuppressWarnings("unchecked")
            @Override
            public String toString(Object o, @SuppressWarnings("rawtypes") ConverterContext converterContext) {
                switch(count) {
                    case 0: 
                        count++;
                        return ((SearchObject)o).getOwnerName();
                    case 1:
                        count++;
                        return ((SearchObject)o).getName();
                    default:
                        count = 0;
                        return ((SearchObject)o).getText();
                }
            }
        });
        
        resultTable.getColumnModel().getColumn(0).setPreferredWidth(100);
        resultTable.getColumnModel().getColumn(1).setPreferredWidth(50);
        resultTable.getColumnModel().getColumn(2).setPreferredWidth(50);
        resultTable.getColumnModel().getColumn(0).setCellRenderer(resultModel.getRenderer());
        resultTable.getColumnModel().getColumn(1).setCellRenderer(resultModel.getRenderer());
        resultTable.getColumnModel().getColumn(2).setCellRenderer(resultModel.getRenderer());
        resultTable.setRowHeight(20);
        resultTitle = new CategorySectionBorder("");
        // A negative count selects the startup title. That branch does not read providers, which
        // has not been set yet at this point.
        updateResultTitle(-1);
        panel.setBorder(resultTitle);
        panel.add(new JScrollPane(resultTable), BorderLayout.CENTER);
        // Intermediate events during a drag are ignored, so the preview is rebuilt once the
        // selection settles.
        resultTable.getSelectionModel().addListSelectionListener(e -> {
            if(!e.getValueIsAdjusting()) {
                updateSelection();
            }
        });
        resultTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click locates the object only when exactly one row is selected; with
                // several rows selected it does nothing.
                if(e.getClickCount() == 2) {
                    List<SearchObject> objs = getSearchObjects(false);
                    
                    if(objs.size() == 1) {
                        objs.get(0).locate();
                    }
                }
            }
        });

        // The comparator and the renderer map fields by column index, so a fixed column order
        // keeps those mappings aligned with the headers.
        resultTable.getTableHeader().setReorderingAllowed(false);
        panel.setPreferredSize(new Dimension(300,200));
        return panel;
    }

    private Component initControlPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(new CategorySectionBorder("searchreplace.replace.bordertitle"));

        // Two equal columns put the current text and its preview side by side.
        panel.setLayout(new MigLayout("ins 0", "[50%][50%]"));

        JLabel lblReplace = new LocalizedLabel("searchreplace.labels.replace");
        panel.add(lblReplace, "split,span 2");

        replaceText = new JTextField();
        panel.add(replaceText, "growx,wrap");
        // Every edit to the replacement text rebuilds the preview for the selected row through
        // updateSelection.
        replaceText.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                SearchReplaceDialog.this.updateSelection();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                SearchReplaceDialog.this.updateSelection();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                 SearchReplaceDialog.this.updateSelection(); 
            }
        });

        replaceText.setColumns(10);

        JLabel lblCurrent = new LocalizedLabel("searchreplace.labels.current");
        panel.add(lblCurrent, "alignx left,aligny top");

        JLabel lblPreview = new LocalizedLabel("searchreplace.labels.preview");
        panel.add(lblPreview, "alignx left,aligny top, wrap");

        // Shows the selected text with its matches bolded. previewLabel shows the same text with
        // the replacement bolded in place of each match. updateReplaceEnabled switches both
        // backgrounds between white and the pane color.
        currentLabel = new JLabel("");
        currentLabel.setBackground(Color.WHITE);
        currentLabel.setOpaque(true);
        currentLabel.setMinimumSize(new Dimension(50, 100));

        JScrollPane currentPane = new JScrollPane(currentLabel);
        currentPane.setPreferredSize(new Dimension(100, 100));
        panel.add(currentPane, "width 100%,grow, pushy");

        previewLabel = new JLabel("");
        previewLabel.setBackground(Color.WHITE);
        previewLabel.setOpaque(true);
        previewLabel.setMinimumSize(new Dimension(50, 100));

        JScrollPane previewPane = new JScrollPane(previewLabel);
        previewPane.setPreferredSize(new Dimension(100, 100));
        panel.add(previewPane, "width 100%, grow,pushy, wrap");

        btnReplace = new JButton(BundleUtil.i18n("searchreplace.action.replace"));
        btnReplace.addActionListener(e -> replace(false));
        panel.add(btnReplace, "span 2, flowx, alignx right, split");

        btnSkip = new JButton(BundleUtil.i18n("searchreplace.action.skip"));
        btnSkip.addActionListener(e -> skipResult());
        panel.add(btnSkip, "span 2, flowx, alignx right, split");

        btnReplaceAll = new JButton(BundleUtil.i18n("searchreplace.action.replaceall"));
        btnReplaceAll.addActionListener(e -> replace(true));
        panel.add(btnReplaceAll, "alignx right,wrap");

        return panel;
    }
    
    private JPanel initProgressPanel() {

        // Driven by the shared compound model, so it reflects all targets together. It stays
        // hidden except while a search is running.
        progressBar = new JProgressBar(progressModel);
        progressBar.setVisible(false);
        progressBar.setMaximum(progressModel.getMaxValue());
        
        JButton closeButton = new JButton(new BaseAction("Actions.Close") {
            @Override
            public void actionPerformed(ActionEvent e) {
                doClose();
            }
        });

        JPanel buttonPane = new JPanel(new MigLayout("ins 0"));
        buttonPane.add(progressBar);
        buttonPane.add(closeButton, "pushx, ax trailing");

        return buttonPane;
    }
    
    /**
     * dispose triggers the windowClosed listener, which notifies the providers and clears the
     * static instance.
     */
    private void doClose() {
        setVisible(false);
        dispose();
    }

    /**
     * A negative count gives the startup title. With exactly one provider, the title includes that
     * provider's description of its selected objects and the count; otherwise only the count is
     * shown.
     */
    private void updateResultTitle(int results) {
        if (results < 0) {
            resultTitle.setTitle(BundleUtil.i18n("searchreplace.resultborder.startup"));
        }
        else {
            //this isn't screened for search size. Okay when there's one provider.
            if(providers.size() == 1) {
               String title = providers.get(0).selectedObjectsToString(settings.get(0).selectedObjects);
               resultTitle.setTitle(BundleUtil.i18n("searchreplace.resultborder.contextual.results", title, results));
            }
            else {
                resultTitle.setTitle(BundleUtil.i18n("searchreplace.resultborder.results", results));
            }
        }
    }

    /**
     * Rebuilds the target panel and settings list from scratch and registers this dialog as an
     * async replace listener on each provider. The Select All box overrides its next-state rule so
     * a user click only toggles between 0 and 1; the mixed state 2 is set only by code.
     */
    private void setupTargets(List<SearchProvider> providers) {        
        this.providers = providers;

        JPanel contentPanel = new JPanel(new MigLayout("ins 0", "[grow]"));
        
        final TristateCheckBox selectAll = new TristateCheckBox(BundleUtil.i18n("phrase.SelectAll")) {
            @Override
            protected ButtonModel createButtonModel() {
                return new TristateButtonModel() {
                    @Override
                    protected int getNextState(int state) {
                        if(state == 0) {
                            return 1;
                        }
                        else {
                            return 0;
                        }
                    }
                };
            }
        };
        
        //default to *
        selectAll.setSelected(true);
        
        // Runs after any target checkbox changes and recomputes the Select All state from all
        // targets.
        Runnable updateTristate = EDTUtil.memoize(() -> selectAll.setState(getSelectAllState()));
        
        // Pushes the Select All value to every target box. Each target box then passes it on to
        // its category boxes through modifyCategorySelection.
        Listen.toStateChange(selectAll, b -> 
            settings.forEach(setting -> setting.selectionBox.setSelected(b)));
        
        contentPanel.add(selectAll, "wrap");
        settings = new ArrayList<>();

        for(SearchProvider sp: providers) {
            TargetSettings ts = new TargetSettings(sp);
            settings.add(ts);
            contentPanel.add(ts.getComponent(), "wrap");
            Listen.toStateChange(ts.selectionBox, b -> updateTristate.run());
            // Lets asyncReplaceFinished refresh the table when a provider finishes a replacement
            // in the background.
            sp.addAsyncReplaceListener(this);
        }
        
        contentPanel.setBorder(null);
        targetPanel.setViewportView(contentPanel);
        mainSplit.resetToPreferredSizes();
    }

    /**
     * Returns 1 when every target is selected, 2 when only some are, and 0 when none are. For
     * example, with three targets and two selected, count is 2, which is neither 3 nor 0, so the
     * result is 2. An empty list gives 0 == 0, which yields 1.
     */
    private int getSelectAllState() {
        int count = settings.stream().mapToInt(setting -> setting.isSelected() ? 1 : 0).sum();
        if (count == settings.size()) {
            return 1;
        } else if (count > 0) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Blank find text is ignored. Otherwise the results are cleared and the find controls switch
     * to cancel mode. initialize then runs on this thread and blocks until each selected target
     * has produced its executor, and only after that does the task thread start the searches.
     */
    private void executeSearch() {
        if (StringUtils.isBlank(findText.getText())) {
            return;
        }

        resultModel.clear();

        findActionButton.setText(BundleUtil.i18n("words.cancel"));
        findText.setEnabled(false);
        
        currentTask = new SearchTask();
        currentTask.initialize();
        
        progressBar.setVisible(true);
        currentTask.start();
    }
    
    /**
     * Reached on the event thread through SearchTask.finished, whether the search completed,
     * failed or was cancelled.
     */
    private void searchFinished() {
        currentTask = null;
        progressBar.setVisible(false);
        
        findText.setEnabled(true);
        
        findActionButton.setText(BundleUtil.i18n("words.find"));
    }

    /**
     * Appends one batch from an executor. A null batch leaves the rows and title unchanged and
     * only schedules a repaint.
     */
    private void updateResults(List<SearchObject> results) {
        assert EventQueue.isDispatchThread();

        if (results != null) {
            resultModel.updateResults(results);
            updateResultTitle(resultModel.getRowCount());
        }

        EventQueue.invokeLater(this::repaint);
    }

    /**
     * With all set, every row is read by its index directly from the model, so the list follows
     * model order. Otherwise each selected view row is converted through getActualRowAt, so
     * sorting does not change which objects are returned.
     */
    private List<SearchObject> getSearchObjects(boolean all) {
        List<SearchObject> result = new ArrayList<>();
        if (all) {
            for (int r = 0; r < resultTable.getRowCount(); r++) {
                result.add(resultModel.getSearchObjectForRow(r));
            }
        } else {
            if (resultTable.getSelectedRowCount() > 0) {
                int[] rows = resultTable.getSelectedRows();

                for (int r : rows) {
                    result.add(resultModel.getSearchObjectForRow(resultTable.getActualRowAt(r)));
                }
            }
        }
        return result;
    }
    
    /**
     * After a Replace All, the whole table is refreshed; otherwise a cell update is fired for each
     * selected row index.
     */
    private void refreshSelectedValues(boolean all) {
        ResultsTableModel model = resultModel;
        
        if (all) {
            model.fireTableDataChanged();
        }
        else {
            int[] rows = resultTable.getSelectedRows();
            
            if(rows != null) {
                for (int r : rows) {
                    model.notifyReplaced(r);
                }
            }
        }
        
    }

    /**
     * With one row selected, the current pane shows the highlighted text, and the preview is
     * filled only when the object is mutable. With several rows it shows a count message, and with
     * none it is blank. The button states are then recomputed for the same selection.
     */
    private void updateSelection() {
        List<SearchObject> selected = getSearchObjects(false);
        
        if(selected.size() == 1) {
            currentLabel.setText(getHighlightedText(selected.get(0).getText(), null));

            if (selected.get(0).isMutable()) {
                String rTxt = replaceText.getText();
                previewLabel.setText(getHighlightedText(selected.get(0).getText(), rTxt));
            }
            else {
                previewLabel.setText("");
            }
        }
        else {
            currentLabel.setText(selected.isEmpty() ? "" : 
                BundleUtil.i18n("searchreplace.currentpreview.multipleselection", selected.size()));
            previewLabel.setText("");
        }
        updateReplaceEnabled(selected);
    }

    /**
     * Moves the selection one row down. With no selection the index is -1, so row 0 is selected;
     * when the last row is selected, the selection is cleared.
     */
    private void skipResult() {
        int row = resultTable.getSelectedRow();

        if (row < resultTable.getRowCount() - 1) {
            resultTable.setRowSelectionInterval(row + 1, row + 1);
            resultTable.scrollRowToVisible(row + 1);
        } else {
            resultTable.clearSelection();
        }
    }

    /**
     * The confirmation message counts only mutable objects; for example, three selected rows of
     * which two are mutable report 2. A blank replacement first needs its own confirmation, which
     * acceptBlank remembers. A single selected row skips the count confirmation and afterwards
     * advances to the next row. Objects that are not mutable are skipped, and a rejected value is
     * reported without stopping the loop.
     */
    protected void replace(boolean all) {
        String title;
        String msg;
        if (all) {
            title = BundleUtil.i18n("searchreplace.replace.confirmall.title");
            msg = BundleUtil.i18n("searchreplace.replace.confirmall.message", 
                resultModel.rows.stream().filter(SearchObject::isMutable).count());
        } else {
            title = BundleUtil.i18n("searchreplace.replace.confirmselected.title");
            msg = BundleUtil
                .i18n("searchreplace.replace.confirmselected.message", 
                    Arrays.stream(resultTable.getSelectionModel().getSelectedIndices())
                        .mapToObj(resultModel.rows::get)
                        .filter(SearchObject::isMutable).count());
        }
        
        boolean isOne = !all && resultTable.getSelectedRowCount() == 1;
        boolean isBlankReplacement = StringUtils.isBlank(replaceText.getText());
        
        if (isBlankReplacement) {
            if (!acceptBlank) {
                acceptBlank =
                    JOptionPane.showConfirmDialog(this,
                        BundleUtil.i18n("searchreplace.replace.empty.message"),
                        BundleUtil.i18n("searchreplace.replace.empty.title"),
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
            }
        }
        else if(acceptBlank) {
            acceptBlank = false;
        }
        if(!isBlankReplacement || acceptBlank) {
            if (isOne || 
                (JOptionPane.showConfirmDialog(this, msg, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)) {
                List<SearchObject> replaceObjects = getSearchObjects(all);

                for (SearchObject so : replaceObjects) {
                    if (so.isMutable()) {
                        String newText = getReplaceText(so.getText());

                        try {
                            so.setText(newText);
                        }
                        catch (IllegalArgumentException iae) {
                            ErrorUtil.showError(iae.getMessage(), 
                                BundleUtil.i18n("searchreplace.dialog.failure.title"), iae, true);
                        }
                    }
                }

                refreshSelectedValues(all);
            }
            // Reached even if the count confirmation was declined; with one row the confirmation
            // is skipped, so this follows the single replacement.
            if(isOne) {
                skipResult();
            }
        }
    }

    /**
     * Render the given text with all occurrences of the search parameters as HTML.
     * The text is escaped to prevent HTML injection.
     *
     * @param source   source string to process
     * @param replace  text shown in place of each match, or null to show the match itself
     * @return string with parameter matches bolded
     */
    private String getHighlightedText(String source, String replace) {
        // A null location array returns the source unchanged, as plain text rather than HTML.
        // Otherwise the text between matches is escaped, and each match, or the literal
        // replacement if one is given, is escaped and wrapped in bold. The pre tag keeps spaces
        // and newlines. Locations whose start lies outside the source are ignored.
        PatternSearcher.SubstringLocation[] locations = getPatternMatcher().find(source);
        StringBuilder sb = new StringBuilder();
        int lastPos = 0;
        if(locations == null) 
            return source;
        
        sb.append("<html><pre>");
        for(PatternSearcher.SubstringLocation l: locations) {
            if(l.start >= 0 && l.start < source.length()) {
                sb.append(StringEscapeUtils.escapeHtml4(source.substring(lastPos, l.start)));
                sb.append("<b>");
                sb.append(StringEscapeUtils.escapeHtml4(
                    Objects.requireNonNullElseGet(replace,() -> source.substring(l.start, l.end))));
                sb.append("</b>");
                lastPos = l.end;
            }
        }
        if(lastPos < source.length()) {
            sb.append(StringEscapeUtils.escapeHtml4(source.substring(lastPos)));
        }
        sb.append("</pre></html>");
        
        return sb.toString();
    }

    /**
     * Generate the result of performing the global pattern replacement
     * on a source object.
     *
     * @param sourceText    raw text to process
     * @return raw processed result.
     */
    private String getReplaceText(String sourceText) {
        // Backslashes are doubled first, and only then are dollar signs escaped, so the escaping
        // backslashes added for dollar signs are not doubled again. The result is that replaceAll
        // inserts the typed text literally; for example, typing $1 inserts "$1" rather than a
        // group reference.
        String replacePattern = replaceText.getText();
        return getPattern().matcher(sourceText).replaceAll(
            replacePattern.replace("\\", "\\\\").replace("$", "\\$"));
    }

    /**
     * The panes are greyed and replacing is disabled when there are no rows or when the single
     * selected object is not mutable. Otherwise, Replace needs at least one selected row, all of
     * them mutable. Skip needs either no selection or one row that is not the last. Replace All
     * needs at most one selected row, and the mutability check passes trivially when nothing is
     * selected. For example, with ten rows and the mutable last row selected, Replace and Replace
     * All are enabled and Skip is disabled.
     */
    private void updateReplaceEnabled(List<SearchObject> selected) {
        boolean hasResult = resultTable.getRowCount() > 0;
        boolean selectedMutable = selected.size() == 1 && selected.get(0).isMutable();
        if(!hasResult || (selected.size() == 1 && !selectedMutable)) {
            currentLabel.setBackground(getContentPane().getBackground());
            previewLabel.setBackground(getContentPane().getBackground());
            btnReplace.setEnabled(false);
            btnSkip.setEnabled(hasResult);
            btnReplaceAll.setEnabled(false);
        }
        else {
            boolean allMutable = selected.stream().allMatch(SearchObject::isMutable);
            int[] selRows = resultTable.getSelectedRows();


            currentLabel.setBackground(Color.WHITE);
            previewLabel.setBackground(Color.WHITE);

            btnReplace.setEnabled(selRows.length > 0 && allMutable);
            btnSkip.setEnabled(selRows.length == 0 || (selRows.length == 1 &&
                selRows[selRows.length - 1] < resultTable.getRowCount() - 1));
            btnReplaceAll.setEnabled(selRows.length <= 1 && allMutable);
        }
    }

    /**
     * Built fresh from the current find text, so each executor keeps the text as it was when its
     * search started.
     */
    private SearchObjectPredicate getSearchPredicate() {
        return new PatternSearchPredicate(getPatternMatcher());
    }

    private PatternSearcher getPatternMatcher() {
        return new SimplePatternSearcher(findText.getText());
    }

    /**
     * Reuses the searcher's pattern and flags but adds DOTALL for replacement.
     */
    protected Pattern getPattern() {
        Pattern simplePatternSearch = new SimplePatternSearcher(findText.getText()).getPattern();
        // let '.' also match line terminators
        return Pattern.compile(simplePatternSearch.pattern(), simplePatternSearch.flags() | Pattern.DOTALL);
    }

    /**
     * The full refresh clears the table selection, so the selection bounds are saved first and
     * restored afterwards as one contiguous range; for example, selected rows 2 and 5 come back as
     * rows 2 through 5.
     */
    @Override
    public void asyncReplaceFinished() {
        int min = resultTable.getSelectionModel().getMinSelectionIndex();
        int max = resultTable.getSelectionModel().getMaxSelectionIndex();
        refreshSelectedValues(true);
        if (min >= 0 && max >= 0) {
            resultTable.setRowSelectionInterval(min, max);
        }
    }

    /**
     * One provider's entry in the target panel: a main checkbox, the provider name, an optional
     * link for choosing objects, and one checkbox per category. It is also the handler through
     * which the provider returns the chosen objects.
     */
    @SuppressWarnings("serial")
    protected class TargetSettings implements SearchProvider.SelectedObjectsHandler {
        private final SearchProvider provider;
        private ExpandCollapsePanel topPanel;
        private TristateCheckBox selectionBox;

        private final List<CategoryBox> subCategoryBoxes;
        private JideButton objectSelectionButton = null;
        private List<Object> selectedObjects = null;
        /**
         * Guards that break the feedback loop between the main box and the category boxes while
         * one side is updating the other.
         */
        private boolean blockSubcatEvent = false;
        private boolean blockMainEvent = false;
        
        TargetSettings(SearchProvider prov) {
            subCategoryBoxes = new ArrayList<>();
            provider = prov;
            initComponents();
        }

        @SuppressWarnings("serial")
        protected void initComponents() {

            JPanel sectionTitle = new JPanel(new MigLayout("ins 0, gapx 0"));

            // Same toggle rule as Select All: a click moves between 0 and 1 only, and state 2 is
            // set by updateForCategorySelection.
            selectionBox = new TristateCheckBox() {
                @Override
                protected ButtonModel createButtonModel() {
                    return new TristateButtonModel() {

                        @Override
                        protected int getNextState(int state) {
                            //disallow "Unknown" state.
                            if(state == 0) {
                                return 1;
                            }
                            else {
                                return 0;
                            }
                        }
                    };
                }
            };
            selectionBox.addItemListener(e -> modifyCategorySelection());
            selectionBox.setSelected(true);
            sectionTitle.add(selectionBox);

            sectionTitle.add(new HeaderLabel(provider.getName()));

            // The link exists only for providers with selectable objects;
            // updateSelectedObjectsButton checks for the null case.
            if (provider.hasSelectableObjects()) {
                objectSelectionButton = new JideButton();
                objectSelectionButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
                objectSelectionButton.setIcon(IconUtil.getRootIcon("dropdown.png"));
                objectSelectionButton.setHorizontalTextPosition(JideButton.LEFT);
                objectSelectionButton.addActionListener(e -> selectObjects());
                sectionTitle.add(objectSelectionButton, "w pref+5px");
            }
            updateSelectedObjectsButton();

            JPanel internalPanel = new JPanel(new MigLayout("fill, ins 0 29 0 0"));

            // A null category list is treated as empty.
            List<Object> cats =
                (provider.getCategories() == null) ? Collections.emptyList() : provider.getCategories();
            for (Object e : cats) {
                CategoryBox cb = new CategoryBox(e);
                cb.setSelected(true);
                cb.addItemListener(e1 -> updateForCategorySelection());
                subCategoryBoxes.add(cb);
                internalPanel.add(cb);
            }

            // With no categories there is nothing to expand, so the panel gets no body, and a
            // 13-pixel left inset is applied below instead.
            if(subCategoryBoxes.isEmpty()) {
                internalPanel = null;
            }

            topPanel = new ExpandCollapsePanel(internalPanel, sectionTitle);
            topPanel.setExpanded(true);
            
            if(internalPanel == null) {
                topPanel.setBorder(new EmptyBorder(0, 13, 0, 0));
            }
        }

        /**
         * Copies the main box value to every category box. blockSubcatEvent stops their listeners
         * from recomputing the main state after each single change. The whole method is skipped
         * while blockMainEvent is set, that is, while the main box is itself being updated from
         * the categories.
         */
        private void modifyCategorySelection() {
            if(!blockMainEvent) {
            
                blockSubcatEvent = true;
                try {
                    boolean isSelect = selectionBox.isSelected();

                    for (CategoryBox cb : subCategoryBoxes) {
                        cb.setSelected(isSelect);
                    }
                }
                finally {
                    blockSubcatEvent = false;
                }
            }
        }
        
        /**
         * Derives the main box state from the category boxes: none checked gives 0, all give 1,
         * and a partial count gives 2. For example, one of four boxes checked gives 2.
         */
        private void updateForCategorySelection() {
            if(blockSubcatEvent) return;
            blockMainEvent = true;
            try {

                int catCnt = getSelectedCategories().size();
                int nextState;
                if(catCnt == 0) {
                    nextState = 0;
                }
                else if(catCnt == subCategoryBoxes.size()) {
                    nextState = 1;
                }
                else {
                    nextState = 2;
                }

                selectionBox.setState(nextState);
            }
            finally {
                blockMainEvent = false;
            }
        }

        public JComponent getComponent() {
            return topPanel;
        }

        private Collection<Object> getSelectedCategories() {
            List<Object> selected = new ArrayList<>();
            for (CategoryBox cb : subCategoryBoxes) {
                if (cb.isSelected()) {
                    selected.add(cb.getValue());
                }
            }

            return selected;
        }
        
        /**
         * When categories exist, the target counts as selected whenever any category is checked,
         * whatever the main box shows; without categories, the main box decides.
         */
        public boolean isSelected() {
            if(!subCategoryBoxes.isEmpty()) {
                return !getSelectedCategories().isEmpty();
            }
            else {
                return selectionBox.isSelected();
            }
        }
        
        /**
         * Called on a pool thread from ExecutorManager.init. It attaches the listener, then
         * initializes the executor with the checked categories and the chosen objects, which are
         * null if none were chosen.
         */
        SearchExecutor execute(SearchResultsListener listener) {
            SearchExecutor executor = getExecutor();
            if(listener != null) {
                executor.addResultsListener(listener);
            }

            executor.initialize(getSelectedCategories(), selectedObjects);
            return executor;
        }
        
        @SuppressWarnings("unchecked")
        protected void selectObjects() {
            provider.selectObjects(this);
        }

        /**
         * Shows value.toString() as its label and keeps the original value to pass to the
         * executor.
         */
        protected class CategoryBox extends JCheckBox {
            private final Object value;

            CategoryBox(Object value) {
                super(value.toString());
                this.value = value;
            }

            public Object getValue() {
                return value;
            }
        }

        @Override
        public void setSelectedObjects(List<Object> objects) {
            selectedObjects = objects;
            updateSelectedObjectsButton();
        }

        private void updateSelectedObjectsButton() {
            if (objectSelectionButton != null) {
                objectSelectionButton.setText(provider.selectedObjectsToString(selectedObjects));
            }
        }

        public Frame getParentFrame() {
            return SearchReplaceDialog.this;
        }

        @Override
        public JComponent getSelectionComponent() {
            return objectSelectionButton;
        }

        @Override
        public List<Object> getPreviousSelection() {
            return selectedObjects;
        }

        /**
         * Uses the provider's own executor when one is offered, and otherwise a default one.
         * Either way it gets a new task listener from the shared progress model, so the bar
         * combines every target's progress.
         */
        SearchExecutor getExecutor() {
            SearchObjectPredicate p = SearchReplaceDialog.this.getSearchPredicate();
            SearchExecutor e = provider.getExecutor(p).orElse(new DefaultSearchExecutor(p, provider));
            e.setProgressListener(SearchReplaceDialog.this.progressModel.createNewTaskListener());
            return e;
        }
    }

    /**
     * Preferred search predicate. Simple pattern
     */
    protected class PatternSearchPredicate implements SearchObjectPredicate {

        PatternSearcher searcher;
        PatternSearchPredicate(PatternSearcher searcher) {
            this.searcher = searcher;
        }

        @Override
        public boolean test(SearchObject input) {
            // SearchObject has not been acquired correctly
            if (input == null) {
                return false;
            }

            String text = input.getText();
            // do not match null
            if (text == null) {
                return false;
            }

            Object[] res = searcher.find(text);
            return res != null && res.length > 0;
        }

        @Override
        public String getPatternText() {
            return SearchReplaceDialog.this.findText.getText();
        }
    }

    /**
     * Each row holds one SearchObject, and every cell of that row returns the whole object; the
     * renderer and the comparator choose the field shown by column index.
     */
    protected static class ResultsTableModel extends AbstractTableModel {
        private List<SearchObject> rows = new ArrayList<>();
        private final Renderer renderer = new Renderer();

        ResultsTableModel() {
        }

        /**
         * Replaces the list reference itself. clear passes a fresh ArrayList, so the addAll in
         * updateResults works on a list that can grow.
         */
        public void setResults(List<SearchObject> results) {
            rows = results;
            fireTableDataChanged();
        }

        void updateResults(List<SearchObject> more) {
            rows.addAll(more);
            fireTableDataChanged();
        }

        public TableCellRenderer getRenderer() {
            return renderer;
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return SearchObject.class;
        }

        void notifyReplaced(int row) {
            fireTableCellUpdated(row, 3);
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return BundleUtil.i18n("searchreplace.resulttable.columns.location");
                case 1:
                    return BundleUtil.i18n("searchreplace.resulttable.columns.property");
                case 2:
                    return BundleUtil.i18n("searchreplace.resulttable.columns.value");
                default:
                    return "";
            }
        }

        @Override
        public int getRowCount() {
            return rows == null ? 0 : rows.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return rows.get(rowIndex);
        }

        SearchObject getSearchObjectForRow(int index) {
            return rows.get(index);
        }

        public void clear() {
            setResults(new ArrayList<>());
        }

        /**
         * The base call applies the selection colors, and then the text and icon are chosen by
         * column. Multi-line text is cut to 45 characters, with newlines shown as \n, and the line
         * count is the number of newline characters, so "a\nb\nc" reports 2. Objects that are not
         * mutable are drawn in a muted color unless selected.
         */
        protected static class Renderer extends DefaultTableCellRenderer
        {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                                                           boolean isSelected, boolean hasFocus,
                                                           int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                SearchObject so = (SearchObject)value;

                Icon icon = null;
                String text = "";

                if (so != null) {
                    switch (column) {
                        case 0:
                            text = so.getOwnerName();
                            icon = so.getIcon();
                            break;
                        case 1:
                            text = so.getName();
                            break;
                        case 2:
                            text = so.getText();
                            if(text != null && text.indexOf('\n') != -1) {
                                int lineCount = StringUtils.countMatches(text, "\n");
                                text = BundleUtil.i18n("searchreplace.resulttable.multilinedisplay", 
                                    StringUtils.abbreviate(text, 45).replace("\n", "\\n"), lineCount);
                            }
                            break;
                        default:
                            break;
                    }
                }

                setText(text);
                setToolTipText(text);
                setIcon(icon);

                if (so == null || so.isMutable()) {
                    setForeground(isSelected ? Color.WHITE : Color.BLACK);
                }
                else {
                    setForeground(isSelected ? Color.WHITE : IgnitionLookAndFeel.Colors.Base700);
                }
                return this;
            }
        }
    }
    
    /**
     * initialize runs on the calling thread before start. Any exception from it is stored and
     * rethrown in run, so it reaches the same error path. found is called from executor threads
     * and moves each batch onto the event thread.
     */
    protected class SearchTask extends Thread implements SearchResultsListener {
        Exception initEx = null;
        ExecutorManager executors;
        SearchTask() {
            super("Designer-Search-Task");
        }
        
        public void initialize() {
            try {
                progressModel.reset();

                executors = new ExecutorManager(settings);
                executors.init();
            }
            catch(Exception e) {
                initEx = e;
            }
        }
        
        /**
         * Cancels the progress model and any running futures. Before search() has run,
         * runningFutures is empty, so only the progress model is affected.
         */
        void cancelOperation() {
            progressModel.cancelOperations();
            executors.cancel();
        }
        
        @Override
        public void run() {
            try {
                if(initEx != null) {
                    throw initEx;
                }
                // Returns as soon as the searches are scheduled. finished runs once every future
                // completes, whether normally, with an error or by cancellation.
                executors.search().whenComplete((r, e) -> finished());
            }
            catch(Exception e) {
                ErrorUtil.showError(e);
                finished(); 
            }
        }
        
        protected void finished() {
            SearchReplaceDialog dialog = SearchReplaceDialog.this;
            EventQueue.invokeLater(dialog::searchFinished);
        }

        @Override
        public void found(List<SearchObject> results) {
            EventQueue.invokeLater(() -> updateResults(results));
        }

        /**
         * Holds the executors for one search. init creates them in parallel for the selected
         * targets and waits for all of them, so a failure appears as an exception that initialize
         * stores.
         */
        private class ExecutorManager {
            private final List<TargetSettings> settings;
            private final Queue<SearchExecutor> executors = new ConcurrentLinkedQueue<>();
            /**
             * Starts empty so that cancelling before search() does nothing.
             */
            private List<CompletableFuture<Void>> runningFutures = Collections.emptyList();

            ExecutorManager(List<TargetSettings> settings) {
                this.settings = settings;
            }

            void init() throws Exception {
                CompletableFuture.allOf(settings.stream()
                        .filter(TargetSettings::isSelected)
                        .map(ts -> CompletableFuture.supplyAsync(() -> ts.execute(SearchTask.this))
                                .whenComplete((executor, e) -> executors.add(executor)))
                .toArray(CompletableFuture[]::new)).get();
            }

            /**
             * Starts one async task per executor and records the futures for cancel. The combined
             * future completes when all of them finish; with no executors it completes at once, so
             * the search ends immediately.
             */
            CompletableFuture<Void> search() {
                return CompletableFuture.allOf((runningFutures = executors.stream()
                        .map(e -> CompletableFuture.runAsync(e::search))
                        .collect(Collectors.toList()))
                .toArray(new CompletableFuture[0]));
            }

            void cancel() {
                runningFutures.forEach(f -> f.cancel(true));
            }
        }
    }



}
