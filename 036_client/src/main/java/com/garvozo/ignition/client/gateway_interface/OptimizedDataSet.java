/*
 * Holds a table column by column, one typed array per column, and fills it either from arrays
 * passed to a constructor or by decoding a Base64, gzip-compressed XML payload in setFromXML. The
 * SAX handler DataParser walks the XML. Each col element allocates an array of the given row
 * count, and each d element inside it fills the next row. Primitive and Date columns have no null,
 * so empty cells are stored as a sentinel value: MIN_VALUE for integral types, NaN for floating
 * types. getValueAt and getPrimitiveValueAt turn those sentinels back into null or NaN.
 * getRowCount, getValueAt, binarySearch and the typed getters all cast the array held for a column
 * to the type recorded for it, so the arrays and column types must stay in step.
 */
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.AbstractDataset;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.XMLReaderPool;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class OptimizedDataSet extends AbstractDataset
{        
    /**
     * One pool is shared by every instance; each parse checks a reader out and returns it, so
     * readers are reused across calls.
     */
    protected static XMLReaderPool xmlReaderPool = new XMLReaderPool();
    protected static Logger log = Logger.getLogger(OptimizedDataSet.class);
    
    /**
     * Each slot holds one column: a long[] for Date and long columns (Date as epoch milliseconds),
     * a matching primitive array for the other primitive types, and an Object[] otherwise.
     */
    protected Object[] columns;
    
    /**
     * Creates a table with no column names, no column types and no column arrays, so getRowCount
     * reports 0.
     */
    public OptimizedDataSet() {
        this(new ArrayList<String>(0), new ArrayList<Class<?>>(0), new Object[0]);
    }
    
    public OptimizedDataSet(List<String> columnNames, List<Class<?>> columnTypes, Object[] columns) {
        // Passes null quality, so no per-cell quality codes are supplied to the superclass.
        this(columnNames, columnTypes, columns, (QualityCode[][])null);
    }
        
    public OptimizedDataSet(List<String> columnNames, List<Class<?>> columnTypes, Object[] columns,
        QualityCode[][] quality)
    {
        super(columnNames, columnTypes, quality);
        this.columns = columns;
    }

    @Deprecated
    public OptimizedDataSet(List<String> columnNames, List<Class<?>> columnTypes, Object[] columns,
        DataQuality[][] dataQualities)
    {
        // The conversion is a static call because it must finish before the superclass constructor
        // runs.
        super(columnNames, columnTypes, dataQualitiesToQualityCodes(dataQualities));
        this.columns = columns;
    }

    @Nullable
    private static QualityCode[][] dataQualitiesToQualityCodes(DataQuality[][] dataQualities) {
        if (dataQualities == null) {
            return null;
        }
        QualityCode[][] qualityCodes = new QualityCode[dataQualities.length][];
        for (int i = 0; i < dataQualities.length; i++) {
            DataQuality[] dqa = dataQualities[i];
            if (dqa != null) {
                QualityCode[] qca = new QualityCode[dqa.length];
                for (int j = 0; j < dqa.length; j++) {
                    DataQuality dq = dqa[j];
                    if (dq != null) {
                        qca[j] = dq.getQualityCode();
                    } else {
                        qca[j] = null;
                    }
                }
                qualityCodes[i] = qca;
            } else {
                qualityCodes[i] = null;
            }
            
        }
        return qualityCodes;
    }
    
    /**
     * Column names and types are set first because the parser sizes and types each column array
     * from them. rowCount must be at least the number of d elements in any col, or the parser
     * writes past the end of its arrays.
     */
    public void setFromXML(List<String> columnNames, List<Class<?>> columnTypes, String encodedData, int rowCount)
    {
        setColumnNames(columnNames);
        setColumnTypes(columnTypes);
        // The payload is Base64 text of gzip-compressed XML, and it is decoded fully into memory
        // before parsing.
        InputStream in = new ByteArrayInputStream(Base64.decodeAndGunzip(encodedData));
        XMLReader reader = null;
        try
        {
            reader = xmlReaderPool.checkOut();
            // A new parser is made for each call because it keeps its row and column position as
            // fields.
            DataParser parser = new DataParser(columnNames, columnTypes, rowCount);
            reader.setContentHandler(parser);
            reader.parse(new InputSource(new InputStreamReader(in,"UTF-8")));
            // Columns with no col element in the XML are left null in the result.
            columns = parser.getData();
        }
        catch (IOException e)
        {
            // On an I/O or parse failure the table keeps its names and types, but every column
            // slot is null.
            columns = new Object[getColumnCount()];
        }
        catch (SAXException e)
        {
            columns = new Object[getColumnCount()];
        }
        finally {
            // The reader goes back to the pool on success and on failure alike, so the pool does
            // not run short.
            xmlReaderPool.checkIn(reader);
        }
    }
        
    public Object[] getColumns()
    {
        return columns;
    }

    /**
     * The row count is the length of the first column's array, so every column is expected to hold
     * the same number of rows.
     */
    public int getRowCount()
    {
        if(getColumnCount() > 0) {
            Class c = columnTypes.get(0);            
            // Date shares the long[] storage, so it is checked before the primitive branch.
            if(c == Date.class || c == long.class) {
                return ((long[])columns[0]).length;
            }
            else if(TypeUtilities.isPrimitive(c)) {
                if(c == double.class) {
                    return ((double[])columns[0]).length;
                }
                else if(c == int.class) {
                    return ((int[])columns[0]).length;
                }
                else if(c == float.class) {
                    return ((float[])columns[0]).length;
                }
                else if(c == byte.class) {
                    return ((byte[])columns[0]).length;
                }
                else if(c == short.class) {
                    return ((short[])columns[0]).length;
                }
                else if(c == char.class) {
                    return ((char[])columns[0]).length;
                }
                else {
                    return ((boolean[])columns[0]).length;
                }
            }
            else {
                return ((Object[])columns[0]).length;
            }
        }
        else {
            return 0;
        }
    }

    /**
     * Sentinels become null. For example, an int cell holding Integer.MIN_VALUE and a double cell
     * holding NaN both read back as null, and a Date cell of 0 becomes new Date(0).
     */
    public Object getValueAt(int row, int col)
    {
        Class type = getColumnType(col);
        if (type == long.class) {
            long val = getLongColumn(col)[row];
            return val == Long.MIN_VALUE ? null : val;
        } else if (type == double.class) {
            double val = getDoubleColumn(col)[row];
            return Double.isNaN(val) ? null : val;
        } else if (type == int.class) {
            int val = getIntColumn(col)[row];
            return val == Integer.MIN_VALUE ? null : val;
        } else if (type == float.class) {
            float val = getFloatColumn(col)[row];
            return Float.isNaN(val) ? null : val;
        } else if (type == short.class) {
            short val = getShortColumn(col)[row];
            return val == Short.MIN_VALUE ? null : val;
        } else if (type == byte.class) {
            byte val = getByteColumn(col)[row];
            return val == Byte.MIN_VALUE ? null : val;
        } else if (type == Date.class) {
            long val = getLongColumn(col)[row];
            return val == Long.MIN_VALUE ? null : new Date(val);
        } else if (type == char.class) {
            // char and boolean columns have no sentinel, so empty cells read back as the stored 0
            // or false.
            return ((char[])columns[col])[row];
        } else if (type == boolean.class) {
            return ((boolean[])columns[col])[row];
        } else {
            return ((Object[])columns[col])[row];
        }
    }

    /**
     * Widens any numeric or Date cell to double and reports integral sentinels as NaN. For
     * example, a short cell of Short.MIN_VALUE gives NaN, and a Date cell gives its epoch
     * milliseconds as a double.
     */
    public double getPrimitiveValueAt(int row, int col) {
        Class type = columnTypes.get(col);
        if (type == long.class) {
            long val = getLongColumn(col)[row];
            return val == Long.MIN_VALUE ? Double.NaN : val;
        }
        else if(type == double.class) {
            double val = getDoubleColumn(col)[row];
            return val == Double.NaN ? Double.NaN: val;
        }
        else if(type == int.class) {
            int val = getIntColumn(col)[row];
            return val == Integer.MIN_VALUE ? Double.NaN: val;
        }
        else if(type == float.class) {
            float val = getFloatColumn(col)[row];
            return val == Float.NaN ? Double.NaN: val;
        }
        else if(type == short.class) {
            short val = getShortColumn(col)[row];
            return val == Short.MIN_VALUE ? Double.NaN: val;
        }
        else if(type == byte.class) {
            byte val = getByteColumn(col)[row];
            return val == Byte.MIN_VALUE ? Double.NaN: val;
        }
        else if(type == Date.class) {
            long val = getLongColumn(col)[row];
            return val == Long.MIN_VALUE ? Double.NaN: val;
        }
        else {
            // char, boolean and Object columns are rejected here rather than converted.
            throw new IllegalArgumentException("Column " + col + " is not a primitive value.");
        }        
    }
    
    
    /**
     * Uses Arrays.binarySearch on the raw column, so the column must already be sorted ascending.
     * The result follows that method's rule: searching {10, 20, 30} for 25 returns -(2)-1 = -3.
     */
    public int binarySearch(int column, Object searchFor)
    {
        Class type = getColumnType(column);
        if(TypeUtilities.isPrimitive(type)) {
            // For primitive columns the key must be a Number; it is narrowed to the column's type,
            // so 25.7 searched in an int column becomes 25.
            Number key = (Number)searchFor;
            if(type == long.class) {
                return Arrays.binarySearch((long[])columns[column],key.longValue());
            }
            else if(type == double.class) {
                return Arrays.binarySearch((double[])columns[column],key.doubleValue());
            }
            else if(type == int.class) {
                return Arrays.binarySearch((int[])columns[column],key.intValue());
            }
            else if(type == float.class) {
                return Arrays.binarySearch((float[])columns[column],key.floatValue());
            }
            else if(type == short.class) {
                return Arrays.binarySearch((short[])columns[column],key.shortValue());
            }
            else if(type == byte.class) {
                return Arrays.binarySearch((byte[])columns[column],key.byteValue());
            }
            else {                
                // Primitive types outside the six handled above, such as char or boolean if the
                // utility counts them, end up here.
                throw new UnsupportedOperationException("Unable to perform binary seach on " +
                                                        "column " + column + ". Type " + type + " not known.");
            }
        }
        else if(type == Date.class) {
            long key;
            // A Date column accepts either a Date or a Number holding epoch milliseconds as the
            // key.
            if(searchFor instanceof Date) {
                key = ((Date)searchFor).getTime();
            }
            else {
                key = ((Number)searchFor).longValue();
            }
            return Arrays.binarySearch((long[])columns[column],key);
        }
        else {
            // Object columns compare with natural ordering, so their values must be mutually
            // Comparable.
            return Arrays.binarySearch((Object[])columns[column],searchFor);
        }
    }

    /**
     * The typed getters hand back the stored array itself, so writes through it change the
     * dataset, and a wrong type throws ClassCastException.
     */
    public int[] getIntColumn(int col) {
        return (int[])columns[col];
    }
    
    public double[] getDoubleColumn(int col) {
        return (double[])columns[col];
    }
    
    public long[] getLongColumn(int col) {
        return (long[])columns[col];
    }
    
    public float[] getFloatColumn(int col) {
        return (float[])columns[col];
    }
    
    public byte[] getByteColumn(int col) {
        return (byte[])columns[col];
    }
    
    public short[] getShortColumn(int col) {
        return (short[])columns[col];
    }
            
    /**
     * Reports size only, as row count then column count, such as 3R and 2C.
     */
    public String toString() {
        return "Opt-Dataset [" + getRowCount() + "R \u2179 " + getColumnCount() + "C]"; 
    }
    
    /**
     * A SAX handler that expects col elements in column order, each holding one d element per row.
     * The col and row fields are its cursor into data.
     */
    private static class DataParser extends DefaultHandler
    {
        /**
         * The text of the current element. It is cleared at every start tag and read when d
         * closes.
         */
        StringBuilder xmlData = new StringBuilder();
        Object[] data;
        List<String> columnNames;
        List<Class<?>> columnTypes;
        /**
         * The row resets to 0 at each closing col, and the col advances by one.
         */
        int row = 0;
        int col = 0;
        Class curColType;
        /**
         * The size of each column array allocated. It is fixed for the whole parse.
         */
        int rowCount;
        
        DataParser(List<String> columnNames, List<Class<?>> columnTypes, int rowCount)
        {
            this.columnNames = columnNames;
            this.columnTypes = columnTypes;
            data = new Object[columnNames.size()];
            this.rowCount = rowCount;
        }

        /**
         * SAX may deliver one element's text in several chunks, so they are appended rather than
         * assigned.
         */
        public void characters(char ch[], int start, int length) throws SAXException
        {
            xmlData.append(ch, start, length);
        }
        
        public Object[] getData()
        {
            return data;
        }
        
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            // Closing a column moves the cursor to row 0 of the next column index.
            if (qName.equals("col")) {
                col++;
                row=0;
            }
            else if(qName.equals("d")) {
                // The cell's full text is now in the buffer, because every start tag cleared it.
                String s = xmlData.toString();
                // An empty cell becomes that type's sentinel. For example, an empty int cell
                // becomes Integer.MIN_VALUE, which getValueAt later reports as null.
                if(s.length() == 0) {
                    if(curColType == Date.class || curColType == long.class) {
                            ((long[])data[col])[row] = Long.MIN_VALUE;
                    }
                    else if(!TypeUtilities.isPrimitive(curColType)) {
                            ((Object[])data[col])[row] = null;
                    }
                    else {
                        if(curColType == double.class) {
                            ((double[])data[col])[row] = Double.NaN;
                        }
                        else if(curColType == int.class) {
                            ((int[])data[col])[row] = Integer.MIN_VALUE;
                        }
                        else if(curColType == float.class) {
                            ((float[])data[col])[row] = Float.NaN;
                        }
                        else if(curColType == byte.class) {
                            ((byte[])data[col])[row] = Byte.MIN_VALUE;
                        }
                        else if(curColType == short.class) {
                            ((short[])data[col])[row] = Short.MIN_VALUE;
                        }
                        else if(curColType == char.class) {
                            ((char[])data[col])[row] = 0;
                        }
                        else {
                            ((boolean[])data[col])[row] = false;
                        }
                    }
                }
                else {
                    // Non-empty text is parsed with the standard parse methods, and Object columns
                    // go through TypeUtilities.coerce. For example, "42" in a short column becomes
                    // 42, and in a Date column the text must be epoch milliseconds.
                    if(curColType == Date.class || curColType == long.class) {
                        ((long[])data[col])[row] = Long.parseLong(s);
                    }
                    else if(!TypeUtilities.isPrimitive(curColType)) {
                        ((Object[])data[col])[row] = TypeUtilities.coerce(s, curColType);
                    }
                    else {
                        if(curColType == double.class) {
                            ((double[])data[col])[row] = Double.parseDouble(s);
                        }
                        else if(curColType == int.class) {
                            ((int[])data[col])[row] = Integer.parseInt(s);
                        }
                        else if(curColType == float.class) {
                            ((float[])data[col])[row] = Float.parseFloat(s);
                        }
                        else if(curColType == byte.class) {
                            ((byte[])data[col])[row] = Byte.parseByte(s);
                        }
                        else if(curColType == short.class) {
                            ((short[])data[col])[row] = Short.parseShort(s);
                        }
                        else if(curColType == char.class) {
                            ((char[])data[col])[row] = s.charAt(0);
                        }
                        else {
                            ((boolean[])data[col])[row] = Boolean.parseBoolean(s);
                        }
                    }
                }                
                // The row advances after each d element whether or not it was empty, so positions
                // stay aligned with the XML order.
                row++;
            }
        }

        public void startElement(String uri,String localName,String qName, Attributes attributes)
            throws SAXException
        {
            // Clearing on every start tag, not just d, keeps whitespace between elements out of
            // cell text.
            xmlData.setLength(0);
            if (qName.equals("col")) {
                // Columns are matched to types by position, so the number of col elements must not
                // exceed the number of column types.
                curColType = columnTypes.get(col);
                if(curColType == Date.class || curColType == long.class) {
                    // Each array is sized to rowCount up front. Rows the XML never fills keep
                    // Java's default of 0, false or null.
                    data[col] = new long[rowCount];
                }
                else if(!TypeUtilities.isPrimitive(curColType)) {
                    data[col] = new Object[rowCount];
                }
                else {
                    if(curColType == double.class) {
                        data[col] = new double[rowCount];
                    }
                    else if(curColType == int.class) {
                        data[col] = new int[rowCount];
                    }
                    else if(curColType == float.class) {
                        data[col] = new float[rowCount];
                    }
                    else if(curColType == byte.class) {
                        data[col] = new byte[rowCount];
                    }
                    else if(curColType == short.class) {
                        data[col] = new short[rowCount];
                    }
                    else if(curColType == char.class) {
                        data[col] = new char[rowCount];
                    }
                    else {
                        data[col] = new boolean[rowCount];
                    }
                }
            }
        }        
    }
}
