/*
 * Builds the named-query Test panel, which runs the edited query on the Gateway with typed-in
 * parameter values, shows the returned Dataset in a table and can export it to a CSV file. The
 * constructor lays out the components, fills them from the NamedQuery and then attaches listeners;
 * sample-size edits are written straight back into that shared NamedQuery object. Execute runs the
 * gateway call on a SwingWorker thread, and done() installs a ResultsTableModel with per-column
 * ResultsTableCellRenderers. Export first renders the table into the static stringWriter, then
 * opens the modal file chooser, whose approve listener writes that string to disk before the
 * writers are closed.
 */
package com.garvozo.ignition.designer.db.namedquery.workspace;

import com.google.common.collect.Maps;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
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
import com.jidesoft.grid.JideTable;
import com.jidesoft.swing.JideScrollPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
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
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;

public class NamedQueryTestingPanel extends JPanel implements NamedQueryResourceEditor.NamedQuerySubEditor {
    /**
     * Default sample size; with MIN_LIMIT, MAX_LIMIT and STEP_LIMIT it defines spinnerModel, so
     * the spinner stays between 1 and Integer.MAX_VALUE and each arrow click moves it by 100.
     */
    private static final int INITIAL_LIMIT = 100;

    private static final int MAX_LIMIT = Integer.MAX_VALUE;

    private static final int MIN_LIMIT = 1;

    private static final int STEP_LIMIT = 100;

    /**
     * Caps the visible height of the parameter table in update(); further parameters scroll.
     */
    private static final int MAX_PARAMETER_ROWS = 10;

    private JFileChooser fileChooser = new JFileChooser();  // File chooser for exporting to CSV

    /**
     * Shared between queryResultsToCsv, which fills it, and the file chooser listener, which
     * writes its contents to the chosen file; it holds only the most recent export.
     */
    private static StringWriter stringWriter;  // StringWriter for CSV conversion

    private NamedQuery namedQuery;

