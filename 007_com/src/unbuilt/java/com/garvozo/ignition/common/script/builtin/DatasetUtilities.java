package com.garvozo.ignition.common.script.builtin;

import com.google.common.primitives.Ints;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.abc.AbstractJythonSequence;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.util.ListMap;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.csv.CSVReader;
import com.garvozo.ignition.common.util.csv.CSVWriter;
import com.garvozo.ignition.common.util.excel.adapters.DatasetExcelAdapter;
import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.jidesoft.comparator.AlphanumComparator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.json.JSONObject;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyIgnoreMethodTag;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PySequence;
import org.python.core.PyString;
import org.python.core.PyType;

@PythonBuiltinLib(mountPath = "system.dataset", scope = "A")
public class DatasetUtilities {
    private static final LoggerEx LOGGER_EX = LoggerEx.newBuilder().build(DatasetUtilities.class.getSimpleName());

    private static final Comparator<CharSequence> naturalSort = new AlphanumComparator(false);

    static {
        // The message bundle is registered under the simple class name, which matches the
        // docBundlePrefix used by the script functions.
        BundleUtil.get().addBundle(
            DatasetUtilities.class.getSimpleName(),
            DatasetUtilities.class.getClassLoader(),
            DatasetUtilities.class.getName().replace('.', '/')
        );
    }

    public static class PyDataSet extends AbstractJythonSequence implements Dataset {

        private static final Dataset NO_DATA = new BasicDataset(
            new ArrayList<>(0), new ArrayList<>(0), new Object[0][0]);

        protected Dataset data;
        /**
         * This field is transient, so the row wrappers are not serialized.
         */
        protected transient PyRow[] rows;

        public PyDataSet() {
            this(null);
        }

        public PyDataSet(Dataset ds) {
            super(PyDataSet.class);
            setData(ds);
        }

        public Dataset getUnderlyingDataset() {
            return data;
        }

        @Override
        public int index(PyObject element) throws PyIgnoreMethodTag {
            return 0;
        }

        @Override
        public PyInteger count(PyObject element) throws PyIgnoreMethodTag {
            return null;
        }

        @Override
        public int __len__() {
            return data.getRowCount();
        }

        @Override
        protected PyObject pyget(int index) {
            try {
                return Py.java2py(rows[index]);
            } catch (ArrayIndexOutOfBoundsException oob) {
                // An out-of-range row becomes a Python IndexError instead of a Java exception.
                throw Py.IndexError("Row index " + index + " out of range.");
            }
        }

        @Override
        protected List<? extends PyObject> sublist(int start, int stop) {
            return Arrays.asList(rows).subList(start, stop);
        }

        @Override
        protected PyObject repeat(int count) throws PyIgnoreMethodTag {
            return null;
        }

        @Override
        public PyObject __add__(PyObject other) {
            // TODO: Better error handling in case someone tries to add something other than a list
            return Py.java2py(sublist(0, __len__())).__add__(other);
        }

        @Override
        public String toString() {
            return String.format("<PyDataset rows:%d cols:%d>", __len__(), data.getColumnNames().size());
        }


        @Override
        public List<String> getColumnNames() {
            return data.getColumnNames();
        }

        @Override
        public List<Class<?>> getColumnTypes() {
            return data.getColumnTypes();
        }

        @Override
        public int getColumnCount() {
            return data.getColumnCount();
        }

        @Override
        public int getRowCount() {
            return data.getRowCount();
        }

        @Override
        public int getColumnIndex(String name) {
            if (name == null) {
                throw Py.ValueError("getColumnIndex(): name argument cannot be None");
            }

            try {
                return data.getColumnIndex(name);
            } catch (ArrayIndexOutOfBoundsException oob) {
                // An unknown column name is reported as ValueError instead of
                // ArrayIndexOutOfBoundsException.
                throw Py.ValueError(String.format("getColumnIndex(): Column '%s' not found in dataset", name));
            }
        }

        @Override
        public String getColumnName(int col) {
            return data.getColumnName(col);
        }

        @Override
        public Class<?> getColumnType(int col) {
            return data.getColumnType(col);
        }

        @Override
        public Object getValueAt(int row, int col) {
            return data.getValueAt(row, col);
        }

        @Override
        public QualityCode getQualityAt(int row, int col) {
            return data.getQualityAt(row, col);
        }

        @Override
        public Object getValueAt(int row, String colName) {
            if (colName == null) {
                throw Py.ValueError("getValueAt() colName argument cannot be None");
            }
            return data.getValueAt(row, colName);
        }

        @Override
        public double getPrimitiveValueAt(int row, int col) {
            return data.getPrimitiveValueAt(row, col);
        }

        public void setData(Dataset data) {
            if (data == null) {
                // A null dataset is replaced by a shared empty dataset, so every accessor works
                // without null checks.
                data = NO_DATA;
            }
            this.data = data;
            // The row wrappers are rebuilt whenever the data changes, so len() and indexing match
            // the new row count. Each PyRow holds only its index and reads through the current
            // data.
            this.rows = new PyRow[data.getRowCount()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new PyRow(i);
            }
        }

        @Override
        public int binarySearch(int column, Object key) {
            return data.binarySearch(column, key);
        }

        @Override
        public List<Object> getColumnAsList(int col) {
            return data.getColumnAsList(col);
        }

        @Override
        public boolean hasQualityData() {
            return data.hasQualityData();
        }

        public class PyRow extends AbstractJythonSequence implements Serializable {
            int row;

            protected class StringIndexDelegate extends PySequence.DefaultIndexDelegate {
                protected StringIndexDelegate() {
                    super(PyRow.this);
                }

                @Override
                public PyObject checkIdxAndGetItem(PyObject idx) {
                    // A string index such as row["Name"] is turned into a column index first.
                    // Unknown names therefore raise ValueError.
                    if (PyUtilities.isString(idx)) {
                        idx = Py.newInteger(getColumnIndex(idx.asString()));
                    }
                    return super.checkIdxAndGetItem(idx);
                }

            }

            public PyRow(int row) {
                super(PyRow.class);
                this.row = row;
                this.delegator = new StringIndexDelegate();
            }

            @Override
            public int index(PyObject element) {
                // The search and count compare converted Python values with equals over the whole
                // row.
                int i = sublist(0, __len__()).indexOf(element);
                if (i >= 0) {
                    return i;
                } else {
                    throw Py.ValueError(String.format("PyRow.index(%s): %s is not in row", element, element));
                }
            }

            @Override
            public PyInteger count(PyObject element) {
                return Py.newInteger(sublist(0, __len__()).stream()
                    .filter(v -> v.equals(element))
                    .mapToInt(e -> 1)
                    .sum()
                );
            }

            @Override
            public int __len__() {
                return data.getColumnCount();
            }

            @Override
            protected PyObject pyget(int index) {
                try {
                    return Py.java2py(data.getValueAt(row, index));
                } catch (ArrayIndexOutOfBoundsException oob) {
                    // An out-of-range column becomes a Python IndexError.
                    throw Py.IndexError("Column index " + index + " out of range.");
                }
            }

            @Override
            protected List<PyObject> sublist(int start, int stop) {
                ArrayList<PyObject> out = new ArrayList<>();
                for (int i = start; i < stop; i++) {
                    out.add(pyget(i));
                }
                return out;
            }

            @Override
            protected PyObject repeat(int count) {
                // A zero or negative repeat count gives an empty list, as Python does.
                if (count <= 0) {
                    return new PyList();
                } else {
                    List<PyObject> output = new ArrayList<>(__len__() * count);
                    for (int i = 0; i < count; i++) {
                        for (int j = 0; j < data.getColumnCount(); j++) {
                            output.add(Py.java2py(data.getValueAt(row, j)));
                        }
                    }
                    return PyList.fromList(output);
                }
            }

            @Override
            public PyObject __add__(PyObject other) {
                // TODO: Better error handling in case someone tries to add something other than a list
                return Py.java2py(sublist(0, __len__())).__add__(other);
            }

            @Override
            public String toString() {
                return "<Row:" + __len__() + " columns>";
            }
        }
    }


