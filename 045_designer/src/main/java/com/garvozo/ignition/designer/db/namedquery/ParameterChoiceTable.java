/*
 * Edits and shows the parameters of a named query as rows of four columns: parameter type, name,
 * data type and value. Values are kept by parameter name in a cache. When the rows are rebuilt for
 * another query, a parameter with the same name gets its earlier value back. In manual mode the
 * rows come from the cached values, and the user can add and remove rows and edit names and data
 * types. Value cells get an editor chosen by the row's data type. That editor checks the text
 * against a pattern and turns pink while the text does not match. Every change to the underlying
 * model is passed on to registered ChangeListeners.
 */
package com.garvozo.ignition.designer.db.namedquery;

import com.google.common.collect.Maps;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang3.ObjectUtils;

public class ParameterChoiceTable extends SortableTable {

    /**
     * Column indices in the inner Model. The same values are used for the table itself because
     * column reordering is turned off.
     */
    public static final int PARAMTYPE_COL = 0;
    public static final int NAME_COL      = 1;
    public static final int DATATYPE_COL  = 2;
    public static final int VALUE_COL     = 3;

    private static final int COLUMN_COUNT = 4;

    /**
     * Parameter values by name. It fills the value column whenever rows are rebuilt, and in manual
     * mode it also supplies the rows themselves.
     */
    private Map<String, Object> cachedParams = Maps.newHashMap();
    private Model model;
    /**
     * In manual mode the query is not known ahead of time (its path is an expression), so the
     * parameters are not read from a query: the user lists them, with their names, data types and
     * values.
     */
    private final boolean manualMode;

    public ParameterChoiceTable() {
        this(false);
    }

    public ParameterChoiceTable(boolean manualMode) {
        this.manualMode = manualMode;
        model = new Model(manualMode);
        // The SortableTableModel wrapper lets the view be sorted; view rows are mapped back to
        // model rows with getActualRowAt where it matters, as in the remove action.
        setModel(new SortableTableModel(model));
        getTableHeader().setReorderingAllowed(false);
        // Every model change, including the full replacement done by setData, reaches the change
        // listeners through fireStateChanged.
        model.addTableModelListener(e -> fireStateChanged());
    }

    public void setParams(@Nullable Map<String, Object> params) {
        // Null becomes a new empty map; a non-null map is stored as given, without copying.
        cachedParams = Objects.requireNonNullElseGet(params, Maps::newHashMap);
    }

    /**
     * Sets the parameter values of the query at the path. In manual mode the values are also the
     * rows, one parameter each.
     */
    public void setParams(String path, @Nullable Map<String, Object> params) {
        setParams(params);
        if (manualMode) {
            rowsFromCache();
        }
    }

    /**
     * Shows the parameters of the query at the path. In manual mode, with no query, the rows the
     * user listed stay (the first time, those of the values set).
     */
    public void update(String path, @Nullable NamedQuery query) {
        if (manualMode && query == null) {
            // The cache fills the table only while it is empty, so rows the user has added or
            // edited are not replaced on later updates.
            if (model.getRowCount() == 0) {
                rowsFromCache();
            }
        } else {
            update(query);
        }
    }

    /**
     * Each cache entry becomes a row of type Parameter. Its data type is inferred from the value,
     * and a null value shows as "". Row order follows the map's iteration order.
     */
    private void rowsFromCache() {
        Object[][] rows = new Object[cachedParams.size()][COLUMN_COUNT];
        int r = 0;
        for (Map.Entry<String, Object> e : cachedParams.entrySet()) {
            rows[r][PARAMTYPE_COL] = NamedQuery.ParameterType.Parameter;
            rows[r][NAME_COL] = e.getKey();
            rows[r][DATATYPE_COL] = dataTypeOf(e.getValue());
            rows[r][VALUE_COL] = ObjectUtils.defaultIfNull(e.getValue(), "");
            r++;
        }
        model.setData(rows);
    }

    /**
     * The Boolean and Long checks come before the generic Number check. For example, 5L gives
     * Int8, 5 gives Int4, 2.5 gives Float8, a Date gives DateTime, and null or "x" gives String.
     */
    private static DataType dataTypeOf(Object value) {
        if (value instanceof Boolean) {
            return DataType.Boolean;
        } else if (value instanceof Long) {
            return DataType.Int8;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return DataType.Int4;
        } else if (value instanceof Number) {
            return DataType.Float8;
        } else if (value instanceof Date) {
            return DataType.DateTime;
        }
        return DataType.String;
    }

