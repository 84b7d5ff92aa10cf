/*
 * Designer sub-editor panel for test-running a named query. It shows a parameter table, a
 * sample-size checkbox and limit spinner, an execute button, a results table and a CSV export
 * button. The constructor builds the widgets, then update() syncs their enabled states with the
 * query and the panel, then the listeners are wired. Execute copies the query, fills in the
 * default datasource if needed, and runs it on a SwingWorker whose done() loads the results table.
 * CSV export first writes the table into the shared static stringWriter and then opens the save
 * dialog, whose approve listener copies that text to the chosen file.
 */
package com.garvozo.ignition.designer.db.namedquery.workspace;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LoadingIcon;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.ListMap;
import com.garvozo.ignition.common.util.csv.CSVWriter;
import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.designer.db.namedquery.ParameterChoiceTable;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.grid.JideTable;
import com.jidesoft.swing.JideScrollPane;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSplitPaneLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class NamedQueryTestingPanel extends JPanel implements NamedQueryResourceEditor.NamedQuerySubEditor {
    //================== Constants and Variables ================================================

    private final static int INITIAL_LIMIT = 100;
    /**
     * With INITIAL_LIMIT and STEP_LIMIT these define the spinner range: starts at 100, steps by
     * 100, from 1 up to Integer.MAX_VALUE.
     */
    private final static int MAX_LIMIT = Integer.MAX_VALUE;
    private final static int MIN_LIMIT = 1;
    private final static int STEP_LIMIT = 100;
    /**
     * update() clamps the visible parameter rows between these two bounds when sizing the
     * parameter scroll pane.
     */
    private final static int MIN_PARAM_ROWS = 5;
    private final static int MAX_PARAMETER_ROWS = 10;
    private final JFileChooser fileChooser = new JFileChooser();
    /**
     * Static, so one writer is shared by every panel instance. queryResultsToCsv replaces it on
     * each export, and the file chooser listener reads it when the user approves a file.
     */
    private static StringWriter stringWriter;

    private final DesignerContext context;

    //================== Members ===========================================================

    private String namedQueryPath = null;

    private NamedQuery namedQuery;

    private ParameterChoiceTable paramTable;

    private JideScrollPane paramScrollPane;
    /**
     * Shown instead of the parameter scroll pane when the table has no rows; update() toggles the
     * two.
     */
    private final JLabel noParams = new JLabel(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.TestParameters.NoParams")); //$NON-NLS-1$ //$NON-NLS-1$
    private JCheckBox enableSampleSize;

    // Config panel
    private JSpinner limitSpinner;
    /**
     * Backs limitSpinner; its value is written back to the query's max return size by the change
     * listener.
     */
    private final SpinnerModel spinnerModel = new SpinnerNumberModel(INITIAL_LIMIT,MIN_LIMIT,MAX_LIMIT,STEP_LIMIT);
    private JButton executeButton;

    private JLabel loadingLabel;
    private LoadingIcon loadingIcon;
    private JideTable resultsTable;
    /**
     * Worker for the current execution; replaced on every execute.
     */
    private SwingWorker<Dataset, Void> execTask;
    private JLabel fetchedLabel;
    private JButton toCsvButton;

    /**
     * Wall-clock bounds of an execution, used only for the elapsed time shown in fetchedLabel.
     */
    private long startTime;
    private long endTime;

    /**
     * Delegates with an empty query path for the parameter table.
     */
    @Deprecated
    NamedQueryTestingPanel(NamedQuery namedQuery, DesignerContext context){
        this("",namedQuery, context); //$NON-NLS-1$
    }

    /**
     * Order matters: initComponents must create the widgets before update() touches them.
     * Listeners are added after update() so that setting the spinner and checkbox from the query
     * does not fire writes back into it. context is set last; none of the earlier steps read it.
     */
    NamedQueryTestingPanel(String namedQueryPath, NamedQuery namedQuery, DesignerContext context) {
        super(new MigLayout("fillx, wrap")); //$NON-NLS-1$
        this.namedQueryPath = namedQueryPath;
        initComponents(namedQuery);
        update(namedQuery);
        addListeners();
        this.context = context;

    }

    /**
     * Initialized before the constructor body runs, so it exists when initComponents registers the
     * parameter table, execute button and checkbox with it.
     */
    private final transient ComponentEnabledPropertySupport enabledPropertySupport = new ComponentEnabledPropertySupport();

    /**
     * Forwards the state to the registered components as well as to the panel. getEnabledState
     * later reads the panel state to gate individual widgets.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        enabledPropertySupport.setEnabled(isEnabled);
        super.setEnabled(isEnabled);
    }

    @SuppressWarnings("deprecation")
    private void initComponents(NamedQuery namedQuery) {
        this.namedQuery = namedQuery;
        JLabel parameterLabel = HeaderLabel.forKey("NamedQueryWorkspace.TestPanel.TestParameters"); //$NON-NLS-1$

        // Parameter table
        paramTable = new ParameterChoiceTable();
        // Adds 5 pixels to each row's height.
        paramTable.setRowHeight(paramTable.getRowHeight() + 5);         // Give rows some vertical padding

        paramScrollPane = new JideScrollPane(paramTable);

        noParams.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.TestParameters.NoParamsTT")); //$NON-NLS-1$
        noParams.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel paramPanel = new JPanel(new MigLayout("fill")); //$NON-NLS-1$
        // hidemode 3 makes whichever of these two is invisible take no space, so the visible one
        // fills the cell alone.
        paramPanel.add(noParams, "push, grow, hidemode 3"); //$NON-NLS-1$
        paramPanel.add(paramScrollPane, "push, grow, hidemode 3"); //$NON-NLS-1$

        enableSampleSize = new JCheckBox(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.SampleSize.Enable")); //$NON-NLS-1$
        enableSampleSize.setSelected(namedQuery.isUseMaxReturnSize());

        limitSpinner = new JSpinner(spinnerModel);
        // Spinner and checkbox start from the query's stored settings; no listener is attached
        // yet, so this does not write back.
        limitSpinner.setValue((int) namedQuery.getMaxReturnSize());
        ((JSpinner.DefaultEditor) limitSpinner.getEditor()).getTextField().setColumns(5);

        resultsTable = new JideTable();

        // executeAction is a field initializer, so it is already built when this runs.
        executeButton = new JButton(executeAction);
        executeButton.setText(BundleUtil.i18n("NamedQueryWorkspace.Testing.Execute")); //$NON-NLS-1$

        loadingIcon = new LoadingIcon();
        loadingLabel = new JLabel(loadingIcon);
        loadingLabel.setVisible(false);

        fetchedLabel = new JLabel();
        toCsvButton = new JButton(BundleUtil.i18n("NamedQueryWorkspace.Testing.Export")); //$NON-NLS-1$
        toCsvButton.setEnabled(false);

        JPanel upperPanel = new JPanel(new MigLayout("fill, ins 0, wrap")); //$NON-NLS-1$
        JPanel lowerPanel = new JPanel(new MigLayout("fill, ins 0, wrap")); //$NON-NLS-1$

        JideSplitPane vertSplitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        vertSplitPane.setShowGripper(true);
        vertSplitPane.setOneTouchExpandable(false);
        ((JideSplitPaneLayout) vertSplitPane.getLayout()).setResetWhenInvalidate(true);

        // layout logic
        upperPanel.add(parameterLabel, "gapleft 5px"); //$NON-NLS-1$

        upperPanel.add(paramPanel, "push, grow"); //$NON-NLS-1$

        // split makes the following controls share this cell so they sit on one row.
        upperPanel.add(enableSampleSize,"gapleft 3px, split 5"); //$NON-NLS-1$
        upperPanel.add(limitSpinner);
        upperPanel.add(executeButton, "gapleft 60"); //$NON-NLS-1$
        upperPanel.add(toCsvButton,"gapleft 10px, gapbottom 20px"); //$NON-NLS-1$

        JPanel resultsPanel = new JPanel();
        resultsPanel.add(new HeaderLabel(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.Results"))); //$NON-NLS-1$
        resultsPanel.add(loadingLabel);

        lowerPanel.add(resultsPanel,"gapleft 7px, wrap"); //$NON-NLS-1$
        // Gives the results scroll pane a preferred height of 150 so it stays visible under the
        // split.
        lowerPanel.add(new JideScrollPane(resultsTable), "h :150:, gapleft 7px, gapright 5px,  push, grow"); //$NON-NLS-1$
        lowerPanel.add(fetchedLabel, "gapleft 10px"); //$NON-NLS-1$

        vertSplitPane.add(upperPanel, "flexible"); //$NON-NLS-1$
        vertSplitPane.add(lowerPanel, "vary"); //$NON-NLS-1$

        add(vertSplitPane, "push, grow"); //$NON-NLS-1$

        enabledPropertySupport.add(paramTable,
                executeButton,
                enableSampleSize);
    }

    /**
     * Refreshes every widget from the given query. It is called on construction, from updatePanel
     * and on each activation. The enabled state of each control combines the query's settings with
     * the panel's own enabled state through getEnabledState.
     */
    private void update(NamedQuery namedQuery) {
        this.namedQuery = namedQuery;
        setEnabled(true);

        // Parameter rows come from the query and its path; the row count decides which of noParams
        // and the scroll pane is shown.
        paramTable.update(namedQueryPath,namedQuery);
        if (paramTable.getRowCount() == 0) {
            noParams.setVisible(true);
            paramScrollPane.setVisible(false);
        }
        else {
            noParams.setVisible(false);
            paramScrollPane.setVisible(true);
            int headerHeight = paramTable.getRowHeight() - 1;
            // Example with a row height of 20: 3 parameters are raised to 5 rows giving 100, 14
            // are capped at 10 rows giving 200. The header adds 19, so the preferred heights are
            // 119 and 219.
            int dataHeight = paramTable.getRowHeight() * Math.max(Math.min(namedQuery.getParameters().size(), MAX_PARAMETER_ROWS), MIN_PARAM_ROWS);
            Dimension size = new Dimension(paramTable.getWidth(), headerHeight + dataHeight);
            paramScrollPane.setPreferredSize(size);
        }
        // The sample-size checkbox is enabled only for plain Query types; other types keep it
        // disabled with an explanatory tooltip.
        if (namedQuery.getType() == NamedQuery.Type.Query) {
            enableSampleSize.setEnabled(getEnabledState(true));
            enableSampleSize.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.SampleSize.Desc")); //$NON-NLS-1$
            limitSpinner.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.SampleSize.Desc")); //$NON-NLS-1$
        }
        else {
            enableSampleSize.setEnabled(false);
            enableSampleSize.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.SampleSize.Disable.Tooltip")); //$NON-NLS-1$
            limitSpinner.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.SampleSize.Desc")); //$NON-NLS-1$
        }

        // Execute is available only when the query itself is enabled and the panel is enabled.
        if (namedQuery.isEnabled()) {
            executeButton.setEnabled(getEnabledState(true));
            executeButton.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Testing.Execute.Tooltip.Enabled")); //$NON-NLS-1$
        }
        else {
            executeButton.setEnabled(false);
            executeButton.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Testing.Execute.Tooltip.Disabled")); //$NON-NLS-1$
        }

        // The spinner needs all three: Query type, checkbox selected and panel enabled.
        limitSpinner.setEnabled(getEnabledState(shouldEnableLimit()));

    }

    /**
     * Replaces the named query shown by this panel and refreshes it.
     *
     * @param nq the named query to show
     */
    void updatePanel(NamedQuery nq){
        namedQuery = nq;
        update(nq);
    }

    //================== Listeners and Event Handlers ===================================================

    private void addListeners() {
        // Writes the flag straight onto namedQuery, the object passed to update(), and
        // re-evaluates whether the spinner may be edited.
        enableSampleSize.addActionListener(e -> {
            namedQuery.setUseMaxReturnSize(enableSampleSize.isSelected());
            limitSpinner.setEnabled(getEnabledState(shouldEnableLimit()));
        });

        // Fires for typed values and arrow clicks alike, keeping the query's max return size in
        // step with the spinner.
        limitSpinner.addChangeListener(e -> // This handles the limit spinner including arrows.
                namedQuery.setMaxReturnSize(TypeUtilities.toLong(limitSpinner.getValue())));

        toCsvButton.addActionListener(e -> queryResultsToCsv(this.resultsTable));
        // Runs when the save dialog from promptUserWriteCsvToFile is approved. Directories and
        // unwritable files are rejected with an error. An existing file needs an overwrite
        // confirmation; a null answer from showConfirm is not FALSE, so it proceeds.
        fileChooser.addActionListener(e -> {
            if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
                File file = fileChooser.getSelectedFile();
                String fileName = fileChooser.getSelectedFile().getName();
                if (file.exists() && !file.isFile()) {
                    ErrorUtil.showError(BundleUtil.i18n("NamedQueryWorkspace.Testing.Exception.FileIsDir")); //$NON-NLS-1$
                }
                else if (file.exists() && (!file.canWrite())) {
                    ErrorUtil.showError(BundleUtil.i18n("NamedQueryWorkspace.Testing.Exception.NoPermissions")); //$NON-NLS-1$
                }
                else if (file.exists() && Boolean.FALSE.equals(ErrorUtil.showConfirm(BundleUtil.i18n("NamedQueryWorkspace.Testing.Exception.ConfirmOverwriteTitle"),  //$NON-NLS-1$
                        BundleUtil.i18n("NamedQueryWorkspace.Testing.Exception.ConfirmOverwrite")))) { //$NON-NLS-1$
                    return;
                }
                else {

                    // Names without a .csv ending, checked case-insensitively, get the extension
                    // appended: "report" becomes "report.csv" while "data.CSV" is kept. The
                    // appended name gets its own overwrite check.
                    if (!fileName.toLowerCase().endsWith(".csv")) { //$NON-NLS-1$
                        try {
                            File newFile = new File(fileChooser.getSelectedFile().getPath() + ".csv"); //$NON-NLS-1$

                            if (newFile.exists() && Boolean.FALSE.equals(ErrorUtil.showConfirm(BundleUtil.i18n("NamedQueryWorkspace.Testing.Exception.ConfirmOverwriteTitle"), //$NON-NLS-1$
                                    BundleUtil.i18n("NamedQueryWorkspace.Testing.Exception.ConfirmOverwrite")))) { //$NON-NLS-1$
                                return;
                            }
                            else {
                                file = newFile;
                            }
                        }
                        catch (Exception ex) {
                            // The error is shown and the original, unextended file is used.
                            ErrorUtil.showError(ex);
                            // Still attempt to write the file even if it doesn't have a .csv extension.
                        }
                    }

                    try {
                        // Creates missing parent folders and the file. A failure is reported, but
                        // the write below is still attempted.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    catch (IOException ioex) {
                        ErrorUtil.showError(ioex);
                    }

                    try {
                        // Copies the CSV text prepared by queryResultsToCsv into the chosen file.
                        FileUtils.writeStringToFile(file,stringWriter.toString());
                    }
                    catch (Exception ex) {
                        ErrorUtil.showError(ex);
                    }
                }
            }
        });
    }

    /**
     * True only for Query-type queries with the sample-size box ticked. Callers still pass this
     * through getEnabledState.
     */
    private boolean shouldEnableLimit() {
        boolean rightQueryType = namedQuery.getType() == NamedQuery.Type.Query;

        return (rightQueryType && enableSampleSize.isSelected());
    }

    //======================= Administrative ============================================================

    @Override
    public void commitChanges(NamedQuery namedQuery) {
    }

    /**
     * Re-runs update with the current query so the parameter table and enabled states match it
     * whenever the panel becomes active.
     */
    @Override
    public void onActivate() {
        update(namedQuery);
    }

    @Override
    public void onDeactivate() {
    }

    //======================= Inner Classes =============================================================

    /**
     * Perform the task of actually executing a query, or rather, more correctly, our best attempt to retrieve the correct parameter data from the table.
     */
    private final AbstractAction executeAction = new AbstractAction(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.Execute")) { //$NON-NLS-1$
        // Locks the buttons, shows the spinner and empties the results, then runs the query off
        // the event thread. Execute is re-enabled either in done() or on the early return for a
        // missing default datasource. The CSV button stays disabled until a result with rows
        // arrives.
        @Override
        public void actionPerformed(ActionEvent event) {
             executeButton.setEnabled(false);
             toCsvButton.setEnabled(false);
             showLoading();
             clearTable();

            // If the user has pressed the execute button whilst in cell edit mode, commit the change before trying to collect the args. This holds true for other events
            // that do stuff with values before the cell edit has been committed.
            if (paramTable.isEditing()) {
                // Stops any editing in column 3 of the selected row so the value being typed is
                // committed before coerceArgs reads the table.
                paramTable.getCellEditor(paramTable.getSelectedRow(), 3).stopCellEditing();
            }

            startTime = System.currentTimeMillis();

            // nq is built from namedQuery, and the default datasource is set only on nq, leaving
            // the edited query's database value untouched.
            NamedQuery nq = new NamedQuery(namedQuery);
            if (StringUtils.isEmpty(nq.getDatabase())) {
                // An empty datasource name means use the default one
                String default_database = context.getDefaultDatasourceName();
                // With no default datasource the run is abandoned; the loading indicator is hidden
                // and execute is re-enabled by hand because done() never runs.
                if (default_database == null) {
                    ErrorUtil.showError(BundleUtil.i18n("NamedQueryWorkspace.Testing.NoDefault")); //$NON-NLS-1$
                    hideLoading();
                    executeButton.setEnabled(true);
                    return;
                }

                // Even though we used the default datasource name to test, it will get serialized as ""
                nq.setDatabase(default_database);

            }

            // doInBackground runs on a worker thread and done() on the event dispatch thread, so
            // all table and label updates happen in done().
            execTask = new SwingWorker<>() {
                @Override
                protected Dataset doInBackground() throws Exception {
                    Object result = context.getNamedQueryManager().execute(context.getProjectName(),nq,coerceArgs(),false,true,null, false);
                    // A non-Dataset result, such as a single number, is wrapped in a one-row,
                    // one-column dataset named "result", so the table can always show it.
                    if (!(result instanceof Dataset)) {
                        result = DatasetBuilder.newBuilder()
                                .colTypes(new Class[]{Object.class})
                                .colNames(new String[]{"result"}) //$NON-NLS-1$
                                .addRow(new Object[]{result})
                                .build();
                    }
                    return (Dataset) result;
                }

                /**
                 * Show the results in the table if necessary, and also handle exceptions.
                 */
                @Override
                protected void done() {
                    try {
                        // get() rethrows any failure from doInBackground, so errors are handled in
                        // the catch below.
                        resultsTable.setModel(new ResultsTableModel(this.get()));
                        for (int i = 0; i < resultsTable.getColumnCount(); i++) {
                            // Each column gets a renderer chosen by its class, so dates, nulls and
                            // booleans display as ResultsTableCellRenderer decides.
                            resultsTable.getColumnModel().getColumn(i).setCellRenderer(new ResultsTableCellRenderer(resultsTable.getColumnClass(i),resultsTable));
                        }
                        if (resultsTable.getRowCount() > 0) {
                            toCsvButton.setEnabled(getEnabledState(true));
                        }

                        endTime = System.currentTimeMillis();
                        // Example: a start of 1000 ms and an end of 2250 ms give 1.25 seconds.
                        double elapsedTime = ((double) endTime - startTime) / 1000;
                        // One row reads "row"; zero or more than one read "rows".
                        String rowString = (resultsTable.getRowCount() == 1) ?
                                "row" : "rows";  // This avoids rows/row mismatch. // TODO: Internationalize.
                        String elapsed = BundleUtil.i18n("NamedQueryWorkspace.Testing.Fetch",resultsTable.getRowCount(),rowString,elapsedTime); //$NON-NLS-1$
                        fetchedLabel.setText(elapsed);
                    }
                    catch (Exception ex) {
                        // get() wraps the background failure, so its cause, when present, is shown
                        // instead of the wrapper.
                        Throwable rootCause = ex.getCause() != null ? ex.getCause() : ex;
                        ErrorUtil.showError(rootCause);

                    }
                    finally {
                        // Runs on success and failure alike, so the indicator never stays on and
                        // execute is always offered again.
                        hideLoading();
                        executeButton.setEnabled(getEnabledState(true));
                    }
                }
            };

            execTask.execute();

        }

        private void showLoading() {
            loadingIcon.start();
            loadingLabel.setVisible(true);

        }

        private void hideLoading() {
            loadingLabel.setVisible(false);
            loadingIcon.stop();
        }

        // Builds the arguments from the query's declared parameters, not from the table's map, so
        // table entries without a matching parameter are dropped. Every declared parameter gets an
        // entry. A null value stays null unless the parameter's Java type is String, in which case
        // it still goes through coerce.
        private HashMap<String, Object> coerceArgs() {
            Map<String, Object> args = paramTable.getParams();
            HashMap<String, Object> coerced = new HashMap<String, Object>(args.size());

            for (NamedQuery.Parameter p : namedQuery.getParameters()) {
                String name = p.getIdentifier();
                Object coercedVal = null;

                if (args.get(name) != null || p.getSqlType().getJavaType() == String.class) {
                    coercedVal = TypeUtilities.coerce(args.get(name), p.getSqlType().getJavaType());
                }
                coerced.put(name, coercedVal);
            }

            return coerced;
        }

        // Installs an empty dataset so the old results disappear while the new run is in progress.
        private void clearTable() {
            resultsTable.setModel(new ResultsTableModel(new BasicDataset()));
            fetchedLabel.setText(""); //$NON-NLS-1$
        }
    };

    /**
     * Read-only table model over a Dataset. Counts are 0 when the dataset is null; values, column
     * classes and names come straight from the dataset.
     */
    private class ResultsTableModel extends DefaultTableModel {
        Dataset results;

        ResultsTableModel(Dataset results) {
            this.results = results;
        }

        @Override
        public int getColumnCount() {
            if (results == null) {
                return 0;
            }

            return results.getColumnCount();
        }

        @Override
        public int getRowCount() {
            if (results == null) {
                return 0;
            }

            return results.getRowCount();
        }

        @Override
        public Object getValueAt(int row, int col) {
            return results.getValueAt(row, col);
        }

        @Override
        public Class<?> getColumnClass(int col) {
            return results.getColumnTypes().get(col);
        }

        @Override
        public String getColumnName(int column) {
            return results.getColumnNames().get(column);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }

    /**
     * Wraps the table's default renderer for the column's class. Date columns are formatted as
     * "yyyy-MM-dd HH:mm:ss", and null cells show a null icon with blank text.
     */
    private class ResultsTableCellRenderer implements TableCellRenderer {
        private Class<?> columnClass;
        private TableCellRenderer renderer;
        private Format format;

        public ResultsTableCellRenderer(Class<?> columnClass,JTable table) {
            this.columnClass = columnClass;
            renderer = table.getDefaultRenderer(columnClass);
            if (Date.class.isAssignableFrom(columnClass)) {
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The delegate reuses one component for many cells, so the text and icon must be set
            // on every call. Otherwise an icon from a null cell would stay on the following cells.
            Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (c instanceof JLabel) {
                JLabel temp = (JLabel)c;

                if (value == null) {
                    temp.setText("");
                    temp.setIcon(IconUtil.getRootIcon("null.png"));
                }
                else if (format != null) {
                    temp.setText(format.format(value));
                    temp.setIcon(null);
                }
                else {
                    temp.setIcon(null);
                }
            }

            // The default Boolean renderer is a check box, not a JLabel, so the branch above skips
            // it; a null Boolean is replaced by a fresh label carrying the null icon.
            if (Boolean.class.isAssignableFrom(columnClass) && value == null) {
                c = new JLabel(IconUtil.getRootIcon("null.png"));
            }

            return c;
        }
    }

    /**
     * Writes the mighty CSV file.
     *
     * @param table a JideTable of results on which we are basing our export
     */
    public void queryResultsToCsv(JideTable table) {
        // The CSV must be fully written into stringWriter before the dialog opens, because the
        // chooser's approve listener reads it. The writers are closed after the dialog.
        stringWriter = new StringWriter();
        CSVWriter cw = prepareCsv(stringWriter, table);
        promptUserWriteCsvToFile(table);
        try {
            cw.close();
            stringWriter.close();
        } catch (IOException ex) {
            ErrorUtil.showError(ex);
        }
    }

    /**
     * Helper method for queryResultsToCsv.
     * Responsible for writing headers and data to a CSVWriter
     *
     * @param sw A StringWriter the CSVWriter writes into
     * @param table Reference to our JideTable of results
     * @return The CSVWriter holding the written headers and data
     */
    private CSVWriter prepareCsv(StringWriter sw, JideTable table) {
        // Output layout: "#NAMES", the column names, "#TYPES", the type names, "#ROWS" with the
        // count, then one line per data row. Example: columns id and name with one row (7, "abc")
        // produce six lines, the last being 7,abc.
        CSVWriter cw = new CSVWriter(sw);
        cw.writeNext(new String[]{"#NAMES"}); //$NON-NLS-1$
        String[] colNames = new String[table.getColumnCount()];
        Class[] colClass = new Class[table.getColumnCount()];

        for (int i = 0; i < table.getColumnCount(); i++) {
            colNames[i] = table.getColumnName(i);
            colClass[i] = table.getColumnClass(i);
        }
        cw.writeNext(colNames);
        cw.writeNext(new String[]{"#TYPES"}); //$NON-NLS-1$
        cw.writeNext(
                ListMap.map(Arrays.asList(colClass),
                        new ListMap.Mapper<Class, String>() {

                            ClassNameResolver resolver = ClassNameResolver.createBasic();

                            @Override
                            public String map(Class foo) {
                                // Primitive column classes are named by their wrapper type, e.g.
                                // int is written as Integer.
                                if (TypeUtilities.hasPrimitiveType(foo)) {
                                    return resolver.getName(TypeUtilities.getWrapperType(foo));
                                } else {
                                    return resolver.getName(foo);
                                }
                            }
                        }

                )
        );
        cw.writeNext(new String[]{"#ROWS",Integer.toString(table.getRowCount())}); //$NON-NLS-1$
        // The same array is reused for each row; every cell, nulls included, is reassigned on each
        // row, so nothing carries over from the previous row within the array.
        String[] line = new String[table.getColumnCount()];
        for (int r = 0; r < table.getRowCount(); r++) {{
            for (int c = 0; c < table.getColumnCount(); c++) {
                Object obj = table.getValueAt(r, c);
                if (obj != null) {
                    // Non-null values are written in their localized string form; nulls stay null.
                    line[c] = TypeUtilities.toStringLocalized(obj);
                }
                else {
                    line[c] = null;
                }
            }
            cw.writeNext(line);
           }

        }
        return cw;
    }

    /**
     * Helper method for queryResultsToCsv.
     * Responsible for prompting the user through a JFileChooser to save the read/written CSV StringWriter to a local provisioned file.
     *
     * @param table The JideTable reference that we pass as an argument to showSaveDialog as an ancestor
     */
    private void promptUserWriteCsvToFile(JideTable table) {
        // Suggests export.csv and parents the dialog to the window containing the table.
        File defaultFile = new File("export.csv"); //$NON-NLS-1$
        FileFilter ffs = createFileFilter();

        fileChooser.setSelectedFile(defaultFile);
        fileChooser.setFileFilter(ffs);
        fileChooser.showSaveDialog(SwingUtilities.getAncestorOfClass(Window.class, table));
    }

    private FileFilter createFileFilter(){
        return new FileFilter(){
            @Override
            public boolean accept(File f) {
                // Accepts directories, and names longer than four characters whose last four are
                // ".csv" in any case. "a.CSV" passes, while a bare ".csv" does not.
                String fileName = f.getName();
                return f.isDirectory() || (
                         fileName.length()>4
                         && fileName.toLowerCase().substring(fileName.length()-4)
                        .equals(".csv")); //$NON-NLS-1$
            }
            @Override
            public String getDescription() {
                return "Comma Separated Values (.csv)";
            }
        };
    }

    /**
     * Returns the given state if this panel is enabled, otherwise false.
     */
    private boolean getEnabledState(boolean isEnabled) {
        // Example: when the panel is disabled this returns false even for true, so no control can
        // be enabled inside a disabled panel.
        if (isEnabled()) { return isEnabled; }
        return false;
    }
}