    @NoHint
    public static Dataset sort(Dataset dataset, int keyColumn) {
        return sort(dataset, keyColumn, true, true);
    }


    @NoHint
    public static Dataset sort(Dataset dataset, String keyColumn) {
        return sort(dataset, dataset.getColumnIndex(keyColumn), true, true);
    }


    @NoHint
    public static Dataset sort(
        @ScriptArg("dataset") Dataset dataset,
        @ScriptArg("keyColumn") String keyColumn,
        @ScriptArg(value = "ascending", optional = true) boolean ascending) {
        return sort(dataset, dataset.getColumnIndex(keyColumn), ascending, true);
    }


    @NoHint
    public static Dataset sort(
        @ScriptArg("dataset") Dataset dataset,
        @ScriptArg("keyColumn") int keyColumn,
        @ScriptArg(value = "ascending", optional = true) boolean ascending) {
        return sort(dataset, keyColumn, ascending, true);
    }


    /**
     * Sort a dataset along one of its key columns
     *
     * @param dataset       The dataset to sort
     * @param keyColumn     Index or name of the key column to sort by
     * @param ascending     If true, sort in ascending order, descending if false
     * @param naturalOrdering    Use the AlphaNumComparator for string and non-comparable columns,
     *                      or plain string ordering if false
     * @return              The sorted dataset
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset sort(
        @ScriptArg("dataset") Dataset dataset,
        @ScriptArg("keyColumn") String keyColumn,
        @ScriptArg(value = "ascending", optional = true) boolean ascending,
        @ScriptArg(value = "naturalOrdering", optional = true) boolean naturalOrdering
    ) {
        return sort(dataset, dataset.getColumnIndex(keyColumn), ascending, naturalOrdering);
    }


    /**
     * Sort a dataset along one of its key columns
     *
     * @param dataset       The dataset to sort
     * @param keyColumn     Index or name of the key column to sort by
     * @param ascending     If true, sort in ascending order, descending if false
     * @param naturalOrdering    Use the AlphaNumComparator for string and non-comparable columns,
     *                      or plain string ordering if false
     * @return              The sorted dataset
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset sort(
        @ScriptArg("dataset") Dataset dataset,
        @ScriptArg("keyColumn") int keyColumn,
        @ScriptArg(value = "ascending", optional = true) boolean ascending,
        @ScriptArg(value = "naturalOrdering", optional = true) boolean naturalOrdering
    ) {
        // The rows are copied into lists so they can be sorted. The source dataset is never
        // modified, and a new dataset is returned.
        int rowCount = dataset.getRowCount();
        int colCount = dataset.getColumnCount();

        //Populate new in-memory list of rows from the old dataset.
        List<List<Object>> data = new ArrayList<>();
        for (int r = 0; r < rowCount; r++) {
            List<Object> row = new ArrayList<>();
            for (int c = 0; c < colCount; c++) {
                row.add(dataset.getValueAt(r, c));
            }
            data.add(row);
        }

        //Determine if the designated column is comparable or not.
        Class<?> columnType = dataset.getColumnType(keyColumn);
        // String is sent to the text-comparator branch even though it is Comparable, so string
        // columns honour naturalOrdering.
        boolean comparable = Comparable.class.isAssignableFrom(columnType)
            && columnType != String.class;

        //Sort the list.
        data.sort((row1, row2) -> {
            int value;
            if (comparable) {
                @SuppressWarnings({"unchecked", "rawtypes"})
                Comparable c1 = (Comparable) row1.get(keyColumn);
                @SuppressWarnings({"unchecked", "rawtypes"})
                Comparable c2 = (Comparable) row2.get(keyColumn);
                // In this branch, null handling is left to compareNullHigh.
                value = TypeUtilities.compareNullHigh(c1, c2);
            } else {
                //This cast is needed because we're using the same var for two different lambda return types.
                //noinspection unchecked,rawtypes
                Comparator<CharSequence> comparator = naturalOrdering ? naturalSort : (Comparator) Comparator.naturalOrder();
                String s1 = TypeUtilities.toString(row1.get(keyColumn));
                String s2 = TypeUtilities.toString(row2.get(keyColumn));
                // A null key becomes an empty string, so in ascending order it sorts with the
                // smallest text values.
                value = comparator.compare(StringUtils.defaultString(s1), StringUtils.defaultString(s2));
            }
            // Descending order is done by negating the comparator result. List.sort is stable, so
            // rows with equal keys keep their original relative order in both directions.
            return ascending ? value : value * -1;
        });

        //Make the new dataset and return it
        return getDatasetFromList(
            dataset.getColumnNames(),
            dataset.getColumnTypes(),
            data
        );
    }


    /**
     * Formats all date columns in a dataset as a string based on a given date format.
     *
     * @param dataset    The dataset to format
     * @param format     A SimpleDateFormat pattern. An example of a valid format string:
     *                   yyyy/MM/dd HH:mm:ss.SS
     *                   See the Data and Time Pattern chart here:
     *                   https://docs.oracle.com/javase/6/docs/api/java/text/SimpleDateFormat.html
     * @return The modified dataset
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    @NoHint
    public static Dataset formatDates(
        @ScriptArg("dataset") Dataset dataset,
        @ScriptArg("dateFormat") String format)
        throws IllegalArgumentException {
        return formatDates(dataset, format, null);
    }


    /**
     * Formats all date columns in a dataset as a string based on a given date format and locale.
     *
     * @param dataset    The dataset to format
     * @param format     A SimpleDateFormat pattern. An example of a valid format string:
     *                   yyyy/MM/dd HH:mm:ss.SS
     *                   See the Data and Time Pattern chart here:
     *                   https://docs.oracle.com/javase/6/docs/api/java/text/SimpleDateFormat.html
     * @param locale     An optional Locale to use for formatting.
     * @return The modified dataset
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset formatDates(
        @ScriptArg("dataset") Dataset dataset,
        @ScriptArg("dateFormat") String format,
        @ScriptArg(value = "locale", optional = true) Locale locale)
        throws IllegalArgumentException {

        if (dataset == null) {
            throw new IllegalArgumentException("Dataset can not be null");
        }

        if (format == null) {
            throw new IllegalArgumentException("Date format can not be null");
        }

        // With no locale given, the JVM default locale is used.
        if (locale == null) {
            locale = Locale.getDefault();
        }

        int rowCount = dataset.getRowCount();
        int colCount = dataset.getColumnCount();

        List<Class<?>> columnTypes = new ArrayList<>(colCount);
        List<Boolean> dateColumnIndexes = new ArrayList<>(colCount);

        //Determine which columns are dates and build our new column class types list
        for (int c = 0; c < colCount; c++) {
            @SuppressWarnings("rawtypes")
            Class klass = dataset.getColumnTypes().get(c);
            // Date columns become String columns in the result. A null date stays null instead of
            // being formatted.
            boolean isDate = TypeUtilities.isAssignable(Date.class, klass);
            dateColumnIndexes.add(isDate);
            if (isDate) {
                columnTypes.add(String.class);
            } else {
                //noinspection unchecked
                columnTypes.add(klass);
            }
        }
        // A new formatter is made for each call, so no formatter instance is shared between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);

        //Populate new in-memory list from the old dataset.
        List<List<Object>> data = new ArrayList<>();
        for (int r = 0; r < rowCount; r++) {
            List<Object> row = new ArrayList<>();
            for (int c = 0; c < colCount; c++) {
                Object value = dataset.getValueAt(r, c);
                if (value != null && dateColumnIndexes.get(c)) {
                    value = dateFormat.format(value);
                }
                row.add(value);
            }
            data.add(row);
        }
        List<String> columnNames = dataset.getColumnNames();

        //Make the new dataset and return it
        return getDatasetFromList(
            columnNames,
            columnTypes,
            data
        );
    }


    private static Dataset getDatasetFromList(
        @Nonnull List<String> columnNames,
        @Nonnull List<Class<?>> columnTypes,
        @Nonnull List<List<Object>> dataset) {


        //Build object array
        int colCount = columnNames.size();
        int rowCount = dataset.size();

        // BasicDataset is built column-major, so the row lists are transposed here. For example, 2
        // rows of 3 values become Object[3][2], and row r, column c lands in rowData[c][r].
        Object[][] rowData = new Object[colCount][rowCount];
        for (int c = 0; c < colCount; c++) {
            for (int r = 0; r < rowCount; r++) {
                rowData[c][r] = dataset.get(r).get(c);
            }
        }

        return new BasicDataset(
            columnNames,
            columnTypes,
            rowData);
    }

    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static PyDataSet toPyDataSet(@ScriptArg("dataset") Dataset dataset) {
        return new PyDataSet(dataset);
    }

    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset toDataSet(@ScriptArg("dataset") PyDataSet pds) {
        // This returns the wrapped dataset itself, not a copy.
        return pds.data;
    }


    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset toDataSet(
        @ScriptArg("headers") PySequence headers,
        @ScriptArg("data") PySequence pyData) {
        int cols = headers.__len__();
        int rows = pyData.__len__();
        List<String> colNames = new ArrayList<>(cols);
        List<Class<?>> colTypes = new ArrayList<>(cols);

        for (int c = 0; c < cols; c++) {
            colNames.add(headers.__getitem__(c).toString());
            Class<?> colType = String.class;

            //Scan down the column until we find a row whose type can be checked.
            for (int r = 0; r < rows; r++) {
                PySequence row = (PySequence) pyData.__getitem__(r);
                // A row whose length differs from the header count is rejected with IndexError.
                if (row.__len__() != cols) {

                    throw Py.IndexError(String.format(
                        "Row %d doesn't have the same number of columns as header list.",
                        r));
                }
                // A column's type comes from the first non-null value found in that column. If
                // every value is None, or there are no rows, the column stays String.
                Object obj = row.__getitem__(c).__tojava__(Object.class);
                if (obj != null) {
                    colType = obj.getClass();

                    //TODO: handle other large number types besides BigInteger
                    if (colType == BigInteger.class) {
                        // Large Python integers arrive as BigInteger, so the column is declared
                        // Long. Every value in the column is then converted to Long below.
                        colType = Long.class;
                    }
                    break;
                }
            }

            colTypes.add(colType);
        }

        Object[][] data = new Object[cols][rows];

        // With no rows there is nothing to read, so column names and the default String types come
        // from the headers alone.
        if (rows == 0) {
            // short-circuit and construct a dataset based on info from the headers:
            return new BasicDataset(colNames, colTypes, data);
        }

        PySequence row = (PySequence) pyData.__getitem__(0); // element 0 , because of above short-circuit.
        for (int r = 0; r < rows; r++) {
            row = (PySequence) pyData.__getitem__(r);
            for (int c = 0; c < cols; c++) {
                // Every value is converted to the type inferred for its column. A value that
                // cannot convert raises TypeError, with its row and column in the message.
                Object obj = row.__getitem__(c).__tojava__(colTypes.get(c));
                if (obj == Py.NoConversion) {
                    throw Py.TypeError("Unable to convert row " + r + ", column " + c + " to type " + colTypes.get(c));
                }
                data[c][r] = obj;
            }
        }

        return new BasicDataset(
            colNames,
            colTypes,
            data);
    }


    /**
     * Keeps only the given columns of a dataset. Note columns param can be a list of integers or strings.
     *
     * @param dataset Dataset the columns will be taken from.
     * @param columns List of strings and/or integers that determine which columns will be kept.
     *                Unknown column names are skipped. If empty, an empty dataset is returned.
     * @return New dataset that contains only the given columns of the old data set.
     * @throws Exception
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset filterColumns(@ScriptArg("dataset") Dataset dataset, @ScriptArg("columns") PySequence columns)
        throws Exception {
        // None or an empty column list gives a dataset with no columns and no rows.
        if (columns == null || columns.__len__() == 0) {
            return new BasicDataset();
        }
        List<Integer> colIndexes = mapColumnsToIndex(dataset, columns);

        List<String> colNames = new ArrayList<>();
        List<Class<?>> colTypes = new ArrayList<>();

        Object[][] data = new Object[colIndexes.size()][dataset.getRowCount()];

        for (Integer colIndex : colIndexes) {
            colNames.add(dataset.getColumnName(colIndex));
            colTypes.add(dataset.getColumnType(colIndex));
        }

        for (int r = 0; r < dataset.getRowCount(); r++) {
            for (int c = 0; c < colIndexes.size(); c++) {
                data[c][r] = dataset.getValueAt(r, colIndexes.get(c));
            }
        }
        return new BasicDataset(colNames, colTypes, data);
    }


    /**
     * Maps column filters, given as names or indexes, to column indexes.
     *
     * @param dataset Dataset used so we can map column names to indexes if needed.
     * @param columns Column filters which should be mapped
     * @return List of integers of all column indexes to be kept.
     */
    private static List<Integer> mapColumnsToIndex(Dataset dataset, PySequence columns) {

        List<Integer> indexes = new ArrayList<>();
        List<String> colNames = dataset.getColumnNames();

        for (int c = 0; c < columns.__len__(); c++) {
            Object col = columns.__getitem__(c).__tojava__(Object.class);

            if (String.class.equals(col.getClass())) {
                // Unknown names are skipped silently. Integer entries are used as given, and a
                // column listed twice is kept twice.
                int index = colNames.indexOf(col);
                if (index != -1) {
                    indexes.add(index);
                }
            } else if (Integer.class.equals(col.getClass())) {
                indexes.add((Integer) col);
            } else {
                // Only String and Integer entries are accepted as column selectors.
                throw new IllegalArgumentException("Expected class type String or Integer for column filter.");
            }
        }
        return indexes;
    }