    private ParameterChoiceTable paramTable;
    private JideScrollPane paramScrollPane;
    private JLabel noParams = new JLabel(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.TestParameters.NoParams"));

    private JCheckBox enableSampleSize;
    private JSpinner limitSpinner;
    private SpinnerModel spinnerModel = new SpinnerNumberModel(INITIAL_LIMIT, MIN_LIMIT, MAX_LIMIT, STEP_LIMIT);

    private JButton executeButton;
    private JLabel loadingLabel;
    private LoadingIcon loadingIcon;
    private JideTable resultsTable;

    private SwingWorker execTask;  // Thread to execute query

    private JLabel fetchedLabel;  // Displays elapsed fetch time
    private JButton toCsvButton;  // Exports result set to CSV file

    private long startTime;  // Start of Dataset fetch
    private long endTime;  // End of Dataset fetch

    /**
     * Field initializers such as executeAction run before this body, so the button can use the
     * action even though it is declared further down.
     */
    NamedQueryTestingPanel(NamedQuery namedQuery) {
        super(new MigLayout("fillx, wrap"));
        // Components must exist before update() touches them, and listeners are added last so the
        // initial setSelected and setValue calls don't write back into the query.
        initComponents(namedQuery);
        update(namedQuery);
        addListeners();
    }

    private void initComponents(NamedQuery namedQuery) {
        this.namedQuery = namedQuery;

        // Components
        JLabel parameterLabel = HeaderLabel.forKey("NamedQueryWorkspace.TestPanel.TestParameters");

        // ParameterChoiceTable holds the testing values for parameters.
        paramTable = new ParameterChoiceTable();
        paramTable.setRowHeight(paramTable.getRowHeight() + 5);
        paramScrollPane = new JideScrollPane(paramTable);
        noParams.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.TestParameters.NoParamsTT"));

        JPanel paramPanel = new JPanel(new MigLayout("fillx"));
        paramPanel.add(noParams, "hidemode 3");
        paramPanel.add(paramScrollPane, "growx, hidemode 3");

        enableSampleSize = new JCheckBox(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.SampleSize.Enable"));
        enableSampleSize.setSelected(namedQuery.isUseMaxReturnSize());

        limitSpinner = new JSpinner(spinnerModel);  // Sets sample size
        // getMaxReturnSize is cast through Number and narrowed to int because the spinner model
        // holds Integer values.
        limitSpinner.setValue(((Number) namedQuery.getMaxReturnSize()).intValue());
        ((JSpinner.DefaultEditor) limitSpinner.getEditor()).getTextField().setColumns(5);

        resultsTable = new JideTable();

        executeButton = new JButton(executeAction);
        executeButton.setText(BundleUtil.i18n("NamedQueryWorkspace.Testing.Execute"));
        loadingIcon = new LoadingIcon();
        loadingLabel = new JLabel(loadingIcon);
        loadingLabel.setVisible(false);

        fetchedLabel = new JLabel();  // To inform user about elapsed fetch time

        toCsvButton = new JButton(BundleUtil.i18n("NamedQueryWorkspace.Testing.Export"));
        // Stays disabled until done() finds at least one result row.
        toCsvButton.setEnabled(false);  // To prevent user from exporting empty result set


        add(parameterLabel, "gapleft 5px");
        add(paramPanel, "growx");
        add(enableSampleSize, "gapleft 3px, split 5");
        add(limitSpinner);
        add(executeButton, "gapleft 60");
        add(toCsvButton, "gapleft 10px, wrap");  // Button for exporting result set to CSV
        add(loadingLabel);
        add(new HeaderLabel(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.Results")), "gapleft 7px, wrap");
        // The results scroll pane takes all remaining space, with a minimum height of 150.
        add(new JideScrollPane(resultsTable), "h :150:, gapleft 7px, gapright 5px,  push, grow");

        add(fetchedLabel, "gapleft 10px");
    }

    /**
     * Refreshes every control from the given query; called at construction, from updatePanel and
     * each time the panel is activated.
     */
    private void update(NamedQuery namedQuery) {
        this.namedQuery = namedQuery;

        paramTable.update(namedQuery);
        // With no parameters only the noParams label shows; hidemode 3 on both components lets the
        // hidden one take no layout space.
        if (paramTable.getRowCount() == 0) {
            noParams.setVisible(true);
            paramScrollPane.setVisible(false);
        }
        else {
            noParams.setVisible(false);
            paramScrollPane.setVisible(true);
            // Preferred height is one header plus up to ten rows, e.g. with a row height of 21 and
            // 3 parameters: 20 + 63 = 83 pixels; with 12 parameters the data part stops at 210.
            int headerHeight = paramTable.getRowHeight() - 1;
            int dataHeight = paramTable.getRowHeight() * Math.min(namedQuery.getParameters().size(), MAX_PARAMETER_ROWS);
            paramScrollPane.setPreferredSize(new Dimension(paramTable.getWidth(), headerHeight + dataHeight));
        }

        // The sample-size limit doesn't apply to UPDATE queries.
        if (namedQuery.getType() == NamedQuery.Type.Query) {
            enableSampleSize.setEnabled(true);
            enableSampleSize.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.SampleSize.Desc"));
            limitSpinner.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.SampleSize.Desc"));
        }
        else {
            enableSampleSize.setEnabled(false);
            enableSampleSize.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.SampleSize.Disable.Tooltip"));
            limitSpinner.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.SampleSize.Desc"));
        }

        // Execute button is disabled if query isn't enabled.
        if (namedQuery.isEnabled()) {
            executeButton.setEnabled(true);
            executeButton.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Testing.Execute.Tooltip.Enabled"));
        }
        else {
            executeButton.setEnabled(false);
            executeButton.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Testing.Execute.Tooltip.Disabled"));
        }

        // The spinner is editable only for Query-type queries with the sample-size box checked,
        // matching the checkbox listener below.
        limitSpinner.setEnabled(shouldEnableLimit());
    }

    /**
     * Entry point for replacing the query this panel edits; update() also stores it, so both lines
     * leave the same reference.
     */
    void updatePanel(NamedQuery nq) {
        namedQuery = nq;
        update(nq);
    }

    private void addListeners() {

        // Action listeners for testing panel menu.
        enableSampleSize.addActionListener(e -> {
            // Edits go directly into the shared NamedQuery object, so there is nothing left to
            // commit later.
            namedQuery.setUseMaxReturnSize(enableSampleSize.isSelected());
            limitSpinner.setEnabled(shouldEnableLimit());
        });
        // Every spinner change, including arrow clicks, stores the value as a long on the query.
        limitSpinner.addChangeListener(e -> namedQuery.setMaxReturnSize(TypeUtilities.toLong(limitSpinner.getValue())));

        toCsvButton.addActionListener(e -> queryResultsToCsv(resultsTable));

        // showSaveDialog is modal and fires ApproveSelection while it is open, so this runs before
        // queryResultsToCsv closes stringWriter.
        fileChooser.addActionListener(e -> {

            // User selects CSV file using file-selector
            if ("ApproveSelection".equals(e.getActionCommand())) {
                File file = fileChooser.getSelectedFile();
                String fileName = fileChooser.getSelectedFile().getName();

                // The branches run in order: an existing directory or read-only file shows an
                // error, and when the user declines overwriting the empty branch ends the listener
                // with nothing written.
                if (file.exists() && !file.isFile())
                    ErrorUtil.showError(BundleUtil.i18n("NamedQueryWorkspace.Testing.Exception.FileIsDir"));
                else if (file.exists() && !file.canWrite())
                    ErrorUtil.showError(BundleUtil.i18n("NamedQueryWorkspace.Testing.Exception.NoPermissions"));
                else if (file.exists() && Boolean.FALSE.equals(ErrorUtil.showConfirm(
                    BundleUtil.i18n("NamedQueryWorkspace.Testing.Exception.ConfirmOverwriteTitle"),
                    BundleUtil.i18n("NamedQueryWorkspace.Testing.Exception.ConfirmOverwrite"))));
                else {

                    // If file extension is inadequate, add extension.
                    if (!fileName.toLowerCase().endsWith(".csv")) {
                        // A name like "results" becomes "results.csv"; because that is a different
                        // file, the overwrite prompt is repeated for it and declining returns
                        // without writing.
                        try {
                            file = new File(fileChooser.getSelectedFile().getPath() + ".csv");

                            if (file.exists() && Boolean.FALSE.equals(ErrorUtil.showConfirm(
                                BundleUtil.i18n("NamedQueryWorkspace.Testing.Exception.ConfirmOverwriteTitle"),
                                BundleUtil.i18n("NamedQueryWorkspace.Testing.Exception.ConfirmOverwrite")))) {
                                return;
                            }
                        }
                        catch (Exception ex) {
                            ErrorUtil.showError(ex);
                        }
                    }

                    // Create the parent directories and the file if missing.
                    try {
                        // Writes an empty file first; the content is written in the next step.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    catch (IOException ioex) {
                        ErrorUtil.showError(ioex);
                    }

                    // Write StringWriter to File.
                    try {
                        // Writes the whole CSV text rendered earlier by prepareCsv into the file.
                        FileUtils.writeStringToFile(file, stringWriter.toString());
                    }
                    catch (Exception ex) {
                        ErrorUtil.showError(ex);
                    }
                }
            }
        });
    }

    // Checks to see if the sample-size limit should be enabled.
    private boolean shouldEnableLimit() {
        // Only Query-type queries honour a return-size limit.
        boolean rightQueryType = namedQuery.getType() == NamedQuery.Type.Query;
        return rightQueryType && enableSampleSize.isSelected();
    }

    /**
     * Part of the {@link NamedQueryResourceEditor.NamedQuerySubEditor} - doesn't perform any operation since changes are
     * committed every time a modification to settings are made.
     */
    public void commitChanges(NamedQuery namedQuery) {}

    /**
     * Re-reads the stored query so edits made in other sub-editors show up when this panel is
     * displayed.
     */
    public void onActivate() {
        update(namedQuery);
    }

    public void onDeactivate() {}

    /**
     * Runs on the event thread when Execute is clicked; the heavy work goes to a SwingWorker, and
     * its helper methods read paramTable and namedQuery.
     */
    private AbstractAction executeAction = new AbstractAction(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.Execute")) {

        public void actionPerformed(ActionEvent e) {
            // Swing components are prepared here on the event thread. done() runs on the
            // event thread and installs the model.
            startTime = System.currentTimeMillis();
            // Disabled here and re-enabled in done() or in the error path.
            executeButton.setEnabled(false);  // A query can only be run one at a time
            toCsvButton.setEnabled(false);  // Disables export until result set is fetched
            showLoading();

            // Save value selected if editing in JTable.
            if (paramTable.isEditing()) {
                // Ends an edit still open in the parameter table so its value reaches getParams()
                // in coerceArgs.
                paramTable.getCellEditor(paramTable.getSelectedRow(), 3).stopCellEditing();
            }

            execTask = new SwingWorker<Dataset, Void>() {
                protected Dataset doInBackground() {
                    // If the gateway call throws, result keeps this initial value and is still
                    // returned, so done() installs that in place of the previous results.
                    Object result = new BasicDataset();
                    try {
                        HashMap<String, Object> coercedArgs = coerceArgs();
                        // Sends the query object and coerced parameters to the Gateway function by
                        // name; the other array elements are passed through as they stand.
                        result = GatewayConnectionManager.getInstance()
                            .getGatewayInterface()
                            .invoke("NamedQueryFunctions.executeNamedQuery", new Serializable[]{namedQuery,
                                coercedArgs, false, true, null, false});
                    }
                    catch (Exception ex) {
                        // Error display and button reset are posted to the event thread since this
                        // catch block runs on the worker thread.
                        SwingUtilities.invokeLater(() -> {
                            ErrorUtil.showError(ex);
                            executeButton.setEnabled(true);
                            hideLoading();
                        });
                    }

                    // This wraps non-Dataset return values in a dataset.
                    if (!(result instanceof Dataset)) {
                        // Non-Dataset returns are wrapped; e.g. a value 3 becomes a one-row table
                        // with one Object column named "result" holding 3.
                        result = DatasetBuilder.newBuilder()
                            .colTypes(Object.class)
                            .colNames("result")
                            .addRow(result)
                            .build();
                    }

                    return (Dataset) result;
                }

                protected void done() {
                    try {
                        // get() rethrows any exception from doInBackground, which the catch below
                        // reports.
                        resultsTable.setModel(new ResultsTableModel(get()));
                        // Each column gets its own renderer built for that column's class, which
                        // picks its delegate and date format from the class.
                        for (int i = 0; i < resultsTable.getColumnCount(); i++) {
                            resultsTable.getColumnModel()
                                .getColumn(i)
                                .setCellRenderer(new ResultsTableCellRenderer(resultsTable.getColumnClass(i),
                                    resultsTable));
                        }

                        hideLoading();
                        executeButton.setEnabled(true);

                        // Only enables export button if there is actual data to export.
                        if (resultsTable.getRowCount() > 0) {
                            toCsvButton.setEnabled(true);
                        }

                        // Display time field fill. Pluralize if necessary
                        endTime = System.currentTimeMillis();
                        // Milliseconds become seconds, e.g. 1250 ms between click and completion
                        // gives 1.25; the time includes the gateway round trip and table setup.
                        double elapsedTime = (double) ((endTime - startTime)) / 1000;
                        // Chooses "row" only for exactly one row, "rows" for zero or many.
                        String rowString = (resultsTable.getRowCount() == 1) ? "row" : "rows";
                        String elapsed = BundleUtil.i18n("NamedQueryWorkspace.Testing.Fetch",
                            resultsTable.getRowCount(), rowString, elapsedTime);
                        fetchedLabel.setText(elapsed);
                    }
                    catch (Exception ex) {
                        hideLoading();
                        executeButton.setEnabled(true);
                        ErrorUtil.showError(ex);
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

        // Builds the argument map by parameter identifier from the table's entries; a missing or
        // null value is coerced only for String-typed parameters, e.g. an empty Int4 parameter
        // maps to null while an empty String parameter goes through TypeUtilities.coerce.
        private HashMap<String, Object> coerceArgs() {
            HashMap<String, Object> coerced = Maps.newHashMap();
            Map<String, Object> args = paramTable.getParams();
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
    };

    /**
     * Read-only adapter that serves rows, columns, names and types from the Dataset instead of
     * DefaultTableModel's own storage; a null Dataset shows as a 0×0 table.
     */
    private class ResultsTableModel extends DefaultTableModel {

        Dataset results;

        ResultsTableModel(Dataset results) {
            this.results = results;
        }

        public int getColumnCount() {
            if (this.results == null) return 0;
            return this.results.getColumnCount();
        }

        public int getRowCount() {
            if (this.results == null) return 0;
            return this.results.getRowCount();
        }

        public Object getValueAt(int row, int col) {
            return results.getValueAt(row, col);
        }

        public Class<?> getColumnClass(int col) {
            // The column class drives the renderer choice in done() and the #TYPES row of the CSV
            // export.
            return (Class) results.getColumnTypes().get(col);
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
     * Wraps the table's default renderer for the column class, blanking null cells with a null
     * icon and formatting Date columns as "yyyy-MM-dd HH:mm:ss".
     */
    private class ResultsTableCellRenderer implements TableCellRenderer {

        private Class<?> columnClass;
        private TableCellRenderer renderer;
        private Format format;

        public ResultsTableCellRenderer(Class<?> columnClass, JTable table) {
            this.columnClass = columnClass;
            this.renderer = table.getDefaultRenderer(columnClass);
            // Date or any subclass gets a formatter; other classes leave format null so the
            // delegate's own text stays.
            if (Date.class.isAssignableFrom(columnClass)) {
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {

            // The delegate prepares the component first; this renderer only adjusts its text and
            // icon.
            Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (c instanceof JLabel) {
                JLabel temp = (JLabel) c;
                if (value == null) {
                    temp.setText("");
                    temp.setIcon(IconUtil.getRootIcon("null.png"));
                }
                else if (format != null) {
                    temp.setText(format.format(value));
                    // The icon is cleared on every non-null cell because the delegate component is
                    // reused across cells and may still carry the null icon.
                    temp.setIcon(null);
                }
                else {
                    temp.setIcon(null);
                }
            }

            // Covers a Boolean column whose delegate component is not a JLabel, so the branch
            // above could not blank it; a fresh label shows the null icon instead.
            if (Boolean.class.isAssignableFrom(columnClass) && value == null) {
                return new JLabel(IconUtil.getRootIcon("null.png"));
            }
            else {
                return c;
            }

        }
    }

    /*
     The three following methods facilitate and execute the conversion of the
     JideTable to a CSV file.
     */
    public void queryResultsToCsv(JideTable table) {

        // Initialize string writer
        stringWriter = new StringWriter();

        // Initialize CSVWriter and write string writer
        CSVWriter cw = prepareCsv(stringWriter, table);

        // Request path from user and write CSV
        promptUserWriteCsvToFile(table);

        // Close the writers
        try {
            // Runs after the modal dialog returns, by which point the approve listener has already
            // copied the text to the file.
            cw.close();
            stringWriter.close();
        }
        catch (IOException ex) {
            ErrorUtil.showError(ex);
        }
    }

    /**
     * Writes all rows into sw and returns the writer still open: a "#NAMES" line, the column
     * names, "#TYPES", the type names, then "#ROWS" with the count, then one line per row.
     */
    private CSVWriter prepareCsv(StringWriter sw, JideTable table) {

        CSVWriter cw = new CSVWriter(sw);

        // Section header for column names.
        cw.writeNext(new String[]{"#NAMES"});

        // Gather column names and classes, write names.
        String[] colNames = new String[table.getColumnCount()];
        // Column classes are collected alongside the names so the type line matches the name line
        // column for column.
        Class[] colClass = new Class[table.getColumnCount()];
        for (int i = 0; i < table.getColumnCount(); i++) {
            colNames[i] = table.getColumnName(i);
            colClass[i] = table.getColumnClass(i);
        }
        cw.writeNext(colNames);

        // Section header for column types.
        cw.writeNext(new String[]{"#TYPES"});

        // Turn column class identifiers to class names and write
        cw.writeNext(ListMap.map(Arrays.asList(colClass), new ListMap.Mapper<Class, String>() {

            // Built once per export and reused for every column.
            ClassNameResolver resolver = ClassNameResolver.createBasic();

            public String map(Class foo) {
                // Converts primitive types to its wrapper for a more descriptive CSV file
                if (TypeUtilities.hasPrimitiveType(foo)) {
                    // Primitive column classes are written as their wrapper types, e.g. int
                    // becomes Integer.
                    return resolver.getName(TypeUtilities.getWrapperType(foo));
                }

                return resolver.getName(foo);
            }
        }));

        // Section header with the row count.
        cw.writeNext(new String[]{"#ROWS", Integer.toString(table.getRowCount())});

        // Write result set entries
        String[] line = new String[table.getColumnCount()];
        // The line array is reused for every row; each column slot is overwritten on every pass,
        // so no value carries over from the previous row.
        for (int r = 0; r < table.getRowCount(); r++) {
            for (int c = 0; c < table.getColumnCount(); c++) {
                Object obj = table.getValueAt(r, c);

                if (obj != null) {
                    // Values are converted with the locale-aware string form, so numbers and dates
                    // follow the user's locale.
                    line[c] = TypeUtilities.toStringLocalized(obj);
                }
                else {
                    line[c] = null;
                }
            }
            cw.writeNext(line);
        }

        return cw;

    }

    private void promptUserWriteCsvToFile(JideTable table) {

        // Suggests "export.csv" in the chooser's current directory; the user may change it.
        File defaultFile = new File("export.csv");
        FileFilter ffs = createFileFilter();

        fileChooser.setSelectedFile(defaultFile);
        fileChooser.setFileFilter(ffs);
        // Parent window is the one holding the table, so the dialog is modal over it; the actual
        // write happens in the chooser's action listener.
        fileChooser.showSaveDialog(SwingUtilities.getAncestorOfClass(Window.class, table));
    }

    private FileFilter createFileFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File f) {
                String fileName = f.getName();

                // Keeps directories for navigation and files whose name is longer than four
                // characters and ends in ".csv" in any case, so "a.CSV" passes but ".csv" alone
                // does not.
                return f.isDirectory() ||
                    ((fileName.length() > 4) && fileName.toLowerCase().substring(fileName.length() - 4).equals(".csv"));
            }

            public String getDescription() {
                return "Comma Separated Values (.csv)";
            }
        };
    }

}
