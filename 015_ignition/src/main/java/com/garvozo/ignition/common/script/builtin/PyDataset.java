/*
 * Wraps a Dataset so Jython scripts can take its length, index it, slice it and iterate it row by
 * row, while Java callers use it through the forwarded Dataset methods. setData is where the
 * backing dataset is stored: it unwraps nested wrappers, builds a Jython proxy that supplies the
 * type and any attributes the wrapper lacks, and pre-builds one PyRow per row. A slice copies the
 * chosen rows into a new BasicDataset. Each PyRow reads its values on demand through this wrapper
 * and accepts a column name as an index. When serialized, the wrapper is replaced by a
 * DatasetUtilities.PyDataSet.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.abc.AbstractJythonSequence;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyIgnoreMethodTag;
import org.python.core.PyInteger;
import org.python.core.PyJavaType;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PySequence;
import org.python.core.PyType;

/**
 * A wrapper around a {@link Dataset} object that allows PyDataset to be treated like a native Python iterable
 */
public class PyDataset extends AbstractJythonSequence implements Dataset {

    /**
     * Shared empty dataset, used for null input and for empty slices.
     */
    private static final Dataset NO_DATA = new BasicDataset();

    /**
     * These fields are transient because serialization goes through writeReplace, and setData
     * rebuilds all three together.
     */
    protected transient PyRow[] rows;
    protected transient Dataset data;

    /**
     * Jython view of the backing dataset, used by getType and as the fallback in __findattr_ex__.
     */
    protected transient PyObject innerPyObject;

    public PyDataset(Dataset ds) {
        super(PyDataset.class);
        setData(ds);
    }