    /**
     * Creates a dataset from the string version of a csv.
     *
     * @param csv
     * @return Dataset object.
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset fromCSV(@ScriptArg("csv") String csv) {
        try {
            return fromCSVJava(csv);
        } catch (IllegalArgumentException e) {
            // Format errors become ValueError and read failures become IOError. An unresolvable
            // type name is raised as a Java error.
            throw Py.ValueError(e.getMessage());
        } catch (IOException e) {
            throw Py.IOError(e);
        } catch (ClassNotFoundException e) {
            throw Py.JavaError(e);
        }
    }


    @NoHint
    public static Dataset fromCSVJava(String csv) throws IOException, ClassNotFoundException, IllegalArgumentException {
        // Blank or empty input returns null rather than an empty dataset.
        if (StringUtils.isBlank(csv)) {
            return null;
        }
        CSVReader reader = new CSVReader(new StringReader(csv));

        String[] namesId = reader.readNext();
        // The expected layout is: "#NAMES", the names line, "#TYPES", the types line, then "#ROWS"
        // with a count, followed by exactly that many data lines.
        if (!_checkIdLine(namesId, "#NAMES")) {
            throw new IllegalArgumentException("CSV invalid format: expected #NAMES on line 1");
        }

        String[] namesLine = reader.readNext();
        // An empty names line or types line yields a dataset with no columns and no rows.
        if (namesLine == null || namesLine.length == 0) {
            return new BasicDataset(new String[0], new Class[0], new Object[0][0]);
        }

        String[] typesId = reader.readNext();
        if (!_checkIdLine(typesId, "#TYPES")) {
            throw new IllegalArgumentException("CSV invalid format: expected #TYPES on line 3");
        }

        String[] typesLine = reader.readNext();
        if (typesLine == null || typesLine.length == 0) {
            return new BasicDataset(new String[0], new Class[0], new Object[0][0]);
        }
        // Names and types must pair up one to one, since the type array decides the column count
        // for every row.
        if (typesLine.length != namesLine.length) {
            throw new IllegalArgumentException(
                String.format("Column name count (%d) != column type count (%d)",
                    namesLine.length, typesLine.length));
        }

        ClassNameResolver resolver = ClassNameResolver.createBasic();
        Class<?>[] types = new Class[typesLine.length];
        for (int i = 0; i < typesLine.length; i++) {
            Class<?> clazz = resolver.classForName(typesLine[i]);
            types[i] = clazz;
        }

        String[] rowsId = reader.readNext();
        if (!_checkIdLine(rowsId, "#ROWS")) {
            throw new IllegalArgumentException("CSV invalid format: expected #ROWS on line 5");
        }
        if (rowsId.length < 2) {
            throw new IllegalArgumentException("CSV invalid format: missing row count on line 5");
        }

        int colCount = types.length;
        // A non-numeric row count throws NumberFormatException, which is an
        // IllegalArgumentException, so fromCSV reports it as ValueError.
        int rowCount = Integer.parseInt(rowsId[1]);
        Object[][] data = new Object[colCount][rowCount];

        int rowsFound = 0;

        // Only the declared number of rows is read. Any lines after them are ignored.
        for (int r = 0; r < rowCount; r++) {
            String[] line = reader.readNext();
            if (line == null) {
                throw new IOException(String.format("CSV invalid: rows missing. Found %d, expected %d.", rowsFound, rowCount));
            }
            if (line.length != colCount) {
                throw new IOException(String.format("CSV invalid: row #%d has incorrect column count. Found %d, expected %d.", r + 1, line.length, colCount));
            }

            for (int c = 0; c < colCount; c++) {
                String strVal = line[c];
                Object value = null;

                if (strVal != null) {
                    // Blank values are read as null, except in string columns.
                    if (types[c] == String.class || StringUtils.isNotBlank(strVal)) {
                        value = TypeUtilities.coerce(strVal, types[c]);
                    }
                }

                // Primitive columns cannot hold null, so a blank or null cell in one aborts the
                // parse with IOException.
                if (value == null && types[c].isPrimitive()) {
                    throw new IOException(String.format("CSV invalid: row %d, column %d is null for a primitive data type.",
                        r + 1, c + 1));
                }

                data[c][r] = value;
            }

            rowsFound++;
        }

        //TODO: check for too many rows, or a bogus #CRC line...

        return new BasicDataset(namesLine, types, data);
    }

    private static boolean _checkIdLine(String[] line, String expected) {
        return line != null && line.length > 0 && expected.equals(line[0]);
    }

    /**
     * Converts a dataset to CSV format
     *
     * @param pyArgs
     * @param keywords
     * @return String containing the CSV
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    @KeywordArgs(names = {"dataset", "showHeaders", "forExport", "localized"},
        types = {Dataset.class, Boolean.class, Boolean.class, Boolean.class})
    public static String toCSV(PyObject[] pyArgs, String[] keywords) {
        // The keyword defaults are: showHeaders true, forExport false, localized false.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, DatasetUtilities.class, "toCSV");
        return toCSVJava(
            (Dataset) args.getArg("dataset"),
            args.getBooleanArg("showHeaders", true),
            args.getBooleanArg("forExport", false),
            args.getBooleanArg("localized", false));
    }


    @NoHint
    public static String toCSVJava(Dataset ds, boolean showHeaders, boolean forExport) {
        return toCSVJava(ds, showHeaders, forExport, false);
    }


    @NoHint
    public static String toCSVJava(Dataset ds, boolean showHeaders, boolean forExport, boolean localized) {
        StringWriter sw = new StringWriter();
        toCSVJavaStreaming(ds, showHeaders, forExport, sw, localized);
        return sw.toString();
    }


    @NoHint
    public static void toCSVJavaStreaming(Dataset ds, Boolean showHeaders, boolean forExport, Writer sw, boolean localized) {
        CSVWriter writer = new CSVWriter(sw);
        // The export layout matches what fromCSVJava reads: "#NAMES", names, "#TYPES", types,
        // "#ROWS" with a count, then the rows.
        if (forExport) {
            writer.writeNext(new String[]{"#NAMES"});
        }

        // forExport always writes the names line, even when showHeaders is false, because the
        // import format needs it.
        if (showHeaders || forExport) {
            writer.writeNext(ds.getColumnNames().toArray(new String[ds.getColumnCount()]));
        }

        if (forExport) {
            writer.writeNext(new String[]{"#TYPES"});
            writer.writeNext(ListMap.map(ds.getColumnTypes(), new ListMap.Mapper<Class<?>, String>() {
                ClassNameResolver resolver = ClassNameResolver.createBasic();


                @Override
                public String map(Class<?> foo) {
                    // Primitive column types are written under their wrapper class names.
                    if (TypeUtilities.hasPrimitiveType(foo)) {
                        return resolver.getName(TypeUtilities.getWrapperType(foo));
                    } else {
                        return resolver.getName(foo);
                    }
                }
            }));
            writer.writeNext(new String[]{"#ROWS", Integer.toString(ds.getRowCount())});
        }

        // One array is reused for every row. Each cell is overwritten on every pass, so no values
        // carry over between rows.
        String[] line = new String[ds.getColumnCount()];
        for (int r = 0; r < ds.getRowCount(); r++) {
            for (int c = 0; c < ds.getColumnCount(); c++) {
                Object obj = ds.getValueAt(r, c);
                if (obj != null) {
                    if (localized) {
                        line[c] = TypeUtilities.toStringLocalized(obj);
                    } else {
                        line[c] = TypeUtilities.toString(obj);
                    }
                } else {
                    line[c] = null;
                }
            }
            writer.writeNext(line);
        }
        try {
            writer.close();
        } catch (IOException e) {
            throw Py.JavaError(e);
        }
    }

    @NoHint
    public static JSONObject toJSONObject(Dataset data) {
        return TypeUtilities.datasetToJSON(data);
    }


    /**
     * Converts a dataset to CSV format
     *
     * @param headerRow
     * @param ds
     * @return String containing the CSV
     */
    @Deprecated
    @NoHint
    public static String dataSetToCSV(boolean headerRow, Dataset ds) {
        return toCSVJava(ds, headerRow, false, false);
    }


