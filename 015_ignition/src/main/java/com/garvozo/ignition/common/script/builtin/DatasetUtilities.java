/*
 * Provides the script library of dataset functions. It converts datasets to and from Python
 * sequences, CSV, HTML and Excel, and it builds edited copies of datasets. The nested PyDataSet
 * wraps a Dataset so scripts can index, slice and iterate it as a sequence of rows, while its
 * Dataset methods delegate to the wrapped data. The editing functions (sort, insert, delete,
 * update, set, append, add column) only read their input and copy values into a fresh column-major
 * Object[col][row] array, which becomes a new BasicDataset. Values that arrive from Python go
 * through the private coerce helper, so a failed conversion surfaces as a Python ValueError.
 */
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
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.JythonThrows;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.csv.CSVReader;
import com.garvozo.ignition.common.util.csv.CSVWriter;
import com.garvozo.ignition.common.util.excel.adapters.DatasetExcelAdapter;
import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.jidesoft.comparator.AlphanumComparator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serial;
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
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.json.JSONObject;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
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

/**
 * The annotation gives the mount path for the static functions below. JythonElement marks the
 * documented overloads, whose help text comes from the bundle registered in the static block.
 */
@SystemLibrary(mountPath = "system.dataset")
@SuppressWarnings({"unused"})
public class DatasetUtilities {

    // Used only by the two OutputStream/byte Excel writers, which log a write failure here instead
    // of throwing it.
    private static final LoggerEx LOGGER_EX = LoggerEx.newBuilder().build(DatasetUtilities.class.getSimpleName());
    // Used by sort when naturalOrdering is true, and applied to the string form of each key value.
    private static final Comparator<CharSequence> naturalSort = new AlphanumComparator(false);

    static {
        // Runs once when the class loads. It registers a resource bundle under the class's simple
        // name, using the class's fully qualified name with dots turned into slashes as the bundle
        // path.
        BundleUtil.get().addBundle(DatasetUtilities.class.getSimpleName(),
                DatasetUtilities.class.getClassLoader(),
                DatasetUtilities.class.getName().replace('.', '/'));
    }

    /**
     * The class implementing dataset behavior within a Jython script.
     */
    public static class PyDataSet extends AbstractJythonSequence implements Dataset {

        @Serial
        private static final long serialVersionUID = -8541273491959912172L;

        /**
         * One empty BasicDataset, shared by every wrapper that is given null or an empty row
         * selection.
         */
        private static final Dataset NO_DATA = new BasicDataset();
        /**
         * Every Dataset method of the wrapper delegates here. setData swaps null for NO_DATA, so
         * reads never see null.
         */
        protected Dataset data;
        /**
         * Holds one PyRow per row index, built by setData. The field is transient, so readObject
         * rebuilds it after deserialization.
         */
        protected transient PyDataset.PyRow[] rows;

        public PyDataSet() {
            // Passing null makes setData install the shared empty NO_DATA dataset.
            this(null);
        }

        public PyDataSet(Dataset ds) {
            super(PyDataSet.class);
            // Unwraps either wrapper class to its delegate, so a new wrapper holds the inner data
            // rather than another wrapper.
            if (ds instanceof PyDataset pds) {
                ds = pds.data;
            }
            
            if (ds instanceof PyDataSet pds) {
                ds = pds.data;
            }
            
            // A delegate that is not a BasicDataset goes through the BasicDataset(Dataset)
            // constructor. A BasicDataset, or null, is stored as given.
            if (ds != null && !(ds instanceof BasicDataset)) {
                // don't keep existing wrapper, just the delegate data
                setData(new BasicDataset(ds));
            } else {
                setData(ds);
            }
        }

        /**
         * Used by getslice. It builds a wrapper holding only the listed rows of originalDs, in
         * list order. Indices may repeat, and each must be a valid row of originalDs because every
         * one is read through getValueAt.
         */
        private PyDataSet(Dataset originalDs, List<Integer> rowsToKeep) {
            super(PyDataSet.class);
            // An empty selection stores NO_DATA, so the resulting slice has no columns as well as
            // no rows.
            if (rowsToKeep.isEmpty()) {
                setData(NO_DATA);
                return;
            }
            int rowCount = rowsToKeep.size();
            int colCount = originalDs.getColumnCount();
            // Storage is column-major, with the column as the first index. For example, keeping
            // rows [2, 0] of a 3-column dataset gives a 3x2 array where rowData[1][0] is the value
            // at row 2, column 1.
            Object[][] rowData = new Object[colCount][rowCount];
            for (int r = 0; r < rowCount; r++) {
                for (int c = 0; c < colCount; c++) {
                    rowData[c][r] = originalDs.getValueAt(rowsToKeep.get(r), c);
                }
            }
            List<String> columnNames = originalDs.getColumnNames();
            List<Class<?>> columnTypes = originalDs.getColumnTypes();
            setData(new BasicDataset(columnNames, columnTypes, rowData));
        }

        /**
         * Returns the delegate itself, so a caller reaching the inner data never gets another
         * wrapper from a wrapper built by the public constructor.
         */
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
            // Length is the delegate's row count, so len() in a script counts rows, not cells.
            return data.getRowCount();
        }

        @Override
        protected PyDataset.PyRow pyget(int index) {
            try {
                // Indexes the cached rows directly. An index outside the array turns into a Python
                // IndexError that names the index.
                return rows[index];
            } catch (ArrayIndexOutOfBoundsException oob) {
                throw Py.IndexError("Row index " + index + " out of range.");
            }
        }

        @Override
        protected PyObject getslice(int start, int stop, int step) {
            // A forward slice whose stop comes before start is clamped to empty. For example,
            // start 5 and stop 2 become start 5 and stop 5, which select nothing.
            if (step > 0 && stop < start) {
                stop = start;
            }

            // With step 1, the selected indices are simply start through stop - 1.
            if (step == 1) {
                return new PyDataSet(data, IntStream.range(start, stop).boxed().collect(Collectors.toList()));
            } else {
                // For other steps, the count comes from sliceLength and the walk goes from start
                // by step. For example, start 0, stop 5, step 2 gives n = 3 and rows [0, 2, 4].
                int n = sliceLength(start, stop, step);
                List<Integer> newList = new ArrayList<>();
                for (int i = start, j = 0; j < n; j++) {
                    newList.add(i);
                    i += step;
                }
                return new PyDataSet(data, newList);
            }
        }

        @Override
        protected List<PyDataset.PyRow> sublist(int start, int stop) {
            // Arrays.asList and subList give a fixed-size view over the rows array, not a copy, so
            // the result shares the same PyRow objects.
            return Arrays.asList(rows).subList(start, stop);
        }

        @Override
        protected PyObject repeat(int count) throws PyIgnoreMethodTag {
            return null;
        }

        @Override
        public PyObject __add__(PyObject other) {
            // Concatenation converts the full list of PyRow objects to a Python object and
            // delegates to that object's __add__.
            return Py.java2py(sublist(0, __len__())).__add__(other);
        }

        @Override
        public String toString() {
            // For example, 3 rows and 2 columns print as <PyDataset rows:3 cols:2>.
            return String.format("<PyDataset rows:%d cols:%d>", __len__(), data.getColumnNames().size());
        }