    /**
     * rowsToKeep holds row numbers of originalDs in output order, so a number may repeat or go
     * backwards.
     */
    private PyDataset(Dataset originalDs, List<Integer> rowsToKeep) {
        super(PyDataset.class);

        // We need to construct a new Dataset containing only the requested rows,
        // copied in the order given by rowsToKeep.
        if (rowsToKeep.isEmpty()) {
            // An empty selection uses NO_DATA rather than a zero-row copy, so the result does not
            // keep the original column names and types.
            setData(NO_DATA);
            return;
        }

        int rowCount = rowsToKeep.size();
        int colCount = originalDs.getColumnCount();
        // The array is column-major. For example, keeping rows [4, 1] of a 3-column dataset puts
        // row 4 in rowData[c][0] and row 1 in rowData[c][1].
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

    public Dataset getUnderlyingDataset() {
        return data;
    }

    @Override
    public PyType getType() {
        return innerPyObject.getType();
    }

    protected Object getJavaProxy() {
        return null;
    }

    @Override
    public int index(PyObject pyObject) throws PyIgnoreMethodTag {
        return 0;
    }

    @Override
    public PyInteger count(PyObject pyObject) throws PyIgnoreMethodTag {
        return null;
    }

    @Override
    public int __len__() {
        return data.getRowCount();
    }

    @Override
    protected PyRow pyget(int index) {
        try {
            // The rows array is sized to the row count in setData, so a bad index is turned into a
            // Python IndexError here.
            return rows[index];
        } catch (ArrayIndexOutOfBoundsException oob) {
            throw Py.IndexError("Row index " + index + " out of range.");
        }
    }

    @Override
    protected PyObject getslice(int start, int stop, int step) {

        // For a forward step, an inverted range collapses to start == stop. The selection is then
        // empty and the result is NO_DATA.
        if (step > 0 && stop < start) {
            stop = start;
        }

        if (step == 1) {
            // A step of 1 keeps a contiguous run. For example, [2:5] keeps rows 2, 3 and 4.
            return new PyDataset(data, IntStream.range(start, stop).boxed().toList());
        } else {
            // For example, start 0, stop 5 and step 2 give a length of 3, so the loop below keeps
            // rows 0, 2 and 4.
            int n = sliceLength(start, stop, step);

            List<Integer> newList = new ArrayList<>();
            for (int i = start, j = 0; j < n; i += step, j++) {
                newList.add(i);
            }
            return new PyDataset(data, newList);
        }
    }

    @Override
    protected List<? extends PyRow> sublist(int start, int stop) {
        // Returns a view over the cached PyRow array rather than a copy.
        return Arrays.asList(rows).subList(start, stop);
    }

    @Override
    protected PyObject repeat(int i) throws PyIgnoreMethodTag {
        // Repetition isn't supported for datasets
        return null;
    }

    @Override
    public PyObject __add__(PyObject other) {
        // Converts the rows to a Python list and adds to that
        return Py.java2py(sublist(0, __len__())).__add__(other);
    }

    @Override
    public String toString() {
        return String.format("<PyDataset rows:%d cols:%d>", __len__(), data.getColumnNames().size());
    }

    //
    // ==================== Forwarded methods to private Dataset member ====================
    //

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
        // Checked here so that scripts get a ValueError instead of whatever the backing dataset
        // does with null.
        if (name == null) {
            throw Py.ValueError("getColumnIndex(): name argument cannot be None");
        }

        try {
            return data.getColumnIndex(name);
        } catch (ArrayIndexOutOfBoundsException oob) {
            // Only a missing column reported as ArrayIndexOutOfBoundsException is turned into a
            // ValueError; other exceptions pass through unchanged.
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

    @Override
    public PyObject __findattr_ex__(String name) {
        // Attributes of this wrapper take precedence. Only names it does not resolve are looked up
        // on the wrapped dataset.
        PyObject base = super.__findattr_ex__(name);

        if (base != null) {
            return base;
        }

        return innerPyObject.__findattr_ex__(name);
    }

    private void setData(@Nullable Dataset data) {
        if (data == null) {
            data = NO_DATA;
        }

        // Unwrapping first means a PyDataset never wraps another PyDataset, so nested wrappers do
        // not build up chains.
        if (data instanceof PyDataset wrapped) {
            data = wrapped.data;
        }

        if (data instanceof DatasetUtilities.PyDataSet pyDataSet) {
            // Unwrap a PyDataSet, such as one produced by deserialization.
            data = pyDataSet.data;
        }

        this.data = data;

        // The proxy is rebuilt for every new dataset, so it always matches the current data.
        innerPyObject = PyJavaType.wrapJavaObject(data);
        rows = new PyRow[data.getRowCount()];
        for (int i = 0; i < rows.length; i++) {
            // Each row holds this wrapper, not the raw dataset, so reads go through the forwarded
            // methods.
            rows[i] = new PyRow(this, i);
        }
    }

    private Object writeReplace() throws ObjectStreamException {
        // Serialize as a DatasetUtilities.PyDataSet, which is Serializable and thus pickleable.
        return new DatasetUtilities.PyDataSet(data);
    }

    @Override
    public synchronized Object __tojava__(Class<?> c) throws PyIgnoreMethodTag {
        // Java code that asks for a Dataset gets the unwrapped backing dataset rather than this
        // wrapper.
        if (c == Dataset.class) {
            return data;
        }

        return super.__tojava__(c);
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

    /**
     * A view of a single row, kept as a dataset reference and a row number. It copies no values,
     * so each read returns whatever the dataset holds at that moment.
     */
    public static class PyRow extends AbstractJythonSequence implements Serializable {
        private static final long serialVersionUID = -1230731182996852470L;

        private final transient Dataset dataset;
        int row;

        public PyRow(Dataset dataset, int row) {
            super(PyRow.class);

            this.dataset = dataset;
            this.row = row;
            // The custom delegate lets a row be indexed by column name as well as by position.
            this.delegator = new StringIndexDelegate();
        }

        @Override
        public int index(PyObject o) {
            // Position of the value within this row's columns
            int i = sublist(0, __len__()).indexOf(o);

            if (i >= 0) {
                return i;
            } else {
                throw Py.ValueError(String.format("PyRow.index(%s): %s is not in row", o, o));
            }

        }

        @Override
        public PyInteger count(PyObject o) {
            // Counts each column whose converted value equals o, so a value that appears twice
            // counts as 2.
            return Py.newInteger(
                    sublist(0, __len__()).stream().filter(v -> v.equals(o)).mapToInt(e -> 1).sum()
            );
        }

        @Override
        public int __len__() {
            return dataset.getColumnCount();
        }

        @Override
        protected PyObject pyget(int index) {
            try {
                // Each read converts the Java value to a Python object. A column out of range
                // becomes an IndexError, provided the dataset throws
                // ArrayIndexOutOfBoundsException.
                return Py.java2py(dataset.getValueAt(row, index));
            } catch (ArrayIndexOutOfBoundsException oob) {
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
            // Returns a PyList of this row's values repeated count times
            if (count <= 0) {
                // A count of zero or less gives an empty list, as Python's sequence repetition
                // does.
                return new PyList();
            }

            // For example, 3 columns repeated twice gives 6 values: the row's columns in order,
            // then the same columns again.
            List<PyObject> output = new ArrayList<>(__len__() * count);
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < dataset.getColumnCount(); j++) {
                    output.add(Py.java2py(dataset.getValueAt(row, j)));
                }
            }

            return PyList.fromList(output);
        }

        @Override
        public PyObject __add__(PyObject other) {
            // Converts the row to a Python list and adds to that
            return Py.java2py(sublist(0, __len__())).__add__(other);
        }

        @Override
        public String toString() {
            return "<Row:" + __len__() + " columns>";
        }

        protected class StringIndexDelegate extends PySequence.DefaultIndexDelegate {

            protected StringIndexDelegate() {
                PyRow.this.super();
            }

            @Override
            public PyObject checkIdxAndGetItem(PyObject idx) {
                // A string index is first turned into a column position, so row['name'] uses the
                // same bounds checks as a numeric index. For a row built by PyDataset, the lookup
                // goes through that wrapper's getColumnIndex checks.
                if (PyUtilities.isString(idx)) {
                    idx = Py.newInteger(dataset.getColumnIndex(idx.asString()));
                }

                return super.checkIdxAndGetItem(idx);
            }
        }
    }


}