    /**
     * Convert a dataset to an HTML table.
     *
     * @param headerRow Whether the first row should contain column names.
     * @param ds        The Dataset to convert.
     * @param title     The HTML title for the document.
     * @return The HTML table string.
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static String dataSetToHTML(
        @ScriptArg("showHeaders") boolean headerRow,
        @ScriptArg("dataset") Dataset ds,
        @ScriptArg("title") String title
    ) {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);

        try {
            dataSetToHTMLStreaming(headerRow, ds, title, out);
        } catch (IOException ex) {
            // An IOException is returned as the result text instead of being thrown.
            return ex.toString();
        }

        out.close();
        return sw.toString();
    }


    @NoHint
    public static void dataSetToHTMLStreaming(boolean headerRow, Dataset ds, String title, Writer fw) throws IOException {
        String NL = System.getProperty("line.separator");

        fw.write("<HTML><HEAD><TITLE>");
        // The title, header names and cell values are HTML-escaped. Numeric cells are
        // right-aligned and all other non-null cells are left-aligned.
        fw.write(StringEscapeUtils.escapeHtml4(title));
        fw.write("</TITLE></HEAD>" + NL);
        fw.write("<BODY>" + NL);
        fw.write("<TABLE border='1'>" + NL);
        if (headerRow) {
            fw.write("<TR>");
            fw.write(NL);
            for (int c = 0; c < ds.getColumnCount(); c++) {
                String val = StringEscapeUtils.escapeHtml4(ds.getColumnNames().get(c));
                fw.write("\t<TH>");
                if (val != null) {
                    fw.write(val);
                }
                fw.write("</TH>");
                fw.write(NL);
            }
            fw.write("</TR>");
            fw.write(NL);
        }
        for (int r = 0; r < ds.getRowCount(); r++) {
            fw.write("<TR>");
            fw.write(NL);
            for (int c = 0; c < ds.getColumnCount(); c++) {
                Object val = ds.getValueAt(r, c);
                fw.write("\t<TD");
                if (val != null) {
                    if (TypeUtilities.isNumber(val.getClass())) {
                        fw.write(" align='right'>");
                    } else {
                        fw.write(" align='left'>");
                    }
                    fw.write(StringEscapeUtils.escapeHtml4(val.toString()));
                } else fw.write(">");
                fw.write("</TD>");
                fw.write(NL);
            }
            fw.write("</TR>");
            fw.write(NL);
        }
        fw.write(NL + "</TABLE>");
        fw.write(NL + "</BODY></HTML>");
    }


    /**
     * Converts a dataset to the Microsoft XML Format
     *
     * @param headerRow Add column names as a header row
     * @param datasets  An array of one or more datasets to convert into sheets.
     * @param nullsEmpty If true, null values are omitted rather than written as empty cells
     * @return String containing the datasets encoded in Excel format.
     */
    @NoHint
    @Deprecated
    public static String dataSetToExcel(
        @ScriptArg("showHeaders") boolean headerRow,
        @ScriptArg("datasets") Object[] datasets,
        @ScriptArg(value = "nullsEmpty", optional = true) boolean nullsEmpty) {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);

