/*
 * Exposes dataset functions to Python scripts and Java callers: sorting, converting between
 * datasets, Python sequences, a wrapper object and CSV, HTML or spreadsheet XML text, and copying
 * a dataset with rows, columns or single cells inserted, removed or changed. None of these
 * functions alters its input dataset. Each one that edits returns a new BasicDataset built from a
 * column-major array indexed [column][row]. Incoming Python values are converted to each column's
 * Java type through the private coerce helper or __tojava__, and bad indexes, sizes or types
 * surface as Python IndexError, TypeError or ValueError. Export-mode CSV writing emits the
 * #NAMES/#TYPES/#ROWS layout that fromCSVJava parses back, and many script-facing methods are thin
 * wrappers over streaming or Java-friendly variants.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.util.ListMap;
import com.garvozo.ignition.common.util.csv.CSVReader;
import com.garvozo.ignition.common.util.csv.CSVWriter;
import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PySequence;
import org.python.core.PyString;
import org.python.core.PyType;

/**
 * Every public method here is static and keeps no state between calls. The only shared setup is
 * the bundle registration in the static initializer, so the methods can be called in any order.
 */
@SuppressWarnings("unused")
@PythonBuiltinLib(mountPath = "system.dataset", scope="A")
public class DatasetUtilities {

    static {
        // Registers a resource bundle under the class's simple name, located by the class's path
        // with dots turned into slashes. That simple name is the same string used as
        // docBundlePrefix on the script functions below.
        BundleUtil.get().addBundle(DatasetUtilities.class.getSimpleName(), DatasetUtilities.class.getClassLoader(), DatasetUtilities.class.getName().replace('.', '/'));
    }

    /**
     * Read-only Python-sequence view of a Dataset. Indexing the wrapper yields PyRow objects, and
     * indexing a row yields a cell value, so scripts can write pds[r][c] or pds[r]['name']. Cell
     * values are read from the wrapped dataset on each access rather than copied.
     */
    public static class PyDataSet {
        /**
         * Shared dataset with no columns and no rows. The constructor substitutes it for a null
         * argument, so len() is 0 and the other methods need no null check.
         */
        protected static final Dataset _nodata = new BasicDataset(new ArrayList<String>(0), new ArrayList<Class<?>>(0), new Object[][]{});
        
        protected Dataset data;
        /**
         * Holds one PyRow per row, all created up front in the constructor. PyRow is an inner
         * class, so each instance reads through the enclosing wrapper's data field.
         */
        protected PyRow[] rows;
        
        public PyDataSet(Dataset ds) {
            if (ds == null) {
                ds = _nodata;
            }
            
            data = ds;
            rows = new PyRow[ds.getRowCount()];
            for (int i = 0; i < rows.length; i++)
                rows[i] = new PyRow(i);
        }
        
        public Dataset getUnderlyingDataset(){
            return data;
        }
        
        /**
         * Only indexes from 0 to len-1 are accepted. Negative indexes raise IndexError rather than
         * counting from the end as Python lists do, so pds[-1] fails.
         */
        public Object __getitem__( int index ) {
            if( index >= 0 && index < __len__() ) {
                return rows[index];
            } else throw Py.IndexError( "Row index "+index+" out of range." );
        }
        
        /**
         * Entry point for Python subscripts. Int and long objects are narrowed with asInt and
         * bounds-checked by the int overload; anything else, such as a slice or a string, raises
         * TypeError.
         */
        public Object __getitem__( PyObject index ) {
            if( index instanceof PyInteger ) return __getitem__( index.asInt() );
            else if( index instanceof PyLong ) return __getitem__( index.asInt() );
            else throw Py.TypeError( "Row sequence subscript must be an integer" );
        }
        
        public int __len__() {
            return data.getRowCount();
        }
        
        public PyString __repr__() {
            return new PyString( toString() );
        }
        
        @Override
        public String toString() {
            return "<PyDataset rows:"+__len__()+" cols:"+data.getColumnNames().size()+">";
        }
                
        /**
         * Lightweight handle that holds only its row number. Every cell lookup goes straight to
         * the enclosing PyDataSet's dataset.
         */
        public class PyRow {
            int row;
            
            public PyRow(int row) {
                this.row = row;
            }
            
            /**
             * Applies the same non-negative bounds rule as row indexing, but against the column
             * count.
             */
            public Object __getitem__( int index ) {
                if( index >= 0 && index < data.getColumnCount() ) {
                    return data.getValueAt( row, index );
                } else throw Py.IndexError( "Column index "+index+" out of range." );
            }
            
            /**
             * Finds the name with List.indexOf, which compares with equals, so matching is
             * case-sensitive. A missing name gives -1, which fails the bounds test and raises an
             * IndexError naming the column.
             */
            public Object __getitem__( String col ) {
                int index = data.getColumnNames().indexOf( col );
                if( index >= 0 && index < __len__() ) {
                    return __getitem__( index );
                } else throw Py.IndexError( "Column name '"+col+"' not found." );
            }
            
            /**
             * Dispatches Python subscripts: integers go to positional lookup, strings go to name
             * lookup, and anything else raises TypeError.
             */
            public Object __getitem__( PyObject index ) {
                if( index instanceof PyInteger ) return __getitem__( index.asInt() );
                else if( index instanceof PyLong ) return __getitem__( index.asInt() );
                else if( index instanceof PyString ) return __getitem__( ((PyString)index).toString() );
                else throw Py.TypeError( "Row sequence subscript must be integer or string" );
            }
            
            public int __len__() {
                return data.getColumnCount();
            }
            
            public PyString __repr__() {
                return new PyString( toString() );
            }
            
            @Override
            public String toString() {
                return "<Row:"+__len__()+" columns>";
            }
        }
    }