        /* Dataset Methods */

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
            // Rejects null before reaching the delegate, so a script gets a ValueError that names
            // the argument.
            if (name == null) {
                throw Py.ValueError("getColumnIndex(): name argument cannot be None");
            }
            // The delegate signals an unknown name with ArrayIndexOutOfBoundsException, which is
            // turned into a ValueError quoting the column name.
            try {
                return data.getColumnIndex(name);
            } catch (ArrayIndexOutOfBoundsException oob) {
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
            // Same null guard as getColumnIndex, so None from a script becomes a ValueError rather
            // than reaching the delegate.
            if (colName == null) {
                throw Py.ValueError("getValueAt() colName argument cannot be None");
            }
            return data.getValueAt(row, colName);
        }

        @Override
        public double getPrimitiveValueAt(int row, int col) {
            return data.getPrimitiveValueAt(row, col);
        }

        /**
         * Replaces the delegate and rebuilds the PyRow cache to match its row count, so pyget and
         * __len__ stay consistent. Any change of data has to go through here, or rows would index
         * a different dataset size.
         */
        public void setData(Dataset data) {
            if (data == null) {
                data = NO_DATA;
            }
            this.data = data;
            rows = new PyDataset.PyRow[data.getRowCount()];
            for (int i = 0; i < rows.length; i++) {
                // Each PyRow is built with this wrapper and its index, so it refers to the row by
                // position rather than holding copied values.
                rows[i] = new PyDataset.PyRow(this, i);
            }
        }