        // An IOException is returned as the result text instead of being thrown.
        try {
            dataSetToExcelStreaming(headerRow, datasets, out, nullsEmpty);
        } catch (IOException e) {
            return e.toString();
        }

        out.close();
        String answer = sw.toString();

        return answer;
    }

    @NoHint
    public static String dataSetToExcel(
        boolean headerRow,
        Object[] datasets
    ) {
        return dataSetToExcel(headerRow, datasets, false);
    }

    /**
     * Converts a dataset to an Excel document (as a byte array)
     *
     * @param pyArgs
     * @param keywords
     * @return
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    @KeywordArgs(names = {"showHeaders", "dataset", "nullsEmpty", "sheetNames"},
        types = {Boolean.class, Dataset.class, Boolean.class, List.class})
    public static byte[] toExcel(PyObject[] pyArgs, String[] keywords) throws IOException {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, DatasetUtilities.class, "toExcel");
        // showHeaders defaults to true and nullsEmpty defaults to false, using Python truthiness
        // of the given values.
        boolean showHeaders = args.getPyObject("showHeaders").map(PyObject::__nonzero__).orElse(true);
        boolean nullsEmpty = args.getPyObject("nullsEmpty").map(PyObject::__nonzero__).orElse(false);

        PyObject datasetArg = args.requirePyObject("dataset");
        Object[] datasets;

        // The dataset argument may be a single dataset or a sequence of datasets. Each becomes one
        // sheet.
        if (PyUtilities.isSequence(datasetArg)) {
            datasets = PyUtilities.stream(datasetArg)
                .map(it -> (Dataset) Py.tojava(it, Dataset.class))
                .toArray(Object[]::new);
        } else {
            datasets = new Object[]{Py.tojava(datasetArg, Dataset.class)};
        }

        Optional<List<String>> sheetNamesArg = args.getAsList("sheetNames", String.class);
        // When sheet names are given, there must be exactly one per dataset.
        if (sheetNamesArg.isPresent() && sheetNamesArg.get().size() != datasets.length) {
            throw Py.ValueError("toExcel(): sheetNames argument must be the same length as datasets argument");
        }

        // An absent sheetNames argument is passed as null, which leaves sheet naming to the
        // adapter.
        String[] sheetNames = sheetNamesArg.map(strings -> strings.toArray(String[]::new)).orElse(null);

        return dataSetToExcelBytes(showHeaders, datasets, nullsEmpty, sheetNames);
    }

    @NoHint
    @Deprecated
    public static void dataSetToExcelStreaming(
        boolean headerRow,
        Object[] datasets,
        Writer out,
        boolean nullsEmpty) throws IOException {
        String NL = System.getProperty("line.separator");
        // No time zone is set, so dates are written in the JVM default zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        out.write("<?xml version=\"1.0\"?>");
        out.write(NL);
        out.write("<?mso-application progid=\"Excel.Sheet\"?>");
        out.write(NL);
        out.write("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"");
        out.write(NL);
        out.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
        out.write(NL);
        out.write("xmlns:x=\"urn:schemas-microsoft-com:office:excel\"");
        out.write(NL);
        out.write("xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"");
        out.write(NL);
        out.write("xmlns:html=\"http://www.w3.org/TR/REC-html40\">");
        out.write(NL);
        out.write("<DocumentProperties xmlns=\"urn:schemas-microsoft-com:office:office\">");
        out.write(NL);
        out.write("</DocumentProperties>");
        out.write(NL);
        out.write("<ExcelWorkbook xmlns=\"urn:schemas-microsoft-com:office:excel\"><WindowHeight>600</WindowHeight><WindowWidth>800</WindowWidth><WindowTopX>0</WindowTopX><WindowTopY>0</WindowTopY><ProtectStructure>False</ProtectStructure><ProtectWindows>False</ProtectWindows></ExcelWorkbook>");
        out.write(NL);
        out.write("<Styles>");
        out.write("<Style ss:ID=\"Default\" ss:Name=\"Normal\">");
        out.write("<Alignment ss:Vertical=\"Bottom\"/>");
        out.write("<Borders/>");
        out.write("<Font/>");
        out.write("<Interior/>");
        out.write("<NumberFormat/>");
        out.write("<Protection/>");
        out.write("</Style>");
        out.write("<Style ss:ID=\"s21\">");
        out.write("<NumberFormat ss:Format=\"General Date\"/>");
        out.write("</Style>");
        out.write("<Style ss:ID=\"s23\">");
        out.write("<Alignment ss:Horizontal=\"Right\" ss:Vertical=\"Bottom\"/>");
        out.write("<Font x:Family=\"Swiss\" ss:Bold=\"1\"/>");
        out.write("</Style>");
        out.write("</Styles>");

        int sheetIdx = 1;
        // Entries that are not datasets are skipped and do not use up a sheet number. The sheets
        // are named "Dataset 1", "Dataset 2", and so on, counting only written sheets.
        for (Object obj : datasets) {
            Dataset data = null;
            if (obj instanceof Dataset) {
                data = (Dataset) obj;
            } else if (obj instanceof PyDataSet) {
                data = DatasetUtilities.toDataSet((PyDataSet) obj);
            }

            if (data != null) {
                String sheetName = "Dataset " + sheetIdx;
                out.write("<Worksheet ss:Name=\"" + sheetName + "\">");
                out.write(NL);
                // ExpandedRowCount reserves one extra row for a header, even when headerRow is
                // false.
                out.write("<Table ss:ExpandedColumnCount=\"" + data.getColumnCount() + "\" ss:ExpandedRowCount=\"" + (data.getRowCount() + 1) + "\" x:FullColumns=\"1\" x:FullRows=\"1\">");
                out.write(NL);
                out.write("<Column ss:Width=\"75.75\"/>");
                out.write(NL);

                if (headerRow) {
                    out.write("<Row>");
                    out.write(NL);
                    for (int c = 0; c < data.getColumnCount(); c++) {
                        out.write("<Cell ss:StyleID=\"s23\"><Data ss:Type=\"String\">");
                        out.write(StringEscapeUtils.escapeXml(data.getColumnName(c)));
                        out.write("</Data></Cell>");
                        out.write(NL);
                    }
                    out.write("</Row>");
                    out.write(NL);
                }
                for (int r = 0; r < data.getRowCount(); r++) {
                    out.write("<Row>");
                    out.write(NL);

                    for (int c = 0; c < data.getColumnCount(); c++) {
                        //Only write values if the cell is not null or nullsEmpty is false.
                        if (!nullsEmpty || data.getValueAt(r, c) != null) {
                            // The cell position is written explicitly and is 1-based, so cells
                            // skipped under nullsEmpty do not shift later values into the wrong
                            // column.
                            out.write("<Cell ss:Index=\"");
                            out.write(TypeUtilities.toString(c + 1));
                            out.write("\"");
                            Class<?> colClass = data.getColumnType(c);
                            String type;
                            // Only a column type of exactly Date gets the date style and DateTime
                            // type. Subclasses of Date fall through to String.
                            if (colClass == Date.class) {
                                out.write(" ss:StyleID=\"s21\">");
                                type = "DateTime";
                            } else {
                                out.write(">");
                                if (TypeUtilities.isProperNumber(colClass)) {
                                    type = "Number";
                                } else {
                                    type = "String";
                                }
                            }

                            out.write("<Data ss:Type=\"");
                            out.write(type);
                            out.write("\">");

                            Object cellValue = data.getValueAt(r, c);
                            if (cellValue != null) {
                                if (colClass == Date.class) {
                                    out.write(StringEscapeUtils.escapeXml(df.format(data.getValueAt(r, c))));
                                } else {
                                    //Do not write Double.nan or Double.Infinity
                                    if (cellValue instanceof Number) {
                                        double dbl = ((Number) cellValue).doubleValue();
                                        // NaN and infinities are left as an empty Data element,
                                        // because they cannot be written as a spreadsheet number.
                                        if (!Double.isNaN(dbl) && !Double.isInfinite(dbl)) {
                                            out.write(StringEscapeUtils.escapeXml(TypeUtilities.toString(cellValue)));
                                        }
                                    } else { // Verbatim write the object
                                        out.write(StringEscapeUtils.escapeXml(TypeUtilities.toString(cellValue)));
                                    }
                                }
                            }
                            out.write("</Data></Cell>");
                            out.write(NL);
                        }
                    }
                    out.write("</Row>");
                    out.write(NL);
                }
                out.write("</Table>");
                out.write(NL);
                out.write("<WorksheetOptions xmlns=\"urn:schemas-microsoft-com:office:excel\">");
                out.write(NL);
                // Only the first written sheet is marked as selected.
                if (sheetIdx == 1) {
                    //Select the first sheet of the workbook.
                    out.write("<Selected/>");
                    out.write(NL);
                }
                out.write("<Panes></Panes>");
                out.write(NL);
                out.write("<ProtectObjects>False</ProtectObjects>");
                out.write(NL);
                out.write("<ProtectScenarios>False</ProtectScenarios>");
                out.write(NL);
                out.write("</WorksheetOptions>");
                out.write(NL);
                out.write("</Worksheet>");
                out.write(NL);

                sheetIdx++;
            }
        }

        out.write("</Workbook>");
    }


    /**
     * Converts a dataset to Excel format and streams it to the given OutputStream, preserving Date
     * properties of the data.
     *
     * @param headerRow
     * @param objects
     * @param out
     * @param nullsEmpty
     */
    @NoHint
    public static void dataSetToExcelStreaming(
        final boolean headerRow,
        final Object[] objects,
        final OutputStream out,
        final boolean nullsEmpty) {
        // The array is copied into Dataset[]. An element that is not a Dataset makes the copy
        // throw ArrayStoreException.
        final Dataset[] datasets = Arrays.copyOf(objects, objects.length, Dataset[].class);
        try (SXSSFWorkbook wb = new DatasetExcelAdapter().drawWorkbook(headerRow, nullsEmpty, datasets)) {
            wb.write(out);
        } catch (IOException e) {
            // Write failures are only logged, so the caller gets no error and the stream may hold
            // partial output.
            LOGGER_EX.warnf("Unable to write dataset to output stream", e);
        }
    }


    /**
     * Converts a dataset to a byte array excel representation
     *
     * @param headerRow  Add column names as a header row
     * @param objects    An array of one or more datasets to convert into sheets.
     * @param nullsEmpty Passed on to the Excel adapter to control how null values are written
     * @return a byte array of the datasets encoded in Excel format.
     */
    @NoHint
    public static byte[] dataSetToExcelBytes(
        final boolean headerRow,
        final Object[] objects,
        final boolean nullsEmpty,
        @Nullable final String[] sheetNames) {
        final Dataset[] datasets = Arrays.copyOf(objects, objects.length, Dataset[].class);
        try (final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             final Workbook workbook = new DatasetExcelAdapter().drawWorkbook(headerRow, nullsEmpty, datasets, sheetNames)) {
            workbook.write(outputStream);
            return outputStream.toByteArray();
        } catch (IOException e) {
            LOGGER_EX.warnf("Unable to get excel bytes of dataset", e);
            // On a write failure the caller gets an empty array instead of an exception.
            return new byte[0];
        }
    }


    @NoHint
    public static Dataset addRow(Dataset ds, PySequence row) throws PyException {
        return insertRow(ds, ds.getRowCount(), row);
    }

    /**
     * @param ds    The dataset to modify.
     * @param rowId The index of the row to add. To append as the last row, pass the current row count.
     * @param row   A python sequence containing the row values in expected column order.
     * @return a new instance of the dataset with the row member added at the specified index.
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset addRow(
        @ScriptArg("dataset") Dataset ds,
        @ScriptArg(value = "rowIndex", optional = true) int rowId,
        @ScriptArg("row") PySequence row
    ) throws PyException {
        return insertRow(ds, rowId, row);
    }

    @NoHint
    public static Dataset insertRow(Dataset ds, PySequence row) throws PyException {
        return insertRow(ds, ds.getRowCount(), row);
    }

    @NoHint
    public static Dataset insertRow(Dataset ds, int rowId, PySequence row) throws PyException {
        PySequence[] rows = {row};
        return insertRows(ds, rowId, rows);
    }

    /**
     * Insert additional rows at a specified position.
     *
     * @param ds
     * @param rowId
     * @param rows
     * @return
     * @throws PyException
     */
    private static Dataset insertRows(Dataset ds, int rowId, PySequence[] rows) throws PyException {
        // A null dataset or no rows to insert returns the input dataset unchanged.
        if (ds == null || rows == null || rows.length == 0) { // Nothing to insert, so send back the original dataset
            return ds;
        } else {
            int rowCount = ds.getRowCount();
            int colCount = ds.getColumnCount();

            // rowId may equal the row count, which appends at the end.
            if (rowId < 0 || rowId > rowCount) {
                throw Py.IndexError("Invalid row index: " + rowId);
            }
            // The array is sized for every original row plus every inserted row. dataIdx must end
            // exactly at that total, so the insert branch runs once and the copy branch runs once
            // per original row.
            Object[][] data = new Object[ds.getColumnCount()][ds.getRowCount() + rows.length];
            int dataIdx = 0;

            // The loop runs rowCount + 1 times so that rowId == rowCount still reaches the insert
            // branch and appends. For example, with 3 rows, rowId 1 and 2 new rows, the output
            // order is old 0, new 0, new 1, old 1, old 2.
            for (int i = 0; i < rowCount + 1; i++) {
                if (i == rowId) {
                    //Insert row
                    for (int c = 0; c < colCount; c++) {
                        Class<?> colType = ds.getColumnType(c);
                        for (int j = 0; j < rows.length; j++) {
                            PySequence thisRow = rows[j];
                            if (ds.getColumnCount() != thisRow.__len__()) {
                                throw Py.IndexError("Number of values (" + thisRow.__len__() + ")"
                                    + " in row " + (j + 1)
                                    + " doesn't match number of columns (" + ds.getColumnCount() + ") in dataset.");
                            }
                            // Each new value is coerced to the existing column type. A conversion
                            // failure raises ValueError, and the dataset is left unchanged.
                            data[c][dataIdx + j] = coerce(thisRow.__finditem__(c), colType);
                        }
                    }
                    // dataIdx skips past the inserted block so that the original row i is copied
                    // after the new rows.
                    dataIdx += rows.length;
                }

                //Copy values from original dataset.
                if (i < rowCount) {
                    for (int c = 0; c < colCount; c++) {
                        data[c][dataIdx] = ds.getValueAt(i, c);
                    }
                }
                dataIdx++;
            }
            return new BasicDataset(ds.getColumnNames(), ds.getColumnTypes(), data);
        }
    }

    @NoHint
    public static Dataset addRows(Dataset ds, PySequence[] rows) throws PyException {
        return insertRows(ds, ds.getRowCount(), rows);
    }

    /**
     * @param ds    The dataset to modify.
     * @param rowId The index of the first row to add. To append as the last row, pass the current row count.
     * @param rows  An array of python sequence containing the row values.
     * @return a new instance of the dataset with the rows members added at the specified index.
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset addRows(
        @ScriptArg("dataset") Dataset ds,
        @ScriptArg(value = "rowIndex", optional = true) int rowId,
        @ScriptArg("rows") PySequence[] rows) throws PyException {
        return insertRows(ds, rowId, rows);
    }

    /**
     * Append dataset 2 to dataset 1
     * @param ds1 First dataset
     * @param ds2 Dataset to append
     * @return a new dataset with ds2 appended to ds1 as new rows.
     * @throws PyException
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset appendDataset(
        @ScriptArg("dataset1") Dataset ds1,
        @ScriptArg("dataset2") Dataset ds2) throws PyException {

        // If either dataset is null, the other is returned as is.
        if (ds1 == null) {
            return ds2;
        } else if (ds2 == null) {
            return ds1;
        }

        int colCount = ds1.getColumnCount();
        if (colCount != ds2.getColumnCount()) {
            throw Py.IndexError("Number of columns (" + colCount + ")"
                + " in dataset 1 does not match number of columns ("
                + ds2.getColumnCount() + ") in dataset 2.");
        }

        //Check that all the columns can be cast safely.
        for (int c = 0; c < colCount; c++) {
            Class<?> classType1 = ds1.getColumnType(c);
            Class<?> classType2 = ds2.getColumnType(c);
            // Every column of dataset 2 must be assignable to the matching column type of dataset
            // 1. The check runs before any data is copied.
            if (!TypeUtilities.isAssignable(classType2, classType1)) {
                throw Py.IndexError("Column " + c + " in dataset 2 with type " + classType2.getSimpleName()
                    + " can not be cast to " + classType1.getSimpleName());
            }
        }

        //Make the new unified object[][]
        Object[][] data = new Object[ds1.getColumnCount()][ds1.getRowCount() + ds2.getRowCount()];
        for (int c = 0; c < colCount; c++) {
            Class<?> colType = ds1.getColumnType(c);

            for (int r1 = 0; r1 < ds1.getRowCount(); r1++) {
                data[c][r1] = ds1.getValueAt(r1, c);
            }

            for (int r2 = 0; r2 < ds2.getRowCount(); r2++) {
                // Values from dataset 2 are coerced to dataset 1's column types. The result keeps
                // dataset 1's names and types.
                data[c][ds1.getRowCount() + r2] = TypeUtilities.coerceNullSafe(ds2.getValueAt(r2, c), colType);
            }
        }

        return new BasicDataset(ds1.getColumnNames(), ds1.getColumnTypes(), data);
    }

    /**
     * Clear all rows from a Dataset.
     *
     * @param ds The dataset to manipulate.
     * @return A new cleared dataset.
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset clearDataset(@ScriptArg("dataset") Dataset ds) {
        if (ds == null) {
            return ds;
        }

        // The column names and types are kept, with zero rows.
        return new BasicDataset(ds.getColumnNames(),
            ds.getColumnTypes(),
            new Object[ds.getColumnCount()][0]);

    }

    @NoHint
    public static Dataset addColumn(Dataset ds, PySequence col, String colName, PyType colType) throws PyException {
        return insertColumn(ds, ds.getColumnCount(), col, colName, colType);
    }

    /**
     * @param ds      The dataset to modify
     * @param colId   The column index to add at. Pass dataset column count to append as last column.
     * @param col     The sequence of column data values.
     * @param colName The name for the new column.
     * @param colType The type of object stored in the column. Data will be coerced as needed.
     * @return
     * @throws PyException
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset addColumn(
        @ScriptArg("dataset") Dataset ds,
        @ScriptArg(value = "colIndex", optional = true) int colId,
        @ScriptArg("col") PySequence col,
        @ScriptArg("colName") String colName,
        @ScriptArg("colType") PyType colType
    ) throws PyException {
        return insertColumn(ds, colId, col, colName, colType);
    }


    @NoHint
    public static Dataset insertColumn(Dataset ds, PySequence row, String colName, PyType colType) throws PyException {
        return insertColumn(ds, ds.getColumnCount(), row, colName, colType);
    }

    @NoHint
    public static Dataset insertColumn(Dataset ds, int colId, PySequence col, String colName, PyType colType) throws PyException {
        // The column class is picked from the Python type name. Each value is then converted to
        // that class before the strict type check in the array overload.
        Class<?> columnClass = getJavaClass(colType);
        int rows = col.__len__();
        Object[] data = new Object[rows];

        for (int r = 0; r < rows; r++) {
            PyObject pyObj = col.__getitem__(r);
            Object obj = Py.tojava(pyObj, columnClass);
            data[r] = obj;
        }
        return insertColumn(ds, colId, data, colName, columnClass);
    }

    /**
     * Insert a column of data from a set of objects.
     *
     * @param ds      the dataset to add the column to.
     * @param colId   the index at which the column should be added
     * @param col     an array of Objects, all of which must be of the class colType
     * @param colName the name of the column, which must not duplicate the name of an existing column.
     * @param colType the type of the data in the column
     * @return a new Dataset with all of the data of the old dataset and the new column data included.
     * @throws PyException
     */
    @NoHint
    public static Dataset insertColumn(Dataset ds, int colId, Object[] col, String colName, Class colType) throws PyException {
        // The new column must have exactly one value per existing row.
        if (ds.getRowCount() != col.length) {
            throw Py.IndexError("Number of values (" + col.length + ")"
                + " doesn't match number of rows (" + ds.getRowCount() + ") in dataset.");
        }

        List<String> oldColNames = ds.getColumnNames();
        List<Class<?>> oldColTypes = ds.getColumnTypes();
        // Column names must stay unique, so a duplicate name raises NameError before any copying.
        if (oldColNames.contains(colName)) {
            throw Py.NameError(colName + " is already a column name.");
        }

        int oldColCount = ds.getColumnCount();
        int rows = ds.getRowCount();

        // colId may equal the current column count, which appends the new column last.
        if (colId < 0 || colId > oldColCount) {
            throw Py.IndexError("Invalid column index: " + colId);
        }

        List<String> colNames = new ArrayList<>(oldColNames);
        List<Class<?>> colTypes = new ArrayList<>(oldColTypes);
        Object[][] data = new Object[oldColCount + 1][rows];

        // realIdx walks the source columns and skips the slot taken by the new column. For
        // example, with 3 old columns and colId 1, output columns 0, 2 and 3 read source columns
        // 0, 1 and 2.
        int realIdx = 0;

        for (int i = 0; i < oldColCount + 1; i++) {
            if (i == colId) {
                Object obj = null;
                for (int r = 0; r < rows; r++) {
                    obj = col[r];
                    // The class must match exactly. A subclass of colType is rejected, and only
                    // null bypasses the check.
                    if (obj != null && obj.getClass() != colType) {
                        throw Py.TypeError("can't put element of type "
                            + obj.getClass()
                            + "in column of type "
                            + colType);
                    }
                    data[colId][r] = obj;
                }
                colNames.add(colId, colName);
                colTypes.add(colId, colType);
            } else {
                for (int r = 0; r < rows; r++) {
                    data[i][r] = ds.getValueAt(r, realIdx);
                }
                realIdx++;
            }
        }

        return new BasicDataset(colNames, colTypes, data);

    }


    /**
     * Get a list of column header (name) strings for a dataset.
     *
     * @param ds The dataset to manipulate.
     * @return A List of strings containing the column names.
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static PyList getColumnHeaders(@ScriptArg("dataset") Dataset ds) throws PyException {
        if (ds != null) {
            return new PyList(ds.getColumnNames());
        }
        return null;
    }

    private static Class<?> getJavaClass(PyType pyType) {
        // Matching is done by substring of the lower-cased type name and checked in this order, so
        // the first keyword found decides the class.
        String javaType = pyType.getName().toLowerCase();

        if (javaType.contains("int")) {
            return Integer.class;
        } else if (javaType.contains("long")) {
            return Long.class;
        } else if (javaType.contains("short")) {
            return Short.class;
        } else if (javaType.contains("float")) {
            return Float.class;
        } else if (javaType.contains("double")) {
            return Double.class;
        } else if (javaType.contains("str")) {
            return String.class;
        } else if (javaType.contains("date")) {
            return Date.class;
        } else if (javaType.startsWith("bool")) {
            return Boolean.class;
        } else if (javaType.contains("none")) {
            return null;
        }
        // Any name matching none of the keywords is rejected with TypeError.
        throw Py.TypeError("can't put element of type "
            + javaType
            + " in dataset.");
    }

    @NoHint
    public static Dataset removeRow(Dataset ds, int row) throws PyException {
        return deleteRow(ds, row);
    }

    /**
     * @param ds  The dataset to modify
     * @param row The row index to delete.
     * @return A new Dataset reflecting the removed row
     * @throws PyException
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset deleteRow(@ScriptArg("dataset") Dataset ds, @ScriptArg("rowIndex") int row)
        throws PyException {
        // The row must already exist. Deleting from an empty dataset always raises IndexError.
        if (row < 0 || row >= ds.getRowCount()) {
            throw Py.IndexError("Invalid row index: " + row);
        }
        Object[][] data = new Object[ds.getColumnCount()][ds.getRowCount() - 1];
        int rowIndex = 0;

        for (int i = 0; i < ds.getRowCount(); i++) {
            if (i != row) {
                for (int c = 0; c < ds.getColumnCount(); c++) {
                    data[c][rowIndex] = ds.getValueAt(i, c);
                }
                rowIndex++;
            }
        }

        return new BasicDataset(ds.getColumnNames(), ds.getColumnTypes(), data);

    }


    /**
     * @param ds   The dataset to modify
     * @param rows An array of the row indices to delete
     * @return A new Dataset reflecting the removed row
     * @throws PyException
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset deleteRows(@ScriptArg("dataset") Dataset ds, @ScriptArg("rowIndices") int[] rows)
        throws PyException {

        // Every index is range-checked before anything is built, so one bad index rejects the
        // whole call.
        for (int row : rows) {
            if (row < 0 || row >= ds.getRowCount()) {
                throw Py.IndexError("Invalid row index: " + row);
            }
        }

        // Duplicate indices are collapsed, so [1, 1, 3] removes two rows, and the result is sized
        // from the set rather than the array.
        Set<Integer> rowSet = new HashSet<>(Ints.asList(rows));
        Object[][] data = new Object[ds.getColumnCount()][ds.getRowCount() - rowSet.size()];
        int rowIndex = 0;

        for (int i = 0; i < ds.getRowCount(); i++) {
            if (!rowSet.contains(i)) {
                for (int c = 0; c < ds.getColumnCount(); c++) {
                    data[c][rowIndex] = ds.getValueAt(i, c);
                }
                rowIndex++;
            }
        }

        return new BasicDataset(ds.getColumnNames(), ds.getColumnTypes(), data);
    }

    /**
     * Updates a row with a new set of values.
     * <p>
     * "changes" is a dictionary of column-name/value pairs that will replace
     * values in the row.  Column names may also be specifed with the index
     * of the column in the dataset (starting at 0).
     * <p>
     * For example, given a dataset with the following rows:</br>
     * <tt>
     * <table border="1">
     * <tr><th>Id</th><th>Name</th><th>Salary</th></tr>
     * <tr><td>0</td><td>Item A</td><td>99000.00</td></tr>
     * </table>
     * </tt>
     * <p>
     * Updating the row would look like this:
     * <pre>
     * ds = system.dataset.updateRow(ds, 0, { 'Name': 'Item B' })
     * or
     * ds = system.dataset.updateRow(ds, 0, { 1: 'Item B', 2: 12345.67 })
     * </pre>
     * Both would produce the row:
     * <tt>
     * <table border="1">
     * <tr><th>Id</th><th>Name</th><th>Salary</th></tr>
     * <tr><td>0</td><td>Item B</td><td>12345.67</td></tr>
     * </table>
     * </tt>
     *
     * @param ds
     * @param row
     * @param changes
     * @return
     * @throws PyException
     */
    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset updateRow(
        @ScriptArg("dataset") Dataset ds,
        @ScriptArg("rowIndex") int row,
        @ScriptArg("changes") PyDictionary changes) throws PyException {
        if (row < 0 || row >= ds.getRowCount()) {
            throw Py.IndexError("Invalid row index: " + row);
        }

        Object[][] data = new Object[ds.getColumnCount()][ds.getRowCount()];
        for (int i = 0; i < ds.getRowCount(); i++) {

            for (int c = 0; c < ds.getColumnCount(); c++) {
                data[c][i] = ds.getValueAt(i, c);

                // Only the target row is looked up in changes. Every other row is copied
                // unchanged.
                if (i == row) {

                    Object value = data[c][i];
                    PyString nameKey = Py.newStringOrUnicode(ds.getColumnName(c));
                    PyInteger colKey = new PyInteger(c);

                    // If a change is keyed by both the column name and the column index, the name
                    // wins and the index entry is ignored. Keys that match no column are ignored.
                    if (changes.has_key(nameKey)) {
                        PyObject obj = changes.get(nameKey);
                        value = coerce(obj, ds.getColumnType(c));
                    } else if (changes.has_key(colKey)) {
                        PyObject obj = changes.get(colKey);
                        value = coerce(obj, ds.getColumnType(c));
                    }
                    data[c][i] = value;
                }
            }
        }
        return new BasicDataset(ds.getColumnNames(), ds.getColumnTypes(), data);
    }

    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset setValue(
        @ScriptArg("dataset") Dataset ds,
        @ScriptArg("rowIndex") int row,
        @ScriptArg("columnName") String col,
        @ScriptArg("value") PyObject value) throws PyException {
        try {
            return setValue(ds, row, ds.getColumnIndex(col), value);

        } catch (ArrayIndexOutOfBoundsException ex) {
            throw Py.IndexError("Column \"" + col + "\" doesn't exist.");
        }

    }


    @ScriptFunction(docBundlePrefix = "DatasetUtilities")
    public static Dataset setValue(
        @ScriptArg("dataset") Dataset ds,
        @ScriptArg("rowIndex") int row,
        @ScriptArg("columnIndex") int col,
        @ScriptArg("value") PyObject value) throws PyException {
        if (row < 0 || row >= ds.getRowCount()) {
            throw Py.IndexError("Invalid row index: " + row);
        }
        if (col < 0 || col >= ds.getColumnCount()) {
            throw Py.IndexError("Invalid col index: " + col);
        }

        // The value is coerced here and again in the Object overload. Both use the same column
        // type.
        Object obj = coerce(value, ds.getColumnType(col));
        return setValue(ds, row, col, obj);
    }

    @NoHint
    public static Dataset setValue(Dataset ds, int row, int col, Object value) throws PyException {
        Object[][] data = new Object[ds.getColumnCount()][ds.getRowCount()];
        Object coercedValue = null;

        // A null value is stored as null without coercion.
        if (value != null) {
            if (value instanceof PyObject) {
                coercedValue = coerce((PyObject) value, ds.getColumnType(col));
            } else {
                coercedValue = TypeUtilities.coerceNullSafe(value, ds.getColumnType(col));
            }
        }

        for (int r = 0; r < ds.getRowCount(); r++) {
            for (int c = 0; c < ds.getColumnCount(); c++) {
                if (r == row && c == col) {
                    data[c][r] = coercedValue;
                } else {
                    data[c][r] = ds.getValueAt(r, c);
                }
            }
        }

        return new BasicDataset(ds.getColumnNames(), ds.getColumnTypes(), data);
    }

    private static Object coerce(PyObject obj, Class<?> cls) {
        try {
            // A null PyObject maps to null. A ClassCastException from coercion is raised as
            // ValueError.
            return obj == null ? null : TypeUtilities.coerceNullSafe(obj.__tojava__(Object.class), cls);
        } catch (ClassCastException ex) {
            //PyObject may not be convertible to the desired class
            throw Py.ValueError(ex.getMessage());
        }
    }


}