    /**
     * Sort a Dataset in ascending order.
     */
    @NoHint
    public static Dataset sort(Dataset dataset, int keyColumn) {
        return sort(dataset, keyColumn, true);
    }

    /**
     * Sort a Dataset in ascending order.
     */
    @NoHint
    @SuppressWarnings("unchecked")
    public static Dataset sort(Dataset dataset, String keyColumn) {
        // Resolves the column name to an index with getColumnIndex, then sorts in ascending order.
        return sort(dataset, dataset.getColumnIndex(keyColumn), true);
    }

    @SuppressWarnings("unchecked")
    @ScriptFunction(docBundlePrefix="DatasetUtilities")
    public static Dataset sort(@ScriptArg("dataset") Dataset dataset,
                               @ScriptArg("keyColumn") final String keyColumn,
                               @ScriptArg(value="ascending",optional=true) boolean ascending) {
        return sort(dataset, dataset.getColumnIndex(keyColumn), ascending);
    }

    /**
     * Copies every row into a list and sorts that list with a comparator on the key column. The
     * sorted rows are then written back column-major into a new BasicDataset with the same names
     * and types, and the input dataset is left as it was.
     */
    @ScriptFunction(docBundlePrefix="DatasetUtilities")
    public static Dataset sort(@ScriptArg("dataset") Dataset dataset,
                               @ScriptArg("keyColumn") final int keyColumn,
                               @ScriptArg(value="ascending",optional=true) final boolean ascending) {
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
        // Chosen once from the declared column type, not from each value. If the type implements
        // Comparable, values are compared directly; otherwise their TypeUtilities string forms are
        // compared.
        final boolean comparable = Comparable.class.isAssignableFrom(dataset.getColumnType(keyColumn));
        // Collections.sort is stable, so rows with equal keys keep their original relative order.
        // This also holds for descending order, because descending is produced by swapping the
        // comparator's arguments rather than by reversing the list.
        Collections.sort(data, new Comparator<List<Object>>() {
            public int compare(List<Object> row1, List<Object> row2) {
                if (comparable) {
                    Comparable c1 = (Comparable)row1.get(keyColumn);
                    Comparable c2 = (Comparable)row2.get(keyColumn);
                    return (ascending ? TypeUtilities.compareNullHigh(c1, c2) : TypeUtilities.compareNullHigh(c2, c1));
                } else {
                    String s1 = TypeUtilities.toString(row1.get(keyColumn));
                    String s2 = TypeUtilities.toString(row2.get(keyColumn));
                    return (ascending ? TypeUtilities.compareNullHigh(s1, s2) : TypeUtilities.compareNullHigh(s2, s1));
                }
            }
        });

        List<String> columnNames = dataset.getColumnNames();
        List<Class<?>> columnTypes = dataset.getColumnTypes();
        // Transposes back to the column-major layout passed to BasicDataset here: rowData[c][r] is
        // column c of sorted row r.
        Object[][] rowData = new Object[colCount][rowCount];
        for (int c = 0; c < colCount; c++) {
            for (int r = 0; r < rowCount; r++) {
                rowData[c][r] = data.get(r).get(c);
            }
        }

        return new BasicDataset(columnNames, columnTypes, rowData);
    }

    @ScriptFunction(docBundlePrefix="DatasetUtilities")
    public static PyDataSet toPyDataSet(@ScriptArg("dataset") Dataset dataset) {
        // Wraps the dataset without copying it. A null dataset yields a wrapper over the shared
        // empty dataset.
        return new PyDataSet(dataset);
    }

    @ScriptFunction(docBundlePrefix="DatasetUtilities")
    public static Dataset toDataSet(@ScriptArg("dataset") PyDataSet pds) {
        // Returns the wrapped Dataset object itself, so for a non-null ds,
        // toDataSet(toPyDataSet(ds)) is the same instance as ds.
        return pds.data;
    }

    /**
     * Create a dataset from a list of headers and a list of rows.
     * Each row should be a sequence of the same length as headers
     */
    @ScriptFunction(docBundlePrefix="DatasetUtilities")
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Dataset toDataSet(@ScriptArg("headers") PySequence headers,
                                    @ScriptArg("data") PySequence pyData) {
    	// Works in two passes. The first pass picks each column's Java type; the second converts
    	// every cell to that type and fills a column-major array.
    	final int cols = headers.__len__();
    	final int rows = pyData.__len__();
    	final List<String> colNames = new ArrayList<>(cols);
    	final List<Class<?>> colTypes = new ArrayList<>(cols);
    	
    	for (int c=0; c < cols; c++) {
    		colNames.add(headers.__getitem__(c).toString());
    		
    		// A column's type is the class of its first non-null value, found by scanning down the
    		// rows. A column whose values are all None, or a column in an empty dataset, stays
    		// String. Later values that cannot convert to that first class fail in the second
    		// pass.
    		Class<?> colType = String.class;
    		for (int r=0; r < rows; r++) {
	    		// Each row visited while searching for this column's type must have exactly as
	    		// many items as there are headers.
	    		PySequence row = (PySequence) pyData.__getitem__(r);
	    		if (row.__len__() != cols) {
	    			throw Py.IndexError( 
	    					String.format("Row %d doesn't have the same number of columns as header list.", r));
	    		}
	    		// Converting to Object lets Jython pick the value's natural Java class, and that
	    		// class becomes the column type.
	    		Object obj = row.__getitem__(c).__tojava__(Object.class);
	    		if (obj != null) {
	    			colType = obj.getClass();
	    			//Special case python long to java Long instead of BigInteger so that the column types are consistent across all rows.
	    			if(colType == BigInteger.class) 
	    				colType = Long.class; 
	    			break;
	    		}
    		}
    		colTypes.add(colType);
    	}
    	
    	// Laid out as [cols][rows], the same orientation the other builders in this class use.
    	Object[][] data = new Object[cols][rows];
    	if (rows == 0) //Special case for empty datasets - otherwise the for loop below throws an error
    		return new BasicDataset(colNames, colTypes, data);
    	
		PySequence row = (PySequence) pyData.__getitem__(0);
    	for (int r=0; r < rows; r++) {
    		row = (PySequence) pyData.__getitem__(r);
    		for (int c=0; c < cols; c++) {
        		// Converts each cell to its column's chosen class. __tojava__ signals failure by
        		// returning Py.NoConversion rather than throwing, so that sentinel is checked
        		// explicitly and reported with the row, the column and the target type.
        		Object obj = row.__getitem__(c).__tojava__(colTypes.get(c));
        		if (obj == Py.NoConversion) {
        			throw Py.TypeError(
        					"Unable to convert row " + r + ", column " + c + " to type " + colTypes.get(c));
        		}
    			data[c][r] = obj;
    		}
    	}
    	
    	return new BasicDataset(colNames, colTypes, data);
    }
    