    /**
     * In manual mode, puts the buttons that add and remove parameter rows on the bar and returns
     * true; otherwise adds nothing and returns false.
     */
    public boolean addManualModeToolbar(JPanel buttonBar) {
        if (!manualMode) {
            return false;
        }
        JideToolbarButton add = new JideToolbarButton(new AbstractAction(null, JideToolbarButton.ADD_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Committing any open edit first lets getParams see the typed value and keeps row
                // indices stable while a row is added or removed.
                stopEditing();
                // The new name starts from row count plus one and moves up past names already in
                // use. For example, with rows param1 and param3, n starts at 3, "param3" is taken,
                // and the new row is "param4".
                int n = model.getRowCount() + 1;
                String name = "param" + n;
                while (getParams().containsKey(name)) {
                    name = "param" + (++n);
                }
                model.addRow(new Object[]{NamedQuery.ParameterType.Parameter, name, DataType.String, ""});
            }
        });
        add.setToolTipText(BundleUtil.i18n("words.add"));
        JideToolbarButton remove = new JideToolbarButton(new AbstractAction(null, JideToolbarButton.DELETE_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Nothing happens without a selected row. The selected view row is converted to
                // its model row before removal, so the right row goes even when the table is
                // sorted.
                int row = getSelectedRow();
                if (row >= 0) {
                    stopEditing();
                    model.removeRow(getActualRowAt(row));
                }
            }
        });
        remove.setToolTipText(BundleUtil.i18n("words.remove"));
        buttonBar.add(add);
        buttonBar.add(remove);
        return true;
    }

    private void stopEditing() {
        if (isEditing() && getCellEditor() != null) {
            getCellEditor().stopCellEditing();
        }
    }

    public void update(NamedQuery query)  {
        // The values now in the table replace the cache before the rows are rebuilt, so a value
        // typed for "id" carries over to the next query that also has "id". An empty table leaves
        // the earlier cache in place.
        Map<String, Object> currentParams = getParams();
        if (!currentParams.isEmpty()) cachedParams = currentParams;
        List<NamedQuery.Parameter> newParams = (query == null) ? Collections.emptyList() : query.getParameters();
        updateModel(newParams);
    }

    private void updateModel(List<NamedQuery.Parameter> params) {
        Object[][] rows = new Object[params.size()][COLUMN_COUNT];

        for (int r = 0; r < params.size(); r++) {
            String key = params.get(r).getIdentifier();
            // A parameter with no cached value gets an empty string.
            Object val = ObjectUtils.defaultIfNull(cachedParams.get(key), "");
            NamedQuery.ParameterType type = params.get(r).getType();
            DataType sqlType = params.get(r).getSqlType();

            //force string datatype for query string parameters
            if (this.getRowCount() > 0 && r > this.getRowCount() && type == NamedQuery.ParameterType.QueryString) {
                sqlType = DataType.String;
            }
            rows[r][PARAMTYPE_COL] = type;
            rows[r][NAME_COL] = key;
            rows[r][DATATYPE_COL] = sqlType;
            rows[r][VALUE_COL] = val;
        }
        model.setData(rows);
    }

    /**
     * Builds a new map from the current rows each time. A null name becomes the key "null", and
     * when two rows share a name, the later row's value wins.
     */
    public Map<String, Object> getParams() {
        Map<String, Object> params = Maps.newHashMap();
        int rows = getRowCount();
        for (int r = 0; r < rows; r++) {
            params.put(String.valueOf(model.getValueAt(r, NAME_COL)), model.getValueAt(r, VALUE_COL));
        }
        return params;
    }

    @Override
    public Component prepareEditor(@Nonnull TableCellEditor editor, int row, int column) {
        // The cell's current text is checked against its row's data type. If it does not match,
        // the editor opens empty instead of showing text that would be flagged; for example, "abc"
        // in an Int4 row opens blank.
        Object value = this.getValueAt(row, column);
        Class dataType = ((DataType) getValueAt(row, DATATYPE_COL)).getJavaType();
        boolean isSelected = this.isCellSelected(row, column);

        if (dataType != null && value != null) {
            try {
                new CustomFormat(dataType).parseObject(value.toString());
            } catch (ParseException ignored) {
                value = null;
            }
        }

        return editor.getTableCellEditorComponent(this, value, isSelected, row, column);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        // A new renderer is created for every cell that is painted.
        return new ParamTableCellRenderer();
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        // Value editors are chosen by the row's data type: String uses the table's default editor,
        // and Boolean, DateTime and ByteArray get their own typed editor. Every other type, such
        // as Int4 or Float8, falls to the Number editor.
        if (column == VALUE_COL) {
            DataType dataType = (DataType) getValueAt(row, DATATYPE_COL);
            switch (dataType) {
                case String:
                    return getDefaultEditor(String.class);
                case Boolean:
                    return new CustomCellEditor(Boolean.class);
                case DateTime:
                    return new CustomCellEditor(Date.class);
                case ByteArray:
                    return new CustomCellEditor(byte[].class);
                default:
                    return new CustomCellEditor(Number.class);
            }
        }

        // In manual mode the data type cell is edited with a combo box listing every DataType.
        if (manualMode && column == DATATYPE_COL) {
            return new DefaultCellEditor(new JComboBox<>(DataType.values()));
        }

        return super.getCellEditor(row,column);
    }

    public void addChangeListener(ChangeListener listener) {
        // Listeners are kept in the component's own listenerList, the same list fireStateChanged
        // reads.
        listenerList.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listenerList.remove(ChangeListener.class, listener);
    }

    protected void fireStateChanged() {
        ChangeListener[] listeners = listenerList.getListeners(ChangeListener.class);
        if (listeners != null && listeners.length > 0) {
            ChangeEvent evt = new ChangeEvent(this);
            for (ChangeListener listener : listeners) {
                listener.stateChanged(evt);
            }
        }
    }

    static class Model extends DefaultTableModel {

        Object[] headers = {BundleUtil.i18n("NamedQuery.Parameter.Type"),
                            BundleUtil.i18n("NamedQuery.Parameter.Name"),
                            BundleUtil.i18n("NamedQuery.Parameter.DataType"),
                            BundleUtil.i18n("NamedQuery.Parameter.Value")};

        private final boolean manualMode;

        Model(boolean manualMode) {
            this.manualMode = manualMode;
            // Starts with the four localized headers and no rows.
            setDataVector(null, headers);
        }

        /**
         * Only values are edited, except in manual mode, where names and data types are too.
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            return column == VALUE_COL || (manualMode && (column == NAME_COL || column == DATATYPE_COL));
        }

        /**
         * Replaces every row at once; the existing headers are used again so the column names stay
         * the same.
         */
        private void setData(Object[][] rows) {
            setDataVector(rows, headers);
        }
    }

    private class ParamTableCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Editable cells that are not selected are painted white, and read-only cells get the
            // designer background. Selected cells keep the default renderer's selection colors.
            if (isCellEditable(row, column) && !isSelected) {
                cell.setBackground(Color.WHITE);
            } else if (!isSelected) {
                cell.setBackground(CommonUI.BACKGROUND_COLOR);
            }
            return cell;
        }
    }

    /**
     * A Format for Strings that are Booleans, Date/DateTimes or Numerics. The format Strings match our parameter node
     * wildcards as well.
     */
    public static class CustomFormat extends Format {

        /**
         * Each pattern is joined with the two brace patterns, and a value is accepted only when
         * the whole text matches one alternative. Boolean accepts "TRUE", "0" or "{Root
         * Container.value}". Date accepts a four-digit year with two-digit month and day, a space,
         * and two-digit hours, minutes and seconds, or 1 to 13 digits. Number accepts "1,234.5",
         * "1.234,5", "-12" or "3.5".
         */
        private static final String booleanPattern = "(?i)true|false|0|1";
        private static final String datePattern = "[\\p{N}]{4}-[\\p{N}]{2}-[\\p{N}]{2}\\s[\\p{N}]{2}:[\\p{N}]{2}:[\\p{N}]{2}|[\\p{N}]{1,13}";
        private static final String numberPattern = "(-?[\\p{N}]{1,3}(,[\\p{N}]{3})+\\.[\\p{N}]+)|(-?[\\p{N}]{1,3}(\\.[\\p{N}]{3})+,[\\p{N}]+)|(-?\\p{N}*(\\.|,|\\p{N})\\p{N}*)";
        private static final String propertyPathPattern = "^[{][\\p{L}\\p{N}\\-_.\\s]+[}]$";
        private static final String tagPathPattern = "^[{].+[}]$";
        private String formatString;

        /**
         * Constructor
         * @param type the data type on which to base the format
         */
        CustomFormat(Class<?> type) {
            //Constructor for Booleans
            if (Boolean.class.isAssignableFrom(type)) {
                formatString =  booleanPattern + "|" + propertyPathPattern + "|" + tagPathPattern;
            }

            //Constructor for Date/DateTimes
            else if (Date.class.isAssignableFrom(type)) {
                formatString = datePattern + "|" + propertyPathPattern + "|" + tagPathPattern;
            }

            //Constructor for Numerics
            else if (TypeUtilities.isNumber(type)) {
                formatString = numberPattern + "|" + propertyPathPattern + "|" + tagPathPattern;
            } else {
                // Any type not covered above accepts any single line of text, since "." does not
                // match line terminators.
                formatString = ".*";
            }
        }

        @Override
        public StringBuffer format(Object obj, @Nonnull StringBuffer toAppendTo, @Nonnull FieldPosition pos) {
            //no-op; validation goes through parseObject(String)
            return toAppendTo;
        }

        @Override
        public Object parseObject(String source, @Nonnull ParsePosition pos) {
            //no-op; validation goes through parseObject(String)
            return source;
        }

        @Override
        public Object parseObject(String source) throws ParseException {
            // The pattern is compiled on every call. A mismatch raises ParseException with error
            // offset 0 and a localized message.
            Pattern pattern = Pattern.compile(formatString);
            Matcher matcher = pattern.matcher(source);

            // Check if the string matches the pattern
            if (matcher.matches()) {
               return source;
            } else {
                throw new ParseException(BundleUtil.i18n("NamedQuery.ParameterChoiceTable.ParseException"),0);
            }
        }
    }

    /**
     * A Custom CellEditor that validates its text against our CustomFormat and coerces the entered value to the
     * editor's type, falling back to the raw text when it cannot be coerced.
     */
    private static class CustomCellEditor extends DefaultCellEditor implements DocumentListener {

        private Class<?> type;
        private JTextField textField;
        private Format format;

        /**
         * Numbers are right-aligned and dates left-aligned in the text field. Losing focus commits
         * the edit, or cancels it if stopCellEditing returns false.
         */
        public CustomCellEditor(Class<?> type) {
            super(new JTextField());
            this.type = type;
            this.format = new CustomFormat(type);
            this.textField = (JTextField) getComponent();

            this.textField.getDocument().addDocumentListener(this);
            if (TypeUtilities.isNumber(type)) {
                this.textField.setHorizontalAlignment(SwingConstants.RIGHT);
            }
            if (Date.class.isAssignableFrom(type)) {
                this.textField.setHorizontalAlignment(SwingConstants.LEFT);
            }

            this.textField.addFocusListener(
                new FocusListener() {
                    @Override
                    public void focusGained(FocusEvent e) {}

                    @Override
                    public void focusLost(FocusEvent e) {
                        if (!stopCellEditing()) cancelCellEditing();
                    }
                }
            );
            this.textField.setBorder(BorderFactory.createLineBorder(Color.black, 1));
        }

        /**
         * @return the component to display the value of the selected JTable cell
         */
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            JTextField jtf = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);

            String coercedValue;
            try {
                // The cell value is shown as its String coercion; if coercion throws
                // ClassCastException, the field is cleared instead.
                coercedValue = (String) TypeUtilities.coerce(value, String.class);
            } catch (ClassCastException ignored) {
                coercedValue = null;
            }
            jtf.setText(coercedValue);

            return jtf;
        }

        @Override
        public Object getCellEditorValue() {
            Object textFieldText = this.textField.getText();
            if (textFieldText == null) {
                return null;
            } else {
                Object editorValue;
                try {
                    // The text is coerced to the editor's type. When coerce throws
                    // ClassCastException, the raw text is stored in the cell instead.
                    editorValue = TypeUtilities.coerce(textFieldText, this.type);
                } catch (ClassCastException ignored) {
                    editorValue = textFieldText;
                }

                return editorValue;
            }
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            // Revalidates on every inserted character. A mismatch only turns the field pink; it
            // does not stop the edit from being committed.
            try {
                format.parseObject(textField.getText());
                textField.setBackground(UIManager.getColor("JTextField.background"));
            } catch (ParseException | NumberFormatException pe) {
                textField.setBackground(Color.pink);
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            // Deletions get the same check as insertions, so the color follows the text as the
            // user types.
            try {
                format.parseObject(textField.getText());
                textField.setBackground(UIManager.getColor("JTextField.background"));
            } catch (ParseException | NumberFormatException exc) {
                textField.setBackground(Color.pink);
            }
        }

        /**
         * Fires only for attribute changes, which do not alter the text, so nothing is
         * revalidated.
         */
        @Override
        public void changedUpdate(DocumentEvent e) {}
    }
}
