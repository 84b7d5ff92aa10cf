/*
 * Stores dataset cells in a column-major Object[column][row] array on top of the column and
 * quality bookkeeping of AbstractDataset. It can be built from arrays, from lists or from another
 * Dataset, filled directly, or rebuilt from the gzipped Base64 XML that getAsXML produces, using a
 * SAX handler and a reader borrowed from a static pool. The row count is read from the first
 * column's length, so column arrays are expected to share one length. Cell writes convert the
 * value to the column's declared type.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BasicDataset extends AbstractDataset {
    /**
     * Static pool shared by all instances; a reader is checked out for each parse and returned in
     * a finally block.
     */
    protected static XMLReaderPool xmlReaderPool = new XMLReaderPool();

    /**
     * Indexed [column][row]. It may be null, which getRowCount treats as zero rows.
     */
    protected Object[][] data;

    public BasicDataset() {
        this((List<String>) null, (List<Class<?>>) null, (Object[][]) null);
    }

    public BasicDataset(String[] columnNames, Class<?>[] columnTypes, Object[][] data) {
        this(new ArrayList<String>(Arrays.asList(columnNames)), new ArrayList<Class<?>>(Arrays.asList(columnTypes)), data);
    }

    public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes, Object[][] data) {
        super(columnNames, columnTypes, (QualityCode[][]) null);
        this.data = data;
    }

    @Deprecated
    public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes, Object[][] data, DataQuality[][] quality) {
        super(columnNames, columnTypes, convertToQualityCodes(quality));
        this.data = data;
    }

    public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes) {
        super(columnNames, columnTypes);
    }

    public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes, Object[][] data, QualityCode[][] quality) {
        super(columnNames, columnTypes, quality);
        this.data = data;
    }

    public BasicDataset(Dataset copy) {
        this(copy.getColumnNames(), copy.getColumnTypes(), copy);
    }

    // create a new dataset from another dataset, but with different cols
    public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes, Dataset copy) {
        // When the source is an AbstractDataset, its quality array is the same object, so the two
        // datasets share it.
        super(columnNames, columnTypes, copyQualityCodeArray(copy));
        // Sized from the source's counts, so the given names and types are expected to describe
        // the same number of columns.
        data = new Object[copy.getColumnCount()][copy.getRowCount()];

        // A BasicDataset source is copied one column at a time with System.arraycopy; any other
        // Dataset is read cell by cell through getValueAt.
        if (copy instanceof BasicDataset) {
            Object[][] theirdata = ((BasicDataset) copy).data;
            if (theirdata != null) {
                for (int c = 0; c < copy.getColumnCount(); c++) {
                    System.arraycopy(theirdata[c], 0, data[c], 0, theirdata[c].length);
                }
            }
        } else {
            for (int c = 0; c < copy.getColumnCount(); c++) {
                for (int r = 0; r < copy.getRowCount(); r++) {
                    data[c][r] = copy.getValueAt(r, c);
                }
            }
        }
    }

    private static QualityCode[][] copyQualityCodeArray(Dataset copy) {
        if (copy instanceof AbstractDataset) {
            return ((AbstractDataset) copy).getBulkQualityCodes();
        } else {
            // For other Dataset types, quality is rebuilt cell by cell from getQualityAt, so even
            // a source without quality data yields a full array.
            QualityCode[][] codes = new QualityCode[copy.getColumnCount()][copy.getRowCount()];
            for (int c = 0; c < copy.getColumnCount(); c++) {
                for (int r = 0; r < copy.getRowCount(); r++) {
                    codes[c][r] = copy.getQualityAt(r, c);
                }
            }
            return codes;
        }
    }

    // ******************* //
    // *** ACCESSORS **** //
    // ******************* //

    public Object getValueAt(int row, int col) {
        return data[col][row];
    }

    public int getRowCount() {
        int cols = getColumnCount();
        // No columns, a null array or an empty outer array each give 0 rows; otherwise the first
        // column's length is the row count.
        if (cols < 1 || data == null || data.length == 0) {
            return 0;
        }
        return data[0].length;
    }

    public void setValueAt(int row, int col, Object value) throws ClassCastException {

        // An out-of-range position throws NullPointerException with the location. The row is
        // checked against that column's own array length.
        if (col < 0 || row < 0 || col >= getColumnCount() || row >= data[col].length) {
            throw new NullPointerException("Location (" + row + ", " + col + ") doesn't exist in this dataset.");
        }

        Class<?> type = getColumnTypes().get(col);

        // The value is stored after coerce converts it to the column's declared type.
        data[col][row] = TypeUtilities.coerce(value, type);
    }

    @Override
    public int binarySearch(int column, Object key) {
        // The key is coerced to the column type and compared in natural order with nulls last, so
        // the column must already be sorted that way. The result follows Arrays.binarySearch and
        // is negative when the key is absent.
        return Arrays.binarySearch(data[column], TypeUtilities.coerce(key, this.getColumnType(column)), Comparator.nullsLast((a, b) -> ((Comparable) a).compareTo(b)));
    }

    // ************************* //
    // *** MUTATOR METHODS **** //
    // ************************* //

    public void setFromXML(List<String> columnNames, List<Class<?>> columnTypes, String encodedData, int rowCount) {
        // Names and types are set before parsing, and the parser sizes its arrays from them and
        // from rowCount.
        setColumnNames(columnNames);
        setColumnTypes(columnTypes);

        // Decodes the Base64 text and gunzips it, reversing the encoding in getAsXML.
        InputStream in = new ByteArrayInputStream(Base64.decodeAndGunzip(encodedData));

        XMLReader reader = null;
        try {
            reader = xmlReaderPool.checkOut();
            DataParser parser = new DataParser(columnNames, columnTypes, rowCount);
            reader.setContentHandler(parser);
            reader.parse(new InputSource(new InputStreamReader(in, "UTF-8")));
            data = parser.getData();
            // qualityCodes stays null unless at least one d element carried a q attribute.
            qualityCodes = parser.getQuality();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the error is printed and the data becomes zero rows with the current
            // column count, discarding any partial results.
            data = new Object[getColumnCount()][0];
        } finally {
            // Runs even on failure, so the pooled reader is always returned.
            xmlReaderPool.checkIn(reader);
        }
    }

    public Object[][] getData() {
        // Returns the internal array, not a copy.
        return data;
    }

    public void setDataDirectly(Object[][] list) {
        data = list;
    }

    /**
     * @deprecated See {@link #setDataDirectly}.
     */
    @Deprecated
    public void setData(Object[][] list) {
        setDataDirectly(list);
    }

    /**
     * Subclasses are meant to encapsulate Dataset objects as delegates, yet also provide means for changing the dataset.
     *
     * @param columnNames the list of column names to assign to this dataset.
     * @param columnTypes the new list of column types for this dataset.
     * @param data        the array of data to hold
     */
    public void setAllDirectly(List<String> columnNames, List<Class<?>> columnTypes, Object[][] data) {
        // The setters copy the names and types, but the data array is kept as given.
        setColumnNames(columnNames);
        setColumnTypes(columnTypes);
        setDataDirectly(data);
    }

    public boolean columnContainsNulls(int col) {
        // Scans the rows of the column and stops at the first null.
        int len = getRowCount();
        for (int row = 0; row < len; row++) {
            if (getValueAt(row, col) == null) {
                return true;
            }
        }
        return false;
    }

    public boolean datasetContainsNulls() {
        for (int c = 0; c < getColumnCount(); c++) {
            if (columnContainsNulls(c)) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        // Reports the row and column counts, so a dataset with 3 rows and 2 columns shows 3R and
        // 2C.
        return "Dataset [" + getRowCount() + "R \u2179 " + getColumnCount() + "C]";
    }

    // ****************** //
    // *** XML PARSER *** //
    // ****************** //

    private static class DataParser extends DefaultHandler {

        /**
         * Text collected for the current element. It is cleared at each start tag, so at a d end
         * tag it holds only that element's body.
         */
        StringBuilder xmlData = new StringBuilder();
        final int numCols, numRows;
        Object[][] data;
        QualityCode[][] qualityCodes;
        List<String> columnNames;
        List<Class<?>> columnTypes;
        /**
         * Cursor into data: col advances at each closing col element, and row advances at each
         * closing d element and resets to 0 for each new column.
         */
        int row = 0, col = 0;
        Class<?> curColType;
        /**
         * Quality of the current d element, or null when the element has no q attribute.
         */
        QualityCode quality;
        boolean isNull;

        DataParser(List<String> columnNames, List<Class<?>> columnTypes, int rows) {
            this.columnNames = columnNames;
            this.columnTypes = columnTypes;
            this.numRows = rows;
            this.numCols = columnNames.size();
            // The row dimension comes from the caller's rowCount, not from the XML.
            data = new Object[numCols][numRows];
        }

        private void initQualityArray() {
            if (qualityCodes == null) {
                // Allocated lazily on the first quality value, so XML without q attributes leaves
                // it null.
                qualityCodes = new QualityCode[numCols][numRows];
            }
        }

        @Override
        public void characters(char ch[], int start, int length) {
            xmlData.append(ch, start, length);
        }

        public Object[][] getData() {
            return data;
        }

        public QualityCode[][] getQuality() {
            return qualityCodes;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

            if (qName.equals("col")) {
                col++;
                row = 0;
            } else if (qName.equals("d")) {
                Object elm;
                String s = xmlData.toString();
                // A cell marked isNull, or a cell with empty text in any non-String column,
                // becomes null; an empty cell in a String column stays the empty string.
                if (isNull || (s.length() == 0) && curColType != String.class) {
                    elm = null;
                } else {
                    if (curColType == Date.class) {
                        // Dates are read as epoch millis, so "1000" gives a Date at 1000 ms.
                        long lng = Long.parseLong(s);
                        elm = new Date(lng);
                    } else if (curColType == byte[].class) {
                        elm = Base64.decode(s);
                    } else if (curColType == Color.class) {
                        try {
                            int rgb = Integer.parseInt(s);
                            // The true flag keeps the alpha byte of the packed integer that
                            // getAsXML writes with getRGB.
                            elm = new Color(rgb, true);
                        } catch (NumberFormatException nfe) {
                            // not a plain rgb integer, so coerce the text to a Color instead
                            elm = TypeUtilities.coerce(s, curColType);
                        }
                    } else {
                        elm = TypeUtilities.coerceLocaleSafe(s, curColType);
                    }
                }

                data[col][row] = elm;
                if (quality != null) {
                    initQualityArray();
                    // Cells parsed before the first q attribute keep null entries in the quality
                    // array.
                    qualityCodes[col][row] = quality;
                }
                row++;
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            xmlData.setLength(0);
            if (qName.equals("col")) {
                // Column types are matched by position, so the nth col element uses the nth type.
                curColType = columnTypes.get(col);
            } else if (qName.equals("d")) {
                // Only the exact string "true" marks a null cell.
                isNull = "true".equals(attributes.getValue("isNull"));
                String q = attributes.getValue("q");
                if (q != null) {
                    // The numeric code written by getAsXML is turned back into a QualityCode.
                    quality = QualityCode.getQualityFor(Integer.parseInt(q));
                } else {
                    quality = null;
                }
            }
        }
    }

    @Override
    public void setColumnNames(List<String> list) {
        // Overridden only to widen access from protected to public; the copying and the setDirty
        // call are unchanged.
        super.setColumnNames(list);
    }

    @Override
    public void setColumnTypes(List<Class<?>> list) {
        super.setColumnTypes(list);
    }

}