    /**
     * Build a Dataset from a string in CSV format.
     */
    @ScriptFunction(docBundlePrefix="DatasetUtilities")
    public static Dataset fromCSV(@ScriptArg("csv") String csv) {
        // Maps Java exceptions to Python ones. Format problems become ValueError, including a
        // NumberFormatException from a non-numeric row count, since it is a subclass of
        // IllegalArgumentException. Read problems become IOError, and ClassNotFoundException
        // becomes JavaError.
        try {
            return fromCSVJava(csv);
        }
        catch (IllegalArgumentException e) {
            throw Py.ValueError(e.getMessage());
        }
        catch (IOException e) {
            throw Py.IOError(e);
        }
        catch (ClassNotFoundException e) {
            throw Py.JavaError(e);
        }
    }

    /**
     * New Java-friendly fromCSV
     */
    @NoHint
    public static Dataset fromCSVJava(String csv) throws IOException, ClassNotFoundException, IllegalArgumentException {
        if (StringUtils.isBlank(csv))
            return null;

        CSVReader reader = new CSVReader(new StringReader(csv));
        String[] namesId = reader.readNext();
        if(!_checkIdLine(namesId, "#NAMES"))
            throw new IllegalArgumentException("CSV invalid format: expected #NAMES on line 1");
        String[] namesLine = reader.readNext();
        // A names line that is present but empty yields a dataset with no columns and no rows, and
        // this happens before the type marker is even read.
        if (namesLine == null || namesLine.length == 0)
            return new BasicDataset(new String[0], new Class[0], new Object[][] {});

        String[] typesId = reader.readNext();
        String[] typesLine;
        if (_checkIdLine(typesId, "#TYPES")) {
            typesLine = reader.readNext();
            if (typesLine == null || typesLine.length == 0)
                return new BasicDataset(new String[0], new Class[0], new Object[][] {});
            // Names and types must pair up one to one. For example, 3 names with 2 types raises
            // IllegalArgumentException.
            if (typesLine.length != namesLine.length)
                throw new IllegalArgumentException(String.format("Column name count (%d) != column type count (%d)", namesLine.length, typesLine.length));
        }
        else {
            throw new IllegalArgumentException("CSV invalid format: expected #TYPES on line 3");
        }

        // The same kind of resolver produces these type names on export, and here it turns each
        // name back into a Class.
        ClassNameResolver resolver = ClassNameResolver.createBasic();
        Class<?>[] types = new Class[typesLine.length];
        for (int i = 0; i < typesLine.length; i++) {
            Class<?> clazz = resolver.classForName(typesLine[i]);
            types[i] = clazz;
        }

        String[] rowsId = reader.readNext();
        // The row count must be the second field on the marker line itself, as in '#ROWS,2'. A
        // lone '#ROWS' is rejected.
        if (_checkIdLine(rowsId, "#ROWS")) {
            if (rowsId.length < 2)
                throw new IllegalArgumentException("CSV invalid format: missing row count on line 5");
        }
        else {
            throw new IllegalArgumentException("CSV invalid format: expected #ROWS on line 5");
        }

        String strVal;
        Object value;
        String[] line;

        int colCount = types.length;
        int rowCount = Integer.parseInt(rowsId[1]);

        // Allocated from the declared counts. With '#ROWS,2' and 3 types this is Object[3][2], and
        // exactly two more lines are read; any lines after the declared count are never read.
        Object[][] data = new Object[colCount][rowCount];
        int rowsFound = 0;
        for (int r = 0; r < rowCount; r += 1) {
            line = reader.readNext();
            if (line == null)
                throw new IOException(String.format("CSV invalid: rows missing. Found %d, expected %d.", rowsFound, rowCount));
            if (line.length != colCount)
                throw new IOException(String.format("CSV invalid: row #%d has incorrect column count. Found %d, expected %d.", r+1, line.length, colCount));
            for (int c = 0; c < colCount; c++) {
                strVal = line[c];
                // Worked case: in an Integer column a blank field becomes null, while in a String
                // column the same blank field is passed to coerce instead.
                if (strVal == null || (types[c] != String.class && StringUtils.isBlank(strVal))) {
                    // Nulls are only valid for non-primitive columns, except for string columns, which may take an empty string.
                    // Otherwise, we use null to indicate no value available.
                    value = null;
                } else {
                    value = TypeUtilities.coerce(strVal, types[c]);
                }
                // Primitive column types cannot hold null. A null value there, whether from a
                // blank field or from coercion, fails with the 1-based row and column numbers.
                if (value == null && types[c].isPrimitive())
                    throw new IOException(String.format("CSV invalid: row %d, column %d is null for a primitive data type.", r+1, c+1));
                data[c][r] = value;
            }
            rowsFound++;
        }

        return new BasicDataset(namesLine, types, data);
    }

