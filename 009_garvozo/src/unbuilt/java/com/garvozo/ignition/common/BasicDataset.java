package com.garvozo.ignition.common;

import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The basic-level implementation of {@link Dataset}. The design
 * is centered around a two-dimensional object array, the first
 * axis being column number, the second being row number. Also
 * supplies a collection of public members for setting, adjusting
 * and simple calculations on the data set. This was designed using
 * the {@link BasicDataset#BasicDataset(String[], Class[], Object[][])}
 * constructor with premade arrays.
 * There is also a constructor based on Dataset-based datasets, and
 * no-argument constructor.
 * <p/>
 * A few other thigns to keep in mind:
 * <ul>
 * <li>Rows and columns are
 * ordinal and zero-based, and column data can be accessed with integers
 * or strings.
 * <li>Null values can be found with {@link #getValueAt(int, int) getValueAt()}
 * and the like.
 *
 *
 * @see com.garvozo.ignition.common.Dataset
 */
public class BasicDataset extends AbstractDataset {


    /**
     * Shared by every instance, so readers are reused across setFromXML calls.
     */
    protected static XMLReaderPool xmlReaderPool = new XMLReaderPool();

    /**
     * Column-major: data[col][row]. The row count is read from data[0].length, so every column
     * array should have that same length.
     */
    protected Object[][] data;


    public BasicDataset() {
        // No columns and null data; getRowCount reports 0.
        this((List) null, (List) null, (Object[][]) null);
    }


    /**
     * Constructs a dataset with the given column names and types, and
     * data array.
     */
    public BasicDataset(String[] columnNames, Class<?>[] columnTypes, Object[][] data) {
        // The arrays are wrapped into new ArrayLists, and the constructor below copies them again.
        this(new ArrayList(Arrays.asList(columnNames)), new ArrayList(Arrays.asList(columnTypes)), data);
    }


    /**
     * Constructs a dataset with the given column names and types, and
     * data array.
     */
    public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes, Object[][] data) {
        this(columnNames, columnTypes, data, null);
    }


    /**
     * Constructs a dataset with the given column names and types, and
     * no data array.
     */
    public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes) {

        super(columnNames, columnTypes);
    }


    /**
     * Constructs a dataset with the given column names and types,
     * data array and quality codes.
     */
    public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes, Object[][] data, DataQuality[][] quality) {

        super(columnNames, columnTypes, quality);
        this.data = data;
    }


    /**
     * Constructs a dataset from a dataset.
     */
    public BasicDataset(Dataset copy) {

        // Column names and types are taken from the dataset being copied.
        this(copy.getColumnNames(), copy.getColumnTypes(), copy);
    }


    /**
     * Constructs a dataset from a given dataset with the given column names and types.
     */
    public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes, Dataset copy) {

        // If copy is an AbstractDataset, its quality array is reused as returned, not copied.
        // Otherwise a new array is filled cell by cell.
        super(columnNames, columnTypes, __copyQualityCodeArray(copy));
        data = new Object[copy.getColumnCount()][copy.getRowCount()];
        // A BasicDataset source is copied column by column with System.arraycopy. This is shallow:
        // cell objects are shared. If its data is null, every cell stays null.
        if (copy instanceof BasicDataset) {
            Object[][] theirdata = ((BasicDataset) copy).data;

            if (theirdata != null)
                for (int c = 0; c < copy.getColumnCount(); c++)
                    System.arraycopy(theirdata[c], 0, data[c], 0, theirdata[c].length);
        } else {
            for (int c = 0; c < copy.getColumnCount(); c++)
                for (int r = 0; r < copy.getRowCount(); r++)
                    data[c][r] = copy.getValueAt(r, c);
        }
    }


    /**
     * Used by the Dataset copy constructor to get the bulk quality code array of the given Dataset.
     * If the given Dataset cannot provide that array, a new one is created and the data is copied manually.
     *
     * @param copy the Dataset to copy
     * @return the quality code data structure
     */
    private static DataQuality[][] __copyQualityCodeArray(Dataset copy) {

        if (copy instanceof AbstractDataset) {
            return (((AbstractDataset) copy).getBulkQualityCodes());

        } else {
            DataQuality[][] codes = new DataQuality[copy.getColumnCount()][copy.getRowCount()];

            for (int c = 0; c < copy.getColumnCount(); c++)
                for (int r = 0; r < copy.getRowCount(); r++)
                    codes[c][r] = copy.getQualityAt(r, c);

            return codes;
        }
    }


    /**
     * Returns the value at row and column as an object. NB: Rows
     * and columns are zero-based.
     */
    public Object getValueAt(int row, int column) {

        return data[column][row];
    }


    /**
     * Returns the current number of rows in the dataset.
     */
    public int getRowCount() {
        int cols = getColumnCount();
        // With no columns this reports 0 rows even if data holds arrays.
        if (cols < 1 || data == null || data.length == 0)
            return 0;
        else
            return data[0].length;
    }


    /**
     * Sets the value at a specific row and column. NB: rows and columns
     * are zero-based. The value is coerced to the column's type. Null
     * values are allowed.
     */
    public void setValueAt(int row, int col, Object obj) throws ClassCastException {

        // Each column's own array length bounds the row index, and locations out of range are
        // rejected before any coercion.
        if (col < 0 || row < 0 || col >= getColumnCount() || row >= data[col].length)
            throw new NullPointerException("Location (" + row + ", " + col + ") doesn't exist in this dataset.");

        Class<?> type = getColumnTypes().get(col);
        // Coercing to the column type keeps stored cells consistent with getColumnType.
        data[col][row] = TypeUtilities.coerce(obj, type);
    }


    /**
     * Binary search over the data set.
     * Performs a binary search for a specified object over a specified column of data, and returns the index at which
     * the object happens to be found.
     * <p/>
     * This will not padleft any numbers, and this will not throw an exception if no
     * match is found. Instead, the value will be negative.
     *
     * @param columnNumber the column to search in
     * @param object the object to search for.
     * @return the index, or a negative value if not found.
     */
    public int binarySearch(int columnNumber, Object object) {

        // Searches the live column array without copying it. The column must be sorted ascending,
        // and the result follows Arrays.binarySearch.
        return Arrays.binarySearch(data[columnNumber], TypeUtilities.coerce(object, getColumnType(columnNumber)));
    }


    /**
     * Sets the dataset from the encoded XML produced by getAsXML.
     */
    public void setFromXML(List<String> columnNames, List<Class<?>> columnTypes, String encodedData, int rowCount) {

        // Names and types are replaced first, so the failure path sizes its empty data to the new
        // columns.
        setColumnNames(columnNames);
        setColumnTypes(columnTypes);
        
        // The reverse of getAsXML: Base64 decode, gunzip, then parse as UTF-8 XML.
        InputStream in = new ByteArrayInputStream(Base64.decodeAndGunzip(encodedData));
        XMLReader reader = null;
        try {
            reader = xmlReaderPool.checkOut();
            // rowCount must equal the number of <d> elements in each column. More than that
            // overruns the arrays and ends in the catch below.
            DataParser parser = new DataParser(columnNames, columnTypes, rowCount);
            reader.setContentHandler(parser);
            reader.parse(new InputSource(new InputStreamReader(in, "UTF-8")));
            data = parser.getData();
            qualityCodes = parser.getQuality();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the new columns stay set but there are zero rows. qualityCodes keeps
            // its previous value.
            data = new Object[getColumnCount()][0];
        } finally {
            // The reader is returned to the pool on both success and failure.
            xmlReaderPool.checkIn(reader);
        }

    }


    /**
     * Returns a reference to the current data in this table.
     */
    public Object[][] getData() {
        // A live reference: writing into the returned array changes this dataset.
        return data;
    }


    /**
     * Directly sets the data to list. Implicit is that the data
     * passed in in some way matches the column structure and length
     * of the previous data.
     *
     * @param list the data set to copy
     */
    public void setDataDirectly(Object[][] list) {

        // Neither copied nor checked against the column count or row length.
        data = list;
    }


    /**
     * Directly sets the data to list. Implicit is that the data
     * passed in in some way matches the column structure and length
     * of the previous data.
     *
     * @param list the data set to copy
     */
    @Deprecated
    public void setData(Object[][] list) {
        setDataDirectly(list);
    }


    /**
     * Sets the three key attributes of a dataset, column names, column types
     * and data. No quality codes are set with this method.
     *
     * @param columnNames the name of the columns
     * @param columnTypes the column's data types
     * @param data the rectangular dataset with the objects.
     */
    public void setAllDirectly(List<String> columnNames, List<Class<?>> columnTypes, Object[][] data) {

        // Quality codes are left unchanged and may no longer match the new shape.
        setColumnNames(columnNames);
        setColumnTypes(columnTypes);
        setDataDirectly(data);

        // Row count is implicit
    }


    /**
     * Returns true if any of the items
     * in this column contains a null value.
     */
    public boolean columnContainsNulls(int col) {

        int len = getRowCount();
        for (int row = 0; row < len; row++) {
            if (getValueAt(row, col) == null)
                return true;
        }
        return false;
    }


    /**
     * Returns true if the dataset as a whole contains null values.
     * This will stop as soon as one is found.
     */
    public boolean datasetContainsNulls() {

        for (int c = 0; c < getColumnCount(); c++) {
            if (columnContainsNulls(c))
                return true;
        }
        return false;
    }


    /**
     * Returns a string representation of this dataset (just includes rows x cols)
     */
    public String toString() {
        return "Dataset [" + getRowCount() + "R \u2179 " + getColumnCount() + "C]";
    }


    /**
     * Parses the XML generated by getAsXML
     */
    private static class DataParser extends DefaultHandler {

        /**
         * Text can arrive in several characters() calls, so it is accumulated here and cleared at
         * every start tag.
         */
        StringBuilder xmlData = new StringBuilder();
        final int numCols, numRows;
        Object data[][];
        DataQuality[][] qualityCodes;
        List<String> columnNames;
        List<Class<?>> columnTypes;
        /**
         * Position of the next cell. col advances at each </col> and row at each </d>, which then
         * resets row to 0.
         */
        int row = 0, col = 0;
        Class<?> curColType;
        DataQuality quality;
        boolean isNull;


        DataParser(List<String> columnNames, List<Class<?>> columnTypes, int rows) {

            this.columnNames = columnNames;
            this.columnTypes = columnTypes;
            numRows = rows;
            numCols = columnNames.size();
            data = new Object[numCols][numRows];
        }


        /**
         * Created on the first cell that has a q attribute. If no cell has one, getQuality returns
         * null and getQualityAt reports GOOD_DATA. Cells without q stay null in the array.
         */
        private void initQualityArray() {

            if (qualityCodes == null)
                qualityCodes = new DataQuality[numCols][numRows];
        }


        public void characters(char ch[], int start, int length) throws SAXException {

            xmlData.append(ch, start, length);
        }


        public Object[][] getData() {
            return data;
        }


        public DataQuality[][] getQuality() {
            return qualityCodes;
        }


        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (qName.equals("col")) {
                col++;
                row = 0;
            } else if (qName.equals("d")) {
                String s = xmlData.toString();
                Object elm;

                // Empty text is null for every type except String
                if (isNull || s.length() == 0 && curColType != String.class) {
                    elm = null;
                } else if (curColType == Date.class) {
                    long lng = Long.parseLong(s);
                    elm = new Date(lng);
                } else if (curColType == byte[].class) {
                    elm = Base64.decode(s);
                } else if (curColType == Color.class) {
                    try {
                        // Parsed as the ARGB int written by getRGB; true keeps the alpha channel.
                        int rgb = Integer.parseInt(s);
                        elm = new Color(rgb, true);
                    }
                    catch (NumberFormatException ignored) {
                        // In this case, we risk it and try to use normal coercion.
                        elm = TypeUtilities.coerce(s, curColType);
                    }
                } else {
                    // Parses the text that getAsXML wrote through toString.
                    elm = TypeUtilities.coerceLocaleSafe(s, curColType);
                }

                data[col][row] = elm;
                if (quality != null) {
                    initQualityArray();
                    qualityCodes[col][row] = quality;
                }

                row++;
            }
        }


        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

            xmlData.setLength(0);
            if (qName.equals("col")) {
                // Type is fixed per <col>, so columnTypes needs one entry for each column element.
                curColType = columnTypes.get(col);
            } else if (qName.equals("d")) {
                // Both attributes are reread for every <d>, so a value never carries over to the
                // next cell.
                isNull = "true".equals(attributes.getValue("isNull"));

                String q = attributes.getValue("q");
                if (q != null)
                    quality = DataQuality.getQualityFor(Integer.parseInt(q));
                else
                    quality = null;
            }
        }
    }


    /**
     * Overrides only widen access from protected to public.
     */
    @Override
    public void setColumnNames(List<String> list) {
        super.setColumnNames(list);
    }


    @Override
    public void setColumnTypes(List<Class<?>> list) {
        super.setColumnTypes(list);
    }
}