        @Serial
        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            // Restores data with default serialization. The transient rows field comes back null
            // and is rebuilt just below.
            ois.defaultReadObject();
            if (rows == null) {
                setData(data);
            }
        }

        /* Dataset utilities */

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
    }



    // Shortest overload: sorts ascending with natural ordering on the column at that index.
    @NoHint
    public static Dataset sort(Dataset dataset, int keyColumn) {
        return sort(dataset, keyColumn, true, true);
    }

    // Resolves the name with the dataset's own getColumnIndex, then sorts ascending with natural
    // ordering.
    @NoHint
    public static Dataset sort(Dataset dataset, String keyColumn) {
        return sort(dataset, dataset.getColumnIndex(keyColumn), true, true);
    }

    // Resolves the column name, then keeps naturalOrdering on while letting the caller choose the
    // direction.
    @NoHint
    public static Dataset sort(@ScriptArg("dataset") Dataset dataset,
                               @ScriptArg("keyColumn") String keyColumn,
                               @ScriptArg(value = "ascending", optional = true) boolean ascending) {
        return sort(dataset, dataset.getColumnIndex(keyColumn), ascending, true);
    }

    @NoHint
    public static Dataset sort(@ScriptArg("dataset") Dataset dataset,
                               @ScriptArg("keyColumn") int keyColumn,
                               @ScriptArg(value = "ascending", optional = true) boolean ascending) {
        return sort(dataset, keyColumn, ascending, true);
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    public static Dataset sort(@ScriptArg("dataset") Dataset dataset,
                               @ScriptArg("keyColumn") String keyColumn,
                               @ScriptArg(value = "ascending", optional = true) boolean ascending,
                               @ScriptArg(value = "naturalOrdering", optional = true) boolean naturalOrdering) {
        return sort(dataset, dataset.getColumnIndex(keyColumn), ascending, naturalOrdering);
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    public static Dataset sort(@ScriptArg("dataset") Dataset dataset,
                               @ScriptArg("keyColumn") int keyColumn,
                               @ScriptArg(value = "ascending", optional = true) boolean ascending,
                               @ScriptArg(value = "naturalOrdering", optional = true) boolean naturalOrdering) {
        // Copies the dataset into a list of row lists so whole rows move together during the sort.
        // A new dataset is then rebuilt with the same names and types.
        int rowCount = dataset.getRowCount();
        int colCount = dataset.getColumnCount();
        List<List<Object>> data = new ArrayList<>();
        for (int r = 0; r < rowCount; r++) {
            List<Object> row = new ArrayList<>();
            for (int c = 0; c < colCount; c++) {
                row.add(dataset.getValueAt(r, c));
            }
            data.add(row);
        }

        Class<?> columnType = dataset.getColumnType(keyColumn);
        // The comparison path is chosen from the declared column type. Comparable types other than
        // String compare values directly. String and non-Comparable types compare string forms.
        // For example, an Integer column puts 2 before 10.
        boolean comparable = Comparable.class.isAssignableFrom(columnType) && columnType != String.class;
        data.sort((row1, row2) -> {
            int value;
            if (comparable) {
                Comparable c1 = (Comparable) row1.get(keyColumn);
                Comparable c2 = (Comparable) row2.get(keyColumn);
                // Null handling for directly comparable values is left to
                // TypeUtilities.compareNullHigh.
                value = TypeUtilities.compareNullHigh(c1, c2);
            } else {
                // naturalOrdering selects the alphanumeric comparator. Otherwise plain String
                // order applies, under which "10" sorts before "2".
                Comparator comparator = naturalOrdering ? naturalSort : Comparator.naturalOrder();
                String s1 = TypeUtilities.toString(row1.get(keyColumn));
                String s2 = TypeUtilities.toString(row2.get(keyColumn));
                // defaultString maps null strings to "", so null keys sort as empty strings on
                // this path.
                value = comparator.compare(StringUtils.defaultString(s1), StringUtils.defaultString(s2));
            }
            // Descending order negates each result. List.sort is stable, so rows with equal keys
            // keep their original relative order in either direction.
            return ascending ? value : value * -1;
        });
        // The output keeps the input's column names and types unchanged. Only the row order
        // differs.
        return getDatasetFromList(dataset.getColumnNames(), dataset.getColumnTypes(), data);
    }

    @NoHint
    public static Dataset formatDates(@ScriptArg("dataset") Dataset dataset,
                                      @ScriptArg("dateFormat") String format) throws IllegalArgumentException {
        // Passes a null locale, which the full overload replaces with the JVM default locale.
        return formatDates(dataset, format, null);
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    public static Dataset formatDates(@ScriptArg("dataset") Dataset dataset,
                                      @ScriptArg("dateFormat") String format,
                                      @ScriptArg(value = "locale", optional = true) Locale locale) throws IllegalArgumentException {
        // Null dataset or null format is rejected up front with IllegalArgumentException, as the
        // signature declares.
        if (dataset == null) {
            throw new IllegalArgumentException("Dataset can not be null");
        }
        if (format == null) {
            throw new IllegalArgumentException("Date format can not be null");
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        int rowCount = dataset.getRowCount();
        int colCount = dataset.getColumnCount();
        List<Class<?>> columnTypes = new ArrayList<>(colCount);
        List<Boolean> dateColumnIndexes = new ArrayList<>(colCount);
        // Builds the output schema. Each column whose type TypeUtilities.isAssignable reports as a
        // Date becomes a String column, and the others keep their type. dateColumnIndexes records
        // which columns to format.
        for (int c = 0; c < colCount; c++) {
            Class<?> klass = dataset.getColumnTypes().get(c);
            boolean isDate = TypeUtilities.isAssignable(Date.class, klass);
            dateColumnIndexes.add(isDate);
            if (isDate) {
                columnTypes.add(String.class);
            } else {
                columnTypes.add(klass);
            }
        }

        // One SimpleDateFormat serves the whole call. A malformed pattern makes this constructor
        // throw IllegalArgumentException before any row is read.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
        List<List<Object>> data = new ArrayList<>();
        for (int r = 0; r < rowCount; r++) {
            List<Object> row = new ArrayList<>();
            for (int c = 0; c < colCount; c++) {
                Object value = dataset.getValueAt(r, c);
                // Null values in date columns stay null. Non-null values are replaced by their
                // formatted text, which matches the String type now declared for that column.
                if (value != null && dateColumnIndexes.get(c)) {
                    value = dateFormat.format(value);
                }
                row.add(value);
            }
            data.add(row);
        }

        List<String> columnNames = dataset.getColumnNames();
        return getDatasetFromList(columnNames, columnTypes, data);
    }

    // Transposes row-major lists into the column-major array that BasicDataset takes here. Every
    // inner list needs at least columnNames.size() entries. For example, 2 rows of 3 values give 3
    // arrays of length 2, with rowData[c][r] taken from dataset.get(r).get(c).
    private static Dataset getDatasetFromList(@NonNull List<String> columnNames,
                                              @NonNull List<Class<?>> columnTypes,
                                              @NonNull List<List<Object>> dataset) {
        int colCount = columnNames.size();
        int rowCount = dataset.size();
        Object[][] rowData = new Object[colCount][rowCount];
        for (int c = 0; c < colCount; c++) {
            for (int r = 0; r < rowCount; r++) {
                rowData[c][r] = dataset.get(r).get(c);
            }
        }
        return new BasicDataset(columnNames, columnTypes, rowData);
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    @Deprecated(since = "8.3.0")
    public static PyDataSet toPyDataSet(@ScriptArg("dataset") Dataset dataset) {
        // The PyDataSet constructor unwraps any wrapper passed in, so a wrapper is never nested.
        return new PyDataSet(dataset);
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    public static Dataset toDataSet(@ScriptArg("dataset") Dataset ds) {
        // Reverses the wrapping: either wrapper class yields its delegate. Any other dataset,
        // including null, is returned unchanged.
        if (ds instanceof PyDataset pds) {
            return pds.data;
        } else {
            if (ds instanceof PyDataSet pds) {
                return pds.data;
            }
            return ds;
        }
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    public static Dataset toDataset(@ScriptArg("headers") PySequence headers, @ScriptArg("data") PySequence pyData) {

        // The header count fixes the column count, and each data row must be a sequence of that
        // same length.
        int cols = headers.__len__();
        int rows = pyData.__len__();
        List<String> colNames = new ArrayList<>(cols);
        List<Class<?>> colTypes = new ArrayList<>(cols);

        for (int c = 0; c < cols; c++) {

            colNames.add(headers.__getitem__(c).toString());

            // Each column's type is inferred from its first non-null value, scanning rows top to
            // bottom. A column with only None values, or with no rows, is typed String.
            Class<?> colType = String.class;

            for (int r = 0; r < rows; r++) {
                PySequence row = (PySequence) pyData.__getitem__(r);
                // Row lengths are checked while rows are scanned for type inference. A mismatch
                // raises IndexError with the 0-based row number.
                if (row.__len__() != cols) {
                    throw Py.IndexError(String.format("Row %d doesn't have the same number of columns as header list.", r));
                }
                Object obj = row.__getitem__(c).__tojava__(Object.class);
                if (obj != null) {
                    colType = obj.getClass();
                    // A BigInteger first value declares the column as Long, and the second pass
                    // then asks for Long when converting each cell.
                    if (colType == BigInteger.class) { // java.math
                        colType = Long.class;
                    }
                    break;
                }
            }
            colTypes.add(colType);
        }

        Object[][] data = new Object[cols][rows];

        if (rows != 0) {
            pyData.__getitem__(0);

            for (int r = 0; r < rows; r++) {
                PySequence row = (PySequence) pyData.__getitem__(r);
                for (int c = 0; c < cols; c++) {
                    // The second pass converts every cell to its column's inferred type. A value
                    // Jython reports as NoConversion for that type raises TypeError naming the row
                    // and column.
                    Object obj = row.__getitem__(c)
                            .__tojava__(colTypes.get(c));

                    if (obj == Py.NoConversion) {
                        throw Py.TypeError("Unable to convert row " + r + ", column " + c + " to type " + colTypes.get(c));
                    } else {
                        data[c][r] = obj;
                    }
                }
            }
        }

        return new BasicDataset(colNames, colTypes, data);
    }

    @NoHint
    @Deprecated(since = "8.3.0")
    public static Dataset toDataSet(@ScriptArg("headers") PySequence headers, @ScriptArg("data") PySequence pyData) {
        // Older spelling kept as a thin alias for toDataset.
        return toDataset(headers, pyData);
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    public static Dataset filterColumns(@ScriptArg("dataset") Dataset dataset,
                                        @ScriptArg("columns") PySequence columns) {
        // A null or empty column list yields a dataset with no columns and no rows, not an error.
        if (columns == null || columns.__len__() == 0) {
            return new BasicDataset();
        }
        // Resolved indexes keep the requested order and may repeat, so output columns follow the
        // order given and a column listed twice appears twice.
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

    // Converts each requested column to an index. Strings are looked up by exact name, and names
    // not found are skipped. Integers are taken without a range check. Any other type raises
    // IllegalArgumentException. For example, ["b", 0, "zz"] against columns [a, b] gives [1, 0].
    private static List<Integer> mapColumnsToIndex(Dataset dataset, PySequence columns) {
        List<Integer> indexes = new ArrayList<>();
        List<String> colNames = dataset.getColumnNames();
        for (int c = 0; c < columns.__len__(); c++) {
            Object col = columns.__getitem__(c).__tojava__(Object.class);
            if (String.class.equals(col.getClass())) {
                int index = colNames.indexOf(col);
                if (index != -1) {
                    indexes.add(index);
                }
            } else if (Integer.class.equals(col.getClass())) {
                indexes.add((Integer) col);
            } else {
                throw new IllegalArgumentException("Expected class type String or Integer for column filter.");
            }
        }
        return indexes;
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    @JythonThrows({"ValueError", "IOError"})
    public static Dataset fromCSV(@ScriptArg("csv") String csv) {
        try {
            return fromCSVJava(csv);
        } catch (IllegalArgumentException e) {
            throw Py.ValueError(e.getMessage());
        } catch (IOException e) {
            throw Py.IOError(e);
        } catch (ClassNotFoundException e) {
            throw Py.JavaError(e);
        }
    }

    @NoHint
    public static Dataset fromCSVJava(String csv) throws IOException, ClassNotFoundException, IllegalArgumentException {
        String[] namesId;
        String[] namesLine;
        String[] typesId;
        String[] typesLine;
        String[] rowsId;
        Class<?>[] types;
        if (StringUtils.isBlank(csv)) {
            return null;
        }

        CSVReader reader = new CSVReader(new StringReader(csv));

        namesId = reader.readNext();

        // Only the first field of the marker line is compared, so extra fields after "#NAMES" are
        // accepted.
        if (!_checkIdLine(namesId, "#NAMES")) {
            throw new IllegalArgumentException("CSV invalid format: expected #NAMES on line 1");
        }

        namesLine = reader.readNext();
        // A missing or blank names line gives an empty dataset, and parsing stops before any
        // #TYPES line is required.
        if (namesLine == null || namesLine.length == 0 || isEmptyLine(namesLine)) {
            return new BasicDataset(new String[0], new Class[0], new Object[0][0]);
        }

        typesId = reader.readNext();

        if (!_checkIdLine(typesId, "#TYPES")) {
            throw new IllegalArgumentException("CSV invalid format: expected #TYPES on line 3");
        }

        typesLine = reader.readNext();
        if (typesLine == null || typesLine.length == 0 || isEmptyLine(typesLine)) {
            return new BasicDataset(new String[0], new Class[0], new Object[0][0]);
        }

        // Every column name needs exactly one type name. For example, 3 names and 2 types fail
        // here with both counts in the message.
        if (typesLine.length != namesLine.length) {
            throw new IllegalArgumentException(String.format("Column name count (%d) != column type count (%d)", namesLine.length, typesLine.length));
        }

        // Type names are resolved with the same basic ClassNameResolver that toCSVJavaStreaming
        // uses to write them.
        ClassNameResolver resolver = ClassNameResolver.createBasic();

        types = new Class[typesLine.length];
        for (int i = 0; i < typesLine.length; i++) {
            Class<?> clazz = resolver.classForName(typesLine[i]);
            types[i] = clazz;
        }

        rowsId = reader.readNext();
        if (!_checkIdLine(rowsId, "#ROWS")) {
            throw new IllegalArgumentException("CSV invalid format: expected #ROWS on line 5");
        }

        // The row count is the second field of the #ROWS line, so a bare "#ROWS" is rejected.
        if (rowsId.length < 2) {
            throw new IllegalArgumentException("CSV invalid format: missing row count on line 5");
        }

        int colCount = types.length;
        // A non-numeric count throws NumberFormatException. Because that is an
        // IllegalArgumentException, fromCSV reports it as ValueError.
        int rowCount = Integer.parseInt(rowsId[1]);

        Object[][] data = new Object[colCount][rowCount];

        int rowsFound = 0;
        for (int r = 0; r < rowCount; r++) {
            String[] line = reader.readNext();

            if (line == null) {
                throw new IOException(String.format("CSV invalid: rows missing. Found %d, expected %d.", rowsFound, rowCount));
            }
            // Each data row must have exactly one field per column, and errors report the 1-based
            // row number.
            if (line.length != colCount) {
                throw new IOException(String.format("CSV invalid: row #%d has incorrect column count. Found %d, expected %d.", r + 1, line.length, colCount));
            }

            for (int c = 0; c < colCount; c++) {
                String strVal = line[c];

                Object value = null;
                // String columns keep any non-null field, blank ones included. Other types treat a
                // blank field as null and pass non-blank fields to TypeUtilities.coerce. For
                // example, "" in an Integer column becomes null.
                if (strVal != null && (types[c] == String.class || StringUtils.isNotBlank(strVal))) {
                    value = TypeUtilities.coerce(strVal, types[c]);
                }

                // A primitive column type cannot take null, so a blank field there is an
                // IOException that gives the 1-based row and column.
                if (value == null && types[c].isPrimitive()) {
                    throw new IOException(String.format(
                            "CSV invalid: row %d, column %d is null for a primitive data type.",
                            r + 1, c + 1));
                }
                data[c][r] = value;
            }
            rowsFound++;
        }

        return new BasicDataset(namesLine, types, data);
    }

    // A line whose only field is the empty string counts as blank.
    private static boolean isEmptyLine(String[] line) {
        return line.length == 1 && StringUtils.isEmpty(line[0]);
    }

    // True only when the line exists, has at least one field, and its first field equals the
    // marker exactly, case included.
    private static boolean _checkIdLine(String[] line, String expected) {
        return line != null && line.length > 0 && expected.equals(line[0]);
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    @KeywordArgs(
            names = {"dataset", "showHeaders", "forExport", "localized"},
            types = {Dataset.class, Boolean.class, Boolean.class, Boolean.class})
    public static String toCSV(PyObject[] pyArgs, String[] keywords) {
        // Accepts positional or keyword arguments. The defaults are showHeaders true, forExport
        // false and localized false.
        final PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, DatasetUtilities.class, "toCSV");
        return toCSVJava(
                (Dataset) args.getArg("dataset"),
                args.getBooleanArg("showHeaders", true),
                args.getBooleanArg("forExport", false),
                args.getBooleanArg("localized", false)
        );
    }

    @NoHint
    public static String toCSVJava(Dataset ds, boolean showHeaders, boolean forExport) {
        // Same output without locale-aware value formatting.
        return toCSVJava(ds, showHeaders, forExport, false);
    }

    @NoHint
    public static String toCSVJava(Dataset ds, boolean showHeaders, boolean forExport, boolean localized) {
        // Builds the whole CSV in memory by streaming into a StringWriter.
        StringWriter sw = new StringWriter();
        toCSVJavaStreaming(ds, showHeaders, forExport, sw, localized);
        return sw.toString();
    }

    @NoHint
    public static void toCSVJavaStreaming(Dataset ds, Boolean showHeaders, boolean forExport,
                                          Writer sw, boolean localized) {
        // Output order is: an optional #NAMES marker, the names line, then #TYPES with the type
        // line and #ROWS with the count, then one line per data row.
        CSVWriter writer = new CSVWriter(sw);

        // write out name and type headers if we're doing an export
        if (forExport) {
            writer.writeNext(new String[]{"#NAMES"});
        }

        // Export forces the names line even when showHeaders is false, because fromCSVJava expects
        // names right after #NAMES.
        if (showHeaders || forExport) {
            writer.writeNext(ds.getColumnNames().toArray(new String[ds.getColumnCount()]));
        }

        if (forExport) {
            writer.writeNext(new String[]{"#TYPES"});
            ClassNameResolver resolver = ClassNameResolver.createBasic();
            // Types for which TypeUtilities.hasPrimitiveType is true are written under their
            // wrapper type's name, so re-reading the file gives wrapper column types.
            writer.writeNext(ds.getColumnTypes().stream()
                    .map(foo -> {
                        if (TypeUtilities.hasPrimitiveType(foo)) {
                            return resolver.getName(TypeUtilities.getWrapperType(foo));
                        }
                        return resolver.getName(foo);
                    })
                    .toList());
            // The row count written here is what fromCSVJava uses to decide how many data lines to
            // read.
            writer.writeNext(new String[]{"#ROWS", Integer.toString(ds.getRowCount())});
        }

        // One array is reused for every row. Each cell is assigned on every pass, nulls included,
        // so no value carries over from the previous row.
        String[] line = new String[ds.getColumnCount()];
        for (int r = 0; r < ds.getRowCount(); r++) {
            for (int c = 0; c < ds.getColumnCount(); c++) {
                Object obj = ds.getValueAt(r, c);
                if (obj != null) {
                    // localized picks TypeUtilities.toStringLocalized instead of the plain
                    // toString for each non-null cell.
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
            // Closing flushes the CSV writer. A failure is rethrown to the script as a Java error.
            writer.close();
        } catch (IOException e) {
            throw Py.JavaError(e);
        }
    }

    @NoHint
    public static JSONObject toJSONObject(Dataset data) {
        // Conversion is handled entirely by TypeUtilities.datasetToJSON.
        return TypeUtilities.datasetToJSON(data);
    }

    @NoHint
    @Deprecated
    public static String dataSetToCSV(boolean headerRow, Dataset ds) {
        // Deprecated alias: optional header row, no export markers, no localization.
        return toCSVJava(ds, headerRow, false, false);
    }

    /**
     * Creates a String representation of the dataset in HTML.
     *
     * @param headerRow true [column header] or false [no column header]
     * @param ds        The dataset you want converted to Html.
     * @param title     Title of HTML string to be created.
     * @return String representation of an HTML file.
     */
    @JythonElement(docBundlePrefix = "DatasetUtilities")
    public static String dataSetToHTML(@ScriptArg("showHeaders") boolean headerRow,
                                       @ScriptArg("dataset") Dataset ds,
                                       @ScriptArg("title") String title) {

        // Collects the HTML in memory. An IOException from the streaming writer is returned as the
        // result text instead of being thrown.
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        try {
            dataSetToHTMLStreaming(headerRow, ds, title, out);
        } catch (IOException ex) {
            return ex.toString();
        }
        out.close();
        return sw.toString();
    }

    @NoHint
    public static void dataSetToHTMLStreaming(boolean headerRow, Dataset ds, String title, Writer fw)
            throws IOException {

        // The platform line separator is placed between tags, so the output's line endings follow
        // the JVM's host.
        String NL = System.getProperty("line.separator");

        fw.write("<HTML><HEAD><TITLE>");
        // The title, header names and cell text are all HTML-escaped, so characters such as < and
        // & in data show up literally.
        fw.write(StringEscapeUtils.escapeHtml4(title));
        fw.write("</TITLE></HEAD>" + NL);
        fw.write("<BODY>" + NL);
        fw.write("<TABLE border='1'>" + NL);
        if (headerRow) {
            fw.write("<TR>");
            fw.write(NL);
            for (int c = 0; c < ds.getColumnCount(); c++) {
                // escapeHtml4 returns null for a null name. The null check then leaves that header
                // cell empty.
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
                    // Non-null values whose class TypeUtilities.isNumber accepts are
                    // right-aligned, and others left-aligned. A null cell gets no align attribute
                    // and no content.
                    if (TypeUtilities.isNumber(val.getClass())) {
                        fw.write(" align='right'>");
                    } else {
                        fw.write(" align='left'>");
                    }
                    fw.write(StringEscapeUtils.escapeHtml4(val.toString()));
                } else {
                    fw.write(">");
                }

                fw.write("</TD>");
                fw.write(NL);
            }
            fw.write("</TR>");
            fw.write(NL);
        }

        // The writer is neither flushed nor closed here, so the caller owns it.
        fw.write(NL + "</TABLE>");
        fw.write(NL + "</BODY></HTML>");

    }

    @NoHint
    @Deprecated
    public static String dataSetToExcel(
            @ScriptArg("showHeaders") boolean headerRow,
            @ScriptArg("datasets") Object[] datasets,
            @ScriptArg(value = "nullsEmpty", optional = true) boolean nullsEmpty) {

        // Deprecated string form of the Excel 2003 XML export. An IOException is returned as text,
        // as in dataSetToHTML.
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        try {
            dataSetToExcelStreaming(headerRow, datasets, out, nullsEmpty);
        } catch (IOException e) {
            return e.toString();
        }
        out.close();
        return sw.toString();
    }

    @NoHint
    public static String dataSetToExcel(boolean headerRow, Object[] datasets) {
        // nullsEmpty false writes a cell with an empty Data element for every null.
        return dataSetToExcel(headerRow, datasets, false);
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    @KeywordArgs(names = {"showHeaders", "dataset", "nullsEmpty", "sheetNames"},
            types = {Boolean.class, Dataset.class, Boolean.class, List.class})
    public static byte[] toExcel(PyObject[] pyArgs, String[] keywords) throws IOException {
        final PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, DatasetUtilities.class, "toExcel");

        // Flags use Python truthiness through __nonzero__, so 0 or an empty string counts as
        // false. Omitted flags default to showHeaders true and nullsEmpty false.
        final boolean showHeaders = args.getPyObject("showHeaders").map(PyObject::__nonzero__).orElse(true);
        final boolean nullsEmpty = args.getPyObject("nullsEmpty").map(PyObject::__nonzero__).orElse(false);
        final PyObject datasetArg = args.requirePyObject("dataset");
        // The dataset argument is required, and an explicit None is rejected with TypeError.
        if (datasetArg == Py.None) throw Py.TypeError("dataset cannot be null");

        final Object[] datasets;
        // A sequence is taken as a list of datasets, one sheet each, with every element converted
        // to Dataset. A PyDataset, or any non-sequence, is taken as a single dataset.
        if (PyUtilities.isSequence(datasetArg) && !(datasetArg instanceof PyDataset)) {
            datasets = PyUtilities.stream(datasetArg).map(it -> Py.tojava(it, Dataset.class)).toArray(Object[]::new);
        } else {
            datasets = new Object[]{Py.tojava(datasetArg, Dataset.class)};
        }

        final Optional<List<String>> sheetNamesArg = args.getAsList("sheetNames", String.class);

        // When sheetNames is given, its length must equal the number of datasets. For example, two
        // datasets with three names raise ValueError.
        if (sheetNamesArg.isPresent() && sheetNamesArg.get().size() != datasets.length)
            throw Py.ValueError("toExcel(): sheetNames argument must be the same length as datasets argument");

        // An absent sheetNames becomes null, and the adapter then chooses sheet names itself.
        final String[] sheetNames = sheetNamesArg.map(strings -> strings.toArray(String[]::new)).orElse(null);


        return dataSetToExcelBytes(showHeaders,
                datasets,
                nullsEmpty, sheetNames);

    }

    /**
     * Generate an Excel 2003 XML document from provided datasets.
     *
     * @param headerRow columns headers in first row if true
     * @param datasets  the datasets to write
     * @param out       target to write Excel to
     */
    @NoHint
    @Deprecated
    public static void dataSetToExcelStreaming(boolean headerRow, Object[] datasets,
                                               Writer out, boolean nullsEmpty)
            throws IOException {

        // Writes a SpreadsheetML 2003 workbook with one Worksheet per Dataset entry.
        String NL = System.getProperty("line.separator");
        // Date cells use this pattern without a zone offset. SimpleDateFormat formats in the JVM
        // default time zone.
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
        // Style s21 gives date cells the General Date format. Style s23, used for header cells, is
        // bold and right-aligned.
        out.write("<Style ss:ID=\"s21\">");
        out.write("<NumberFormat ss:Format=\"General Date\"/>");
        out.write("</Style>");
        out.write("<Style ss:ID=\"s23\">");
        out.write("<Alignment ss:Horizontal=\"Right\" ss:Vertical=\"Bottom\"/>");
        out.write("<Font x:Family=\"Swiss\" ss:Bold=\"1\"/>");
        out.write("</Style>");
        out.write("</Styles>");

        int sheetIdx = 1;
        // Entries that are not Dataset instances, null included, are skipped without using up a
        // sheet number, so sheets run "Dataset 1", "Dataset 2" over datasets only.
        for (Object obj : datasets) {

            Dataset data = null;
            if (obj instanceof Dataset) {
                data = (Dataset) obj;
            }

            if (data != null) {

                String sheetName = "Dataset " + sheetIdx;

                out.write("<Worksheet ss:Name=\"" + sheetName + "\">");
                out.write(NL);
                // ExpandedRowCount reserves one extra row for a header, whether or not headerRow
                // is set.
                out.write("<Table ss:ExpandedColumnCount=\"" + data.getColumnCount() +
                        "\" ss:ExpandedRowCount=\"" + (data.getRowCount() + 1) +
                        "\" x:FullColumns=\"1\" x:FullRows=\"1\">");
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
                        // With nullsEmpty, null cells are left out entirely. ss:Index carries the
                        // 1-based column number, so later cells stay in place. For example, row
                        // [5, null, 7] writes cells with Index 1 and 3 only.
                        if (!(nullsEmpty && data.getValueAt(r, c) == null)) {
                            out.write("<Cell ss:Index=\"");
                            out.write(TypeUtilities.toString(c + 1));
                            out.write("\"");

                            String type;
                            Class<?> colClass = data.getColumnType(c);

                            // Only columns whose type is exactly Date get the DateTime type and
                            // style. Columns that TypeUtilities.isProperNumber accepts become
                            // Number, and the rest become String.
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
                                } else if (cellValue instanceof Number) {
                                    double dbl = ((Number) cellValue).doubleValue();
                                    // A NaN or infinite number leaves the Data element empty
                                    // instead of writing its text.
                                    if (!Double.isNaN(dbl) && !Double.isInfinite(dbl)) {
                                        out.write(StringEscapeUtils.escapeXml(TypeUtilities.toString(cellValue)));
                                    }
                                } else {
                                    out.write(StringEscapeUtils.escapeXml(TypeUtilities.toString(cellValue)));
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
                // The first sheet written is marked Selected.
                if (sheetIdx == 1) {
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

        // Closes the Workbook element only. Flushing and closing the writer is left to the caller.
        out.write("</Workbook>");
    }

    @NoHint
    public static void dataSetToExcelStreaming(boolean headerRow, Object[] objects, OutputStream out,
                                               boolean nullsEmpty) {
        // Arrays.copyOf into Dataset[] throws ArrayStoreException if any element is not a Dataset,
        // unlike the XML writer, which skips such entries.
        Dataset[] datasets = Arrays.copyOf(objects, objects.length, Dataset[].class);
        // Try-with-resources closes the streaming workbook after writing. An IOException is logged
        // and not rethrown, so the caller gets no error.
        try (SXSSFWorkbook wb = new DatasetExcelAdapter().drawWorkbook(headerRow, nullsEmpty, datasets)) {
            wb.write(out);
        } catch (IOException e) {
            LOGGER_EX.warnf("Unable to write dataset to output stream", e);
        }
    }

    /**
     * Writes the given datasets into an Excel workbook, one sheet per dataset, and returns its bytes.
     *
     * @return the workbook bytes, or an empty array if it could not be written
     */
    @NoHint
    public static byte[] dataSetToExcelBytes(boolean headerRow, Object[] objects,
                                             boolean nullsEmpty, @Nullable String[] sheetNames) {
        // Same Dataset[] conversion as the streaming overload. Here a write failure is logged and
        // an empty byte array is returned.
        Dataset[] datasets = Arrays.copyOf(objects, objects.length, Dataset[].class);
        try (
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                Workbook workbook = new DatasetExcelAdapter().drawWorkbook(headerRow, nullsEmpty,
                        datasets, sheetNames);
        ) {
            workbook.write(outputStream);
            return outputStream.toByteArray();
        } catch (IOException e) {
            LOGGER_EX.warnf("Unable to get excel bytes of dataset", e);
            return new byte[0];
        }
    }

    @NoHint
    public static Dataset addRow(Dataset ds, PySequence row) throws PyException {
        // Without an index, the row is appended after the last row.
        return insertRow(ds, ds.getRowCount(), row);
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    @JythonThrows({"IndexError", "ValueError"})
    public static Dataset addRow(@ScriptArg("dataset") Dataset ds,
                                 @ScriptArg(value = "rowIndex", optional = true) int rowId,
                                 @ScriptArg("row") PySequence row) throws PyException {
        // rowIndex may equal the current row count, which appends.
        return insertRow(ds, rowId, row);
    }

    @NoHint
    public static Dataset insertRow(Dataset ds, PySequence row) throws PyException {
        return insertRow(ds, ds.getRowCount(), row);
    }

    @NoHint
    public static Dataset insertRow(Dataset ds, int rowId, PySequence row) throws PyException {
        // Wrapping the single row in an array lets one-row and many-row inserts share insertRows.
        PySequence[] rows = new PySequence[]{row};
        return insertRows(ds, rowId, rows);
    }

    // Inserts all given rows as one block before row rowId. A null dataset, or a null or empty
    // rows array, returns ds unchanged.
    private static Dataset insertRows(Dataset ds, int rowId, PySequence[] rows) throws PyException {
        if (ds == null || rows == null || rows.length == 0) {
            return ds;
        }
        int rowCount = ds.getRowCount();
        int colCount = ds.getColumnCount();

        // Valid positions run from 0 to rowCount inclusive, and rowCount means append.
        if (rowId >= 0 && rowId <= rowCount) {
            // allocate new empty data storage - longer by the number of inserted rows
            Object[][] data = new Object[ds.getColumnCount()][ds.getRowCount() + rows.length];

            // copy data, inserting the new rows at rowId
            // notice indexing 'i' and 'dataIdx' separately. it's
            // because old and new datasets have different dimensions
            int dataIdx = 0;
            // The loop runs rowCount + 1 times so an insert at the end happens on the last pass,
            // which copies no old row. For example, 2 rows with one inserted at index 1: pass 0
            // copies old row 0, and pass 1 writes the new row at 1 and old row 1 at 2.
            for (int i = 0; i < rowCount + 1; i++) {
                if (i == rowId) {

                    // fill in the new rows, coerced to each column's type
                    for (int c = 0; c < colCount; c++) {
                        Class<?> colType = ds.getColumnType(c);

                        for (int j = 0; j < rows.length; j++) {
                            PySequence thisRow = rows[j];
                            // The first column pass checks every new row's length, so a short or
                            // long row raises IndexError with its 1-based position.
                            if (ds.getColumnCount() != thisRow.__len__()) {
                                throw Py.IndexError("Number of values (" + thisRow.__len__() +
                                        ") in row " + (j + 1) + " doesn't match number of columns (" +
                                        ds.getColumnCount() + ") in dataset.");
                            }
                            // Values are converted to the column type through coerce. A
                            // ClassCastException becomes ValueError, and __finditem__'s null for a
                            // missing item stays null.
                            data[c][dataIdx + j] = coerce(thisRow.__finditem__(c), colType);
                        }
                    }
                    // Moves the write position past the inserted block before the old row at rowId
                    // is copied.
                    dataIdx += rows.length;
                }

                if (i < rowCount) {
                    for (int c = 0; c < colCount; c++) {
                        data[c][dataIdx] = ds.getValueAt(i, c);
                    }
                }
                dataIdx++;
            }

            return new BasicDataset(ds.getColumnNames(), ds.getColumnTypes(), data);

        } else {
            throw Py.IndexError("Invalid row index: " + rowId);
        }
    }

    @NoHint
    public static Dataset addRows(Dataset ds, PySequence[] rows) throws PyException {
        // Appends the rows after the last existing row.
        return insertRows(ds, ds.getRowCount(), rows);
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    @JythonThrows("IndexError")
    public static Dataset appendDataset(@ScriptArg("dataset1") Dataset ds1,
                                        @ScriptArg("dataset2") Dataset ds2) throws PyException {
        // match column counts + types
        // return new dataset with ds1.rows + ds2.rows

        if (ds1 == null) {
            // A null argument returns the other dataset itself, uncopied.
            return ds2;
        }
        if (ds2 == null) {
            return ds1;
        }

        int colCount = ds1.getColumnCount();
        if (colCount != ds2.getColumnCount()) {
            throw Py.IndexError("Number of columns (" + colCount +
                    ") in dataset 1 does not match number of columns (" +
                    ds2.getColumnCount() + ") in dataset 2.");
        }

        // check that column types match up
        for (int c = 0; c < colCount; c++) {
            Class<?> classType1 = ds1.getColumnType(c);
            Class<?> classType2 = ds2.getColumnType(c);
            // Each column of ds2 must pass TypeUtilities.isAssignable against ds1's type.
            // Otherwise IndexError names the column and both simple type names.
            if (!TypeUtilities.isAssignable(classType2, classType1)) {
                throw Py.IndexError("Column " + c + " in dataset 2 with type " +
                        classType2.getSimpleName() + " can not be cast to " + classType1.getSimpleName());
            }
        }

        Object[][] data = new Object[ds1.getColumnCount()][ds1.getRowCount() + ds2.getRowCount()];

        for (int c = 0; c < colCount; c++) {
            Class<?> colType = ds1.getColumnType(c);
            for (int r1 = 0; r1 < ds1.getRowCount(); r1++) {
                data[c][r1] = ds1.getValueAt(r1, c);
            }
            for (int r2 = 0; r2 < ds2.getRowCount(); r2++) {
                // Rows of ds2 follow those of ds1 and are converted to ds1's column types. The
                // result keeps ds1's column names, and ds2's names are ignored.
                data[c][ds1.getRowCount() + r2] =
                        TypeUtilities.coerceNullSafe(ds2.getValueAt(r2, c), colType);
            }
        }

        return new BasicDataset(ds1.getColumnNames(), ds1.getColumnTypes(), data);
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    @JythonThrows({"IndexError", "ValueError"})
    public static Dataset addRows(@ScriptArg("dataset") Dataset ds,
                                  @ScriptArg(value = "rowIndex", optional = true) int rowId,
                                  @ScriptArg("rows") PySequence[] rows) throws PyException {
        return insertRows(ds, rowId, rows);
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    public static Dataset clearDataset(@ScriptArg("dataset") Dataset ds) {
        // Null gives null. Otherwise the result has the same names and types but zero rows.
        if (ds == null) {
            return null;
        }
        // return a dataset with column names + types, but zero rows for simplicity's sake
        return new BasicDataset(ds.getColumnNames(), ds.getColumnTypes(), new Object[ds.getColumnCount()][0]);
    }

    @NoHint
    public static Dataset addColumn(Dataset ds, PySequence col,
                                    String colName, PyType colType) throws PyException {
        // Appends the new column after the last existing column.
        return insertColumn(ds, ds.getColumnCount(), col, colName, colType);
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    @JythonThrows("IndexError")
    public static Dataset addColumn(@ScriptArg("dataset") Dataset ds,
                                    @ScriptArg(value = "colIndex", optional = true) int colId,
                                    @ScriptArg("col") PySequence col,
                                    @ScriptArg("colName") String colName,
                                    @ScriptArg("colType") PyType colType)
            throws PyException {
        return insertColumn(ds, colId, col, colName, colType);
    }

    @NoHint
    public static Dataset insertColumn(Dataset ds, PySequence row, String colName, PyType colType) throws PyException {
        return insertColumn(ds, ds.getColumnCount(), row, colName, colType);
    }

    @NoHint
    public static Dataset insertColumn(Dataset ds, int colId, PySequence col, String colName, PyType colType) throws PyException {
        // The Python type is mapped to a Java class by getJavaClass. Each value is converted with
        // Py.tojava to that class before the Object[] overload checks it.
        Class columnClass = getJavaClass(colType);
        int rows = col.__len__();
        Object[] data = new Object[rows];
        for (int r = 0; r < rows; r++) {
            PyObject pyObj = col.__getitem__(r);
            Object obj = Py.tojava(pyObj, columnClass);
            data[r] = obj;
        }
        return insertColumn(ds, colId, data, colName, columnClass);
    }

    @NoHint
    public static Dataset insertColumn(Dataset ds, int colId, Object[] col, String colName, Class colType) throws PyException {
        // The new column needs exactly one value per existing row, or IndexError reports both
        // counts.
        if (ds.getRowCount() != col.length) {
            throw Py.IndexError("Number of values (" + col.length +
                    ") doesn't match number of rows (" + ds.getRowCount() + ") in dataset.");
        }
        List<String> oldColNames = ds.getColumnNames();
        List<Class<?>> oldColTypes = ds.getColumnTypes();

        // A name already present, compared exactly, raises NameError.
        if (oldColNames.contains(colName)) {
            throw Py.NameError(colName + " is already a column name.");
        }

        int oldColCount = ds.getColumnCount();
        int rows = ds.getRowCount();

        // Valid positions run from 0 to the old column count inclusive, and the count itself
        // appends.
        if (colId >= 0 && colId <= oldColCount) {

            // allocate new array of column names and types
            // and copy in the originals
            List<String> colNames = new ArrayList<>(oldColNames);
            List<Class<?>> colTypes = new ArrayList<>(oldColTypes);

            // allocate new empty data storage - one column longer
            Object[][] data = new Object[oldColCount + 1][rows];

            // copy data, inserting the new column at colId
            // notice indexing 'i' and 'realIdx' separately. it's
            // because old and new datasets have different dimensions
            int realIdx = 0;
            // i walks the new columns while realIdx walks the old ones. For example, inserting at
            // 1 into [A, B] copies A at i=0, writes the new column at i=1, and copies B at i=2
            // from realIdx 1.
            for (int i = 0; i < oldColCount + 1; i++) {
                if (i == colId) {

                    // fill in the new column
                    Object obj = null;
                    for (int r = 0; r < rows; r++) {
                        obj = col[r];
                        // Each non-null value's class must equal colType exactly, so an Integer in
                        // a Long column raises TypeError. Nulls always pass.
                        if (obj != null && obj.getClass() != colType) {
                            throw Py.TypeError("can't put element of type " + obj.getClass() + "in column of type " + colType);
                        }
                        data[colId][r] = obj;
                    }

                    // Inserting at colId shifts later names and types one place right, keeping
                    // them aligned with data.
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
        } else {
            throw Py.IndexError("Invalid column index: " + colId);
        }
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    public static PyList getColumnHeaders(@ScriptArg("dataset") Dataset ds) throws PyException {
        if (ds != null) {
            // Column names come back as a Python list. A null dataset gives null.
            return new PyList(ds.getColumnNames());
        } else {
            return null;
        }
    }

    // Maps by substring of the lowercased type name, and the first match wins in the order int,
    // long, short, float, double, str, date, a bool prefix, none. For example, "float" gives
    // Float, "datetime" gives Date, "NoneType" gives null and "unicode" raises TypeError.
    private static Class<?> getJavaClass(PyType pyType) {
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
        } else {
            throw Py.TypeError("can't put element of type " + javaType + " in dataset.");
        }
    }

    @NoHint
    public static Dataset removeRow(Dataset ds, int row) throws PyException {
        // Alias that just calls deleteRow.
        return deleteRow(ds, row);
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    @JythonThrows("IndexError")
    public static Dataset deleteRow(@ScriptArg("dataset") Dataset ds,
                                    @ScriptArg("rowIndex") int row) throws PyException {
        // Only indexes from 0 to rowCount - 1 are accepted. Anything else raises IndexError.
        if (row >= 0 && row < ds.getRowCount()) {

            // allocate new empty data storage
            Object[][] data = new Object[ds.getColumnCount()][ds.getRowCount() - 1];

            // copy data, but skip row we delete
            int rowIndex = 0;
            // Copies every row except the removed one, so later rows each move up by one.
            for (int i = 0; i < ds.getRowCount(); i++) {
                if (i != row) {
                    for (int c = 0; c < ds.getColumnCount(); c++) {
                        data[c][rowIndex] = ds.getValueAt(i, c);
                    }
                    rowIndex++;
                }
            }

            return new BasicDataset(ds.getColumnNames(), ds.getColumnTypes(), data);
        } else {
            throw Py.IndexError("Invalid row index: " + row);
        }
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    @JythonThrows("IndexError")
    public static Dataset deleteRows(@ScriptArg("dataset") Dataset ds,
                                     @ScriptArg("rowIndices") int[] rows) throws PyException {
        // Every index is validated before any copying, so one bad index rejects the whole call.
        for (int row : rows) {
            if (row < 0 || row >= ds.getRowCount()) {
                throw Py.IndexError("Invalid row index: " + row);
            }
        }

        // Duplicate indexes collapse in the set, so the size counts distinct rows. For example,
        // [1, 1, 3] on 5 rows removes 2 rows and leaves 3.
        Set<Integer> rowSet = new HashSet<>(Ints.asList(rows));
        // allocate new empty data storage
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

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    @JythonThrows({"IndexError", "ValueError"})
    public static Dataset updateRow(@ScriptArg("dataset") Dataset ds,
                                    @ScriptArg("rowIndex") int row,
                                    @ScriptArg("changes") PyDictionary changes) throws PyException {
        // Only an existing row can be updated. Anything else raises IndexError.
        if (row >= 0 && row < ds.getRowCount()) {
            Object[][] data = new Object[ds.getColumnCount()][ds.getRowCount()];

            for (int i = 0; i < ds.getRowCount(); i++) {
                for (int c = 0; c < ds.getColumnCount(); c++) {
                    data[c][i] = ds.getValueAt(i, c);
                    // Only the target row looks at changes, and all other rows are copied as they
                    // are.
                    if (i == row) {
                        Object value = data[c][i];
                        PyString nameKey = Py.newStringOrUnicode(ds.getColumnName(c));
                        PyInteger colKey = new PyInteger(c);
                        // A column-name key is checked before a column-index key, so the name wins
                        // when both exist, and keys matching no column are ignored. For example,
                        // {"b": 9, 1: 4} on columns [a, b] sets column b to 9.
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
        } else {
            throw Py.IndexError("Invalid row index: " + row);
        }
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    @JythonThrows("IndexError")
    public static Dataset setValue(@ScriptArg("dataset") Dataset ds,
                                   @ScriptArg("rowIndex") int row,
                                   @ScriptArg("columnName") String col,
                                   @ScriptArg("value") PyObject value) throws PyException {
        // getColumnIndex signals an unknown name with ArrayIndexOutOfBoundsException, which
        // becomes an IndexError quoting the name.
        try {
            return setValue(ds, row, ds.getColumnIndex(col), value);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw Py.IndexError("Column \"" + col + "\" doesn't exist.");
        }
    }

    @JythonElement(docBundlePrefix = "DatasetUtilities")
    @JythonThrows({"IndexError", "ValueError"})
    public static Dataset setValue(@ScriptArg("dataset") Dataset ds,
                                   @ScriptArg("rowIndex") int row,
                                   @ScriptArg("columnIndex") int col,
                                   @ScriptArg("value") PyObject value) throws PyException {
        // Bounds are checked before conversion, so bad indexes give IndexError rather than a
        // conversion error.
        if (row < 0 || row >= ds.getRowCount()) {
            throw Py.IndexError("Invalid row index: " + row);
        }
        if (col < 0 || col >= ds.getColumnCount()) {
            throw Py.IndexError("Invalid col index: " + col);
        }

        // Converted here, and converted again in the Object overload through coerceNullSafe to the
        // same column type.
        Object obj = coerce(value, ds.getColumnType(col));
        return setValue(ds, row, col, obj);
    }

    @NoHint
    public static Dataset setValue(Dataset ds, int row, int col, Object value) throws PyException {
        Object[][] data = new Object[ds.getColumnCount()][ds.getRowCount()];
        Object coercedValue = null;
        // A null value stays null without conversion. PyObject values go through coerce, and other
        // objects go through coerceNullSafe.
        if (value != null) {
            if (value instanceof PyObject) {
                coercedValue = coerce(((PyObject) value), ds.getColumnType(col));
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

    // A null PyObject gives null. Otherwise the value is converted to a Java object and then to
    // cls, and a ClassCastException becomes a ValueError with the same message.
    private static Object coerce(PyObject obj, Class<?> cls) {
        try {
            return obj == null ? null : TypeUtilities.coerceNullSafe(obj.__tojava__(Object.class), cls);
        } catch (ClassCastException ex) {
            throw Py.ValueError(ex.getMessage());
        }
    }
}