    /**
     * Returns true when the line exists and its first field is exactly the marker. Extra fields on
     * the line, such as the row count, are ignored here.
     */
    private static boolean _checkIdLine(String[] line, String expected) {
        return line != null && line.length > 0 && expected.equals(line[0]);
    }

    /**
     * Convert a dataset to a String in Comma Separated Value format
     */
    @ScriptFunction(docBundlePrefix="DatasetUtilities")
    @KeywordArgs(
             names = {"dataset", "showHeaders", "forExport", "localized"},
             types = {Dataset.class, Boolean.class, Boolean.class, Boolean.class})
    public static String toCSV(PyObject[] pyArgs, String[] keywords) {

        // Resolves the positional and keyword Python arguments by name for this method.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, DatasetUtilities.class, "toCSV");

        // The second argument of each getBooleanArg call is the fallback when a flag is not given:
        // headers on, export layout off, and non-localized formatting.
        return toCSVJava(
                (Dataset) args.getArg("dataset"),
                args.getBooleanArg("showHeaders", true),
                args.getBooleanArg("forExport", false),
                args.getBooleanArg("localized", false));
    }

    /**
     * New Java-friendly toCSV
     */
    @NoHint
    public static String toCSVJava(Dataset ds, boolean showHeaders, boolean forExport) {
        return toCSVJava(ds, showHeaders, forExport, false);
    }

    /**
     * New Java-friendly toCSV
     */
    @NoHint
    public static String toCSVJava(Dataset ds, boolean showHeaders, boolean forExport, boolean localized) {
        // Buffers the streaming writer's output in memory and returns it as one string.
        StringWriter sw = new StringWriter();
        toCSVJavaStreaming(ds, showHeaders, forExport, sw, localized);
        return sw.toString();
    }

    @NoHint
    public static void toCSVJavaStreaming(Dataset ds, Boolean showHeaders, boolean forExport, Writer sw, boolean localized) {
        // Write order matters. In export mode the first five lines are exactly the sequence
        // fromCSVJava checks, so changing or reordering them breaks reading the output back.
        CSVWriter writer = new CSVWriter(sw);

        if (forExport) {
            writer.writeNext(new String[] { "#NAMES" });
        }

        // Export mode writes the names even when showHeaders is false, because the names line must
        // follow #NAMES.
        if (showHeaders || forExport)
            writer.writeNext(ds.getColumnNames().toArray(new String[ds.getColumnCount()]));

        if (forExport) {
            writer.writeNext(new String[] { "#TYPES" });
            // Maps each column class to the resolver's name for it. fromCSVJava turns these names
            // back into classes with classForName.
            writer.writeNext(ListMap.map(ds.getColumnTypes(), new ListMap.Mapper<Class<?>, String>() {
                ClassNameResolver resolver = ClassNameResolver.createBasic();
                public String map(Class<?> foo) {
                    return resolver.getName(foo);
                }
            }));
            writer.writeNext(new String[] { "#ROWS", Integer.toString(ds.getRowCount()) });
        }

        Object obj;
        // One array is refilled for every row. Every cell is assigned on every pass, null
        // included, so no value carries over from the previous row.
        String[] line = new String[ds.getColumnCount()];
        for (int r = 0; r < ds.getRowCount(); r++) {

            for (int c = 0; c < ds.getColumnCount(); c++) {

                obj = ds.getValueAt(r, c);

                if (obj != null) {

                    if (localized) {
                        line[c] = TypeUtilities.toStringLocalized(obj);
                    } else {
                        line[c] = TypeUtilities.toString(obj);
                    }
                } else {
                    // Sometimes, None and null have different meaning. Use the
                    // least surprising behavior here.
                    line[c] = null;
                }
            }
            writer.writeNext(line);
        }
        try {
            // An IOException on close is rethrown as a Python JavaError, so the method declares no
            // checked exceptions.
            writer.close();
        } catch (IOException e) {
            throw Py.JavaError(e);
        }
    }


    @NoHint
    @Deprecated
    public static String dataSetToCSV(boolean headerRow, Dataset ds) {
        // Argument order differs from toCSVJava: here headerRow comes first.
        return toCSVJava(ds, headerRow, false, false);
    }

    @ScriptFunction(docBundlePrefix="DatasetUtilities")
    public static String dataSetToHTML(@ScriptArg("showHeaders") boolean headerRow,
                                       @ScriptArg("dataset") Dataset ds,
                                       @ScriptArg("title") String title) {

        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);

        // An IOException does not propagate; instead its toString text is returned as the result
        // in place of the HTML.
        try {
            dataSetToHTMLStreaming(headerRow, ds, title, out);
        }
        catch (IOException ex) {
            return ex.toString();
        }

        out.close();
        return sw.toString();
    }

    @NoHint
    public static void dataSetToHTMLStreaming(boolean headerRow, Dataset ds, String title, Writer fw) throws IOException {
        // Line breaks use the platform separator, so the exact output differs between systems.
        String NL = System.getProperty("line.separator");

        String val;
        Object obj;
        fw.write("<HTML><HEAD><TITLE>");
        // The title, the header names and the cell text are all escaped with HTML4 entities, so
        // characters such as < and & show up literally in the table.
        fw.write(StringEscapeUtils.escapeHtml4(title));
        fw.write("</TITLE></HEAD>" + NL);
        fw.write("<BODY>" + NL);
        fw.write("<TABLE border='1'>" + NL);
        if (headerRow) {
            fw.write("<TR>");
            fw.write(NL);
            for (int c = 0; c < ds.getColumnCount(); c++) {
                val = StringEscapeUtils.escapeHtml4(ds.getColumnNames().get(c));
                fw.write("\t<TH>");
                if (val != null)
                    fw.write(val);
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
                obj = ds.getValueAt(r, c);
                fw.write("\t<TD");
                if (obj != null) {
                    // Alignment is decided by each value's runtime class: numeric values are
                    // right-aligned and all others left-aligned.
                    if (TypeUtilities.isNumber(obj.getClass())) {
                        fw.write(" align='right'>");
                    } else {
                        fw.write(" align='left'>");
                    }
                    fw.write(StringEscapeUtils.escapeHtml4(obj.toString()));
                } else {
                    // A null cell gets a bare <TD> with no alignment attribute and no text.
                    fw.write(">");
                }
                fw.write("</TD>");
                fw.write(NL);
            }
            fw.write("</TR>");
            fw.write(NL);
        }
        fw.write(NL + "</TABLE>");
        fw.write(NL + "</BODY></HTML>");
    }

    @ScriptFunction(docBundlePrefix="DatasetUtilities")
    public static String dataSetToExcel(@ScriptArg("showHeaders") boolean headerRow,
                                                     @ScriptArg("datasets") Object[] datasets) {

        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);

        try {
            dataSetToExcelStreaming(headerRow, datasets, out);
        }
        catch( IOException e ) {
            return e.toString();
        }

        out.close();
        return sw.toString();
    }

    @NoHint
    public static void dataSetToExcelStreaming(boolean headerRow, Object[] datasets, Writer out) throws IOException {
        String NL = System.getProperty( "line.separator" );

        // Dates in Date-typed columns are written in this pattern. SimpleDateFormat is not
        // thread-safe, and a new one is created on each call.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        out.write("<?xml version=\"1.0\"?>");
        out.write( NL );

        out.write( "<?mso-application progid=\"Excel.Sheet\"?>" );
        out.write( NL );

        out.write( "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"" );
        out.write( NL );

        out.write( " xmlns:o=\"urn:schemas-microsoft-com:office:office\"" );
        out.write( NL );

        out.write( "xmlns:x=\"urn:schemas-microsoft-com:office:excel\"" );
        out.write( NL );

        out.write( "xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"" );
        out.write( NL );

        out.write( "xmlns:html=\"http://www.w3.org/TR/REC-html40\">");
        out.write( NL );

        out.write( "<DocumentProperties xmlns=\"urn:schemas-microsoft-com:office:office\">" );
        out.write( NL );

        out.write( "</DocumentProperties>" );
        out.write( NL );

        out.write( "<ExcelWorkbook xmlns=\"urn:schemas-microsoft-com:office:excel\"><WindowHeight>600</WindowHeight><WindowWidth>800</WindowWidth><WindowTopX>0</WindowTopX><WindowTopY>0</WindowTopY><ProtectStructure>False</ProtectStructure><ProtectWindows>False</ProtectWindows></ExcelWorkbook>" );
        out.write( NL );

        // Two named styles are referenced further down: s21 formats Date cells, and s23 makes
        // header cells bold and right-aligned.
        out.write( "<Styles>" );

        out.write( "<Style ss:ID=\"Default\" ss:Name=\"Normal\">" );
        out.write( "<Alignment ss:Vertical=\"Bottom\"/>" );
        out.write( "<Borders/>" );
        out.write( "<Font/>" );
        out.write( "<Interior/>" );
        out.write( "<NumberFormat/>" );
        out.write( "<Protection/>" );
        out.write( "</Style>" );

        out.write( "<Style ss:ID=\"s21\">" );
        out.write( "<NumberFormat ss:Format=\"General Date\"/>" );
        out.write( "</Style>" );

        out.write( "<Style ss:ID=\"s23\">" );
        out.write( "<Alignment ss:Horizontal=\"Right\" ss:Vertical=\"Bottom\"/>" );
        out.write( "<Font x:Family=\"Swiss\" ss:Bold=\"1\"/>" );
        out.write( "</Style>" );

        out.write( "</Styles>" );

        Dataset data;
        int sheetIdx = 1;
        String sheetName;
        String type;

        // Each element may be a Dataset or a PyDataSet; anything else, null included, is skipped
        // without using up a sheet number. As a result the sheets are named 'Dataset 1', 'Dataset
        // 2' and so on with no gaps.
        for( Object ds : datasets ) {
            data = null;
            if( ds != null && ds instanceof Dataset ) data = (Dataset)ds;
            else if( ds != null && ds instanceof PyDataSet ) data = DatasetUtilities.toDataSet( (PyDataSet)ds );

            if( data != null ) {
                sheetName = "Dataset "+sheetIdx;

                out.write( "<Worksheet ss:Name=\""+sheetName+"\">" );
                out.write( NL );
                // The expanded row count is always the row count plus one, whether or not a header
                // row is written. For example, 10 rows give 11.
                out.write( "<Table ss:ExpandedColumnCount=\""+data.getColumnCount()+"\" ss:ExpandedRowCount=\""+(data.getRowCount()+1)+"\" x:FullColumns=\"1\" x:FullRows=\"1\">" );
                out.write( NL );

                out.write( "<Column ss:Width=\"75.75\"/>" );
                out.write( NL );

                if( headerRow ) {
                    out.write( "<Row>" );
                    out.write( NL );

                    for( int c = 0; c < data.getColumnCount(); c++ ) {
                        out.write( "<Cell ss:StyleID=\"s23\"><Data ss:Type=\"String\">" );
                        out.write( StringEscapeUtils.escapeXml( data.getColumnName( c ) ) );
                        out.write( "</Data></Cell>" );
                        out.write( NL );
                    }

                    out.write( "</Row>" );
                    out.write( NL );
                }

                for( int r = 0; r < data.getRowCount(); r++ ) {
                    out.write( "<Row>" );
                    out.write( NL );

                    for( int c = 0; c < data.getColumnCount(); c++ ) {
                        out.write( "<Cell" );

                        Class<?> colClass = data.getColumnType( c );

                        // The cell type comes from the declared column class, not from the value.
                        // Only exactly Date.class gets DateTime with style s21; numeric classes
                        // get Number, and everything else gets String.
                        if( colClass == Date.class ) {
                            out.write( " ss:StyleID=\"s21\">" );
                            type = "DateTime";
                        } else {
                            out.write( ">" );
                            if( TypeUtilities.isProperNumber( colClass ) ) type = "Number";
                            else type = "String";
                        }

                        out.write( "<Data ss:Type=\"" );
                        out.write( type );
                        out.write( "\">" );

                        // A null value leaves the Data element empty but still writes the cell, so
                        // the later cells in the row keep their positions.
                        Object cellValue = data.getValueAt(r, c);

                        if (cellValue != null) {
                            if( colClass == Date.class ) {
                                out.write( StringEscapeUtils.escapeXml( df.format( data.getValueAt( r, c ) ) ) );
                            } else if (cellValue instanceof Number) {
                                // A NaN or infinite value in a numeric cell writes nothing between
                                // the Data tags. Double.NaN, for example, becomes an empty Number
                                // cell.
                                double dbl = ((Number) cellValue).doubleValue();
                                if (!Double.isNaN(dbl) && !Double.isInfinite(dbl)) {
                                    out.write(StringEscapeUtils.escapeXml(TypeUtilities.toString(cellValue)));
                                }
                            } else {
                                out.write(StringEscapeUtils.escapeXml(TypeUtilities.toString(cellValue)));
                            }
                        }

                        out.write( "</Data></Cell>" );
                        out.write( NL );
                    }

                    out.write( "</Row>" );
                    out.write( NL );
                }

                out.write( "</Table>" );
                out.write( NL );

                out.write( "<WorksheetOptions xmlns=\"urn:schemas-microsoft-com:office:excel\">" );
                out.write( NL );

                // Only the first sheet written is marked as selected.
                if( sheetIdx == 1 )
                {
                    out.write( "<Selected/>" );
                    out.write( NL );
                }

                out.write( "<Panes></Panes>" );
                out.write( NL );

                out.write( "<ProtectObjects>False</ProtectObjects>" );
                out.write( NL );

                out.write( "<ProtectScenarios>False</ProtectScenarios>" );
                out.write( NL );

                out.write( "</WorksheetOptions>" );
                out.write( NL );

                out.write( "</Worksheet>" );
                out.write( NL );

                sheetIdx += 1;
            }
        }

        out.write( "</Workbook>" );
    }

    @NoHint
    public static Dataset addRow(Dataset ds, PySequence row) throws PyException {
        // Uses the current row count as the index, which appends the row at the end.
        return insertRow(ds, ds.getRowCount(), row);
    }

    @ScriptFunction(docBundlePrefix="DatasetUtilities")
    public static Dataset addRow(@ScriptArg("dataset") Dataset ds,
                                 @ScriptArg(value="rowIndex",optional=true) int rowId,
                                 @ScriptArg("row") PySequence row) throws PyException {
        return insertRow(ds, rowId, row);
    }

    /**
     * Insert a new row at the bottom of the Dataset.
     *
     * @param ds        the dataset
     * @param row       A sequence of row values. The length must match the number of columns in the dataset.
     * @return          a new dataset with the row added included
     */
    @NoHint
    public static Dataset insertRow(Dataset ds, PySequence row) throws PyException {
        return insertRow(ds, ds.getRowCount(), row);
    }

    /**
     * Insert a new row in the dataset.
     *
     * @param ds        the base dataset from which to build a new dataset
     * @param rowId     the index at which to insert the new row
     * @param row       a sequence of row values. The length must match the number of columns in the dataset.
     * @return          a new dataset with the row added included
     */
    @NoHint
    public static Dataset insertRow(Dataset ds, int rowId, PySequence row) throws PyException {
        // The value count is checked before the index. rowId may equal the row count, which
        // appends the row.
        if (ds.getColumnCount() != row.__len__())
            throw Py.IndexError( "Number of values ("+row.__len__()+") doesn't match number of columns ("+ds.getColumnCount()+") in dataset.");

        int cols = ds.getColumnCount();

        if (rowId < 0 || rowId > ds.getRowCount()) {
            throw Py.IndexError("Invalid row index: " + rowId);
        }

        // Builds a column-major copy one row longer. Tracing 3 rows with rowId 1: i=0 copies old
        // row 0, i=1 takes the new values, and i=2 and i=3 copy old rows 1 and 2.
        Object[][] data = new Object[ds.getColumnCount()][ds.getRowCount() + 1];
        int realIdx = 0; // number of rows copied from the old dataset so far
        for (int i = 0; i < ds.getRowCount() + 1; i++) {
            if (i == rowId) {
                for (int c = 0; c < cols; c++) {
                    // __finditem__ fetches the c-th item of the Python sequence. Each value is
                    // converted to the existing column's type with coerce, whose
                    // ClassCastException surfaces as a ValueError.
                    data[c][i] = coerce(row.__finditem__(c), ds.getColumnType(c));
                }
            } else {
                // realIdx will be one short of i if i > rowId
                for ( int c = 0; c < cols; c++ ) data[c][i] = ds.getValueAt( realIdx, c );
                realIdx += 1;
            }

        }
        return new BasicDataset(ds.getColumnNames(), ds.getColumnTypes(), data);
    }

    /**
     * Add a new column to the dataset. The values must match the number of rows in the dataset.
     *
     * @param ds the dataset
     * @param col the new column values as list
     * @param colName the name of the new column
     * @param colType the type of new column
     * @return a new dataset with the column added included
     */
    @NoHint
    public static Dataset addColumn(Dataset ds, PySequence col, String colName, PyType colType) throws PyException {
        // Uses the current column count as the index, which appends the column at the end.
        return insertColumn(ds, ds.getColumnCount(), col, colName, colType);
    }

    /**
     * Add a new column to the dataset. The values must match the number of rows in the dataset.
     *
     * @param ds the dataset
     * @param colId the index of where to insert the new column
     * @param col the new column values as list
     * @param colName the name of the new column
     * @param colType the type of new column
     * @return a new dataset with the column added included
     */
    @ScriptFunction(docBundlePrefix="DatasetUtilities")
    public static Dataset addColumn(@ScriptArg("dataset") Dataset ds,
                                    @ScriptArg(value="colIndex",optional=true) int colId,
                                    @ScriptArg("col") PySequence col,
                                    @ScriptArg("colName") String colName,
                                    @ScriptArg("colType") PyType colType) throws PyException {
        return insertColumn(ds, colId, col, colName, colType);
    }


    /**
     * Add a new column to the dataset. The values must match the number of rows in the dataset.
     *
     * @param ds the dataset
     * @param row the new column values as list
     * @param colName the name of the new column
     * @param colType the type of new column
     * @return a new dataset with the column inserted
     */
    @NoHint
    public static Dataset insertColumn(Dataset ds, PySequence row, String colName, PyType colType) throws PyException {
        return insertColumn(ds, ds.getColumnCount(), row, colName, colType);
    }

    /**
     * Add a new column to the dataset. The values must match the number of rows in the dataset.
     *
     * @param ds the dataset
     * @param colId the index of where to insert the new column
     * @param col the new column values as list
     * @param colName the name of the new column
     * @param colType the type of new column
     * @return a new dataset with the column inserted
     */
    @NoHint
    public static Dataset insertColumn(Dataset ds, int colId, PySequence col, String colName, PyType colType) throws PyException {
        // Requires exactly one value per existing row, and the new column name must not already be
        // present, otherwise a NameError is raised.
        if (ds.getRowCount() != col.__len__())
            throw Py.IndexError( "Number of values ("+col.__len__()+") doesn't match number of rows ("+ds.getRowCount()+") in dataset.");
        List<String> oldColNames = ds.getColumnNames();
        List<Class<?>> oldColTypes = ds.getColumnTypes();
        if (oldColNames.contains(colName)) {
            throw Py.NameError( colName + " is already a column name.");
        }

        int oldColCount = ds.getColumnCount();
        int rows = ds.getRowCount();

        // colId may equal the old column count, which appends the column.
        if (colId < 0 || colId > oldColCount)
            throw Py.IndexError("Invalid column index: " + colId);

        List<String> colNames = new ArrayList<>(oldColNames);
        List<Class<?>> colTypes = new ArrayList<>(oldColTypes);

        // Performs the same shifting copy as insertRow, but across columns. With 2 old columns and
        // colId 0, the new values land in column 0 and old columns 0 and 1 move to 1 and 2.
        Object[][] data = new Object[oldColCount + 1][rows];
        int realIdx = 0;
        Object obj;
        Class<?> elementClass;
        // Derives the column's Java class from the given Python type by name matching. A None type
        // gives null.
        Class<?> columnClass = getJavaClass(colType);
        for (int i = 0; i < oldColCount + 1; i++) {
            if (i == colId) {
                for(int r = 0; r < rows; r++) {
                    obj = null;
                    PyObject pyObj = col.__getitem__(r);
                    // Each element's class is derived from its own Python type. A None element
                    // maps to null and is stored as null without any type check.
                    elementClass = getJavaClass(pyObj.getType());
                    if(elementClass != null) {
                        obj = Py.tojava(pyObj, elementClass);
                        // The converted element's class must equal the column class exactly, with
                        // no widening. Under a float column type (Float), an int element (Integer)
                        // raises TypeError. With a None column type, columnClass is null, so any
                        // non-null element fails this check.
                        if (obj != null && obj.getClass() != columnClass) {
                            throw Py.TypeError("can't put element of type " + obj.getClass() + "in column of type " + columnClass);
                        }
                    }
                    data[colId][r] = obj;
                }
                // The name and type are inserted at the same index as the data, so names, types
                // and columns stay in step.
                colNames.add(colId, colName);
                colTypes.add(colId, columnClass);
            } else {
                for(int r = 0; r < rows; r++) {
                    data[i][r] = ds.getValueAt(r, realIdx);
                }
                realIdx += 1;
            }
        }
        return new BasicDataset(colNames, colTypes, data);
    }

    @ScriptFunction(docBundlePrefix="DatasetUtilities")
    public static PyList getColumnHeaders(@ScriptArg("dataset") Dataset ds) throws PyException {
        // A null dataset gives null rather than an empty list.
        if (ds != null)
            return new PyList(ds.getColumnNames());
        else
            return null;
    }

    /**
     * Convenience helper method that converts a Python
     * type object to a Java object class.
     *
     * @param pyType the Python type object to convert
     * @return the Java object class. Null for the None type.
     */
    private static Class<?> getJavaClass(PyType pyType) {
        // Tests substrings of the lower-cased type name in a fixed order, and the first hit wins.
        // For example, 'int' gives Integer, 'long' gives Long, 'float' gives Float (never Double
        // unless the name contains 'double'), 'datetime' gives Date, 'bool' gives Boolean and
        // 'nonetype' gives null; any other name raises TypeError.
        String javaType = pyType.getName().toLowerCase();
        if(javaType.contains("int"))
            return Integer.class;
        else if(javaType.contains("long"))
            return Long.class;
        else if(javaType.contains("short"))
            return Short.class;
        else if(javaType.contains("float"))
            return Float.class;
        else if(javaType.contains("double"))
            return Double.class;
        else if(javaType.contains("str"))
            return String.class;
        else if(javaType.contains("date"))
            return Date.class;
        else if(javaType.startsWith("bool"))
            return Boolean.class;
        else if(javaType.contains("none"))
            return null;
        else
            throw Py.TypeError("can't put element of type " + (javaType != null ? javaType : "null") + " in dataset.");
    }

    /**
     * Remove a row from a dataset
     *
     * @param ds        the base dataset
     * @param row       the index of the row to remove
     * @return          not in place. returns new dataset instead
     */
    @NoHint
    public static Dataset removeRow(Dataset ds, int row) throws PyException {
        // Same operation as deleteRow under another name.
        return deleteRow(ds, row);
    }

    /**
     * Remove a row from a dataset
     *
     * @param ds        the base dataset
     * @param row       the index of the row to remove
     * @return          not in place. returns new dataset instead
     */
    @ScriptFunction(docBundlePrefix="DatasetUtilities")
    public static Dataset deleteRow(@ScriptArg("dataset") Dataset ds, @ScriptArg("rowIndex") int row) throws PyException {
        // The index must name an existing row, and the copy is one row shorter.
        if (row < 0 || row >= ds.getRowCount())
            throw Py.IndexError("Invalid row index: " + row);

        Object[][] data = new Object[ds.getColumnCount()][ds.getRowCount() - 1];
        int realIdx = 0;
        // realIdx counts the rows written so far. Removing row 1 of 3 copies old rows 0 and 2 into
        // new positions 0 and 1.
        for (int i = 0; i < ds.getRowCount(); i++) {
            if (i != row) {
                for (int c = 0; c < ds.getColumnCount(); c++)
                    data[c][realIdx] = ds.getValueAt(i, c);
                realIdx += 1;
            }
        }
        return new BasicDataset(ds.getColumnNames(), ds.getColumnTypes(), data);
    }

    @ScriptFunction(docBundlePrefix="DatasetUtilities")
    public static Dataset updateRow(@ScriptArg("dataset") Dataset ds,
                                    @ScriptArg("rowIndex") int row,
                                    @ScriptArg("changes") PyDictionary changes) throws PyException {
        if (row < 0 || row >= ds.getRowCount())
            throw Py.IndexError("Invalid row index: " + row);

        // Copies every cell and, in the target row only, replaces the columns that changes refers
        // to. All other rows are copied as they are.
        Object[][] data = new Object[ds.getColumnCount()][ds.getRowCount()];
        for (int i = 0; i < ds.getRowCount(); i++) {
            for (int c = 0; c < ds.getColumnCount(); c++) {
                data[c][i] = ds.getValueAt(i, c);
                if (i == row) {
                    Object value = data[c][i];
                    PyString nameKey = new PyString(ds.getColumnName(c));
                    PyInteger colKey = new PyInteger(c);
                    // Each column is looked up first by its name, then by its integer index, so
                    // when both keys are present the name's value wins. Keys that match no column
                    // are ignored. For example, {'qty': 5, 0: 'x'} sets column 'qty' and column 0,
                    // each coerced to its column type.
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

    @ScriptFunction(docBundlePrefix="DatasetUtilities")
    public static Dataset setValue(@ScriptArg("dataset") Dataset ds,
                                   @ScriptArg("rowIndex") int row,
                                   @ScriptArg("columnName") String col,
                                   @ScriptArg("value") PyObject value) throws PyException {
        // Resolves the column name, then delegates to the index overload. An
        // ArrayIndexOutOfBoundsException thrown anywhere in that call is reported as a missing
        // column.
        try {
            return setValue(ds, row, ds.getColumnIndex(col), value);
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            throw Py.IndexError("Column \"" + col + "\" doesn't exist.");
        }
    }

    @ScriptFunction(docBundlePrefix="DatasetUtilities")
    public static Dataset setValue(@ScriptArg("dataset") Dataset ds,
                                   @ScriptArg("rowIndex") int row,
                                   @ScriptArg("columnIndex") int col,
                                   @ScriptArg("value") PyObject value) throws PyException {
        // Both indexes are bounds-checked here. Only then is the value coerced to the column type
        // and handed to the Object overload.
        if (row < 0 || row >= ds.getRowCount())
            throw Py.IndexError("Invalid row index: " + row);
        if (col < 0 || col >= ds.getColumnCount())
            throw Py.IndexError("Invalid col index: " + col);
        Object obj = coerce(value, ds.getColumnType(col));
        return setValue(ds, row, col, obj);
    }


    /**
     * Make a new dataset out of this one, except setting the value in a specific row and column.
     */
    @NoHint
    public static Dataset setValue(Dataset ds, int row, int col, Object value) throws PyException {
        // This overload does no bounds check of its own. It copies every cell and swaps in the
        // value at the single position where both row and column match.
        Object[][] data = new Object[ds.getColumnCount()][ds.getRowCount()];
        final Object coercedValue;
        // A PyObject goes through coerce, and a plain Java value goes through
        // TypeUtilities.coerceNullSafe to the column type. A null value is stored as null without
        // calling either.
        if (value != null) {
            if( value instanceof PyObject )
                coercedValue = coerce((PyObject)value, ds.getColumnType(col));
            else
                coercedValue = TypeUtilities.coerceNullSafe(value, ds.getColumnType(col));
        } else {
            coercedValue = null;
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

    /**
     * Convenience function for coercing Python objects to Java objects. Only will coerce simple
     * types like str, int, etc.
     *
     * @param obj       the python object to convert
     * @param cls       the known java class to convert to
     * @return          the python data coerced into a java data object
     */
    private static Object coerce(PyObject obj, Class<?> cls) {
        try {
            // Converts to the natural Java object first, then to cls. A Java null argument gives
            // null, and a ClassCastException from the coercion becomes a Python ValueError
            // carrying the same message.
            return obj == null ? null : TypeUtilities.coerceNullSafe(obj.__tojava__( Object.class ), cls);
        }
        catch( ClassCastException ex ) {
            throw Py.ValueError( ex.getMessage() );
        }
    }
}
