/*
 * Provides the shared column-name, column-type and quality bookkeeping for datasets whose cells
 * come from a subclass's getValueAt and getRowCount. Constructors and setters copy the given lists
 * and build a lowercase twin of the names so that name lookups ignore case, and setDirty is called
 * after each change as a hook. Quality codes are held column-major as [column][row] and read as
 * Good when absent. Custom deserialization accepts either QualityCode or legacy DataQuality
 * arrays, and getAsXML walks every cell to produce gzipped, Base64-encoded XML text.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public abstract class AbstractDataset implements Dataset {

    /**
     * Copy of the names as given; positions match columnTypes and the lowercase list.
     */
    protected List<String> columnNames;
    /**
     * The same names lowercased in the same order, so indexOf on this list yields the column index
     * for a case-insensitive match.
     */
    protected List<String> _columnNamesLowercase;
    protected List<Class<?>> columnTypes;
    /**
     * Indexed [column][row]; null means the dataset carries no quality data and every cell reads
     * as Good.
     */
    protected QualityCode[][] qualityCodes;

    public AbstractDataset(List<String> columnNames, List<Class<?>> columnTypes) {
        this(columnNames, columnTypes, null);
    }

    public AbstractDataset(List<String> columnNames, List<Class<?>> columnTypes, QualityCode[][] qualityCodes) {
        setColumnNames(columnNames);
        setColumnTypes(columnTypes);
        this.qualityCodes = qualityCodes;
    }

    // Quality data may be stored as QualityCode or legacy DataQuality arrays
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // Fields are read in this fixed order: lowercase names, names, types, then the quality
        // object, so the stream must have been written in the same order. A quality object of
        // neither array type leaves qualityCodes null.
        _columnNamesLowercase = (List<String>) ois.readObject();
        columnNames = (List<String>) ois.readObject();
        columnTypes = (List<Class<?>>) ois.readObject();
        Object o = ois.readObject();
        if (o instanceof QualityCode[][]) {
            this.qualityCodes = (QualityCode[][]) o;
        } else if (o instanceof DataQuality[][]) {
            DataQuality[][] dataQualities = (DataQuality[][]) o;
            this.qualityCodes = convertToQualityCodes(dataQualities);
        } else {
            this.qualityCodes = null;
        }
    }

    public int getColumnIndex(String colName) {
        // Both sides are lowercased, so "Temp" finds a column stored as "TEMP"; a missing name
        // throws instead of returning -1.
        int col = _columnNamesLowercase.indexOf(colName.toLowerCase());
        if (col == -1) {
            throw new ArrayIndexOutOfBoundsException("Column '" + colName + "' doesn't exist in this dataset.");
        }
        return col;
    }

    public int getColumnCount() {
        // A null list counts as zero columns.
        return columnNames == null ? 0 : columnNames.size();
    }

    public List<String> getColumnNames() {
        // Read-only view over the internal list, so callers cannot change it through this view.
        return Collections.unmodifiableList(columnNames);
    }

    public String getColumnName(int col) {
        return columnNames.get(col);
    }

    public List<Class<?>> getColumnTypes() {
        return Collections.unmodifiableList(columnTypes);
    }

    public Class<?> getColumnType(int col) {
        return columnTypes.get(col);
    }

    protected void setColumnNames(List<String> list) {
        if (list != null) {
            columnNames = new ArrayList<String>(list);

            // lowercase copy used for case-insensitive column lookups
            _columnNamesLowercase = new ArrayList<String>(list.size());
            for (String name : list) {
                _columnNamesLowercase.add(name.toLowerCase());
            }

        } else {
            // Null input gives one shared empty list for both fields, so the column count becomes
            // 0.
            columnNames = _columnNamesLowercase = new ArrayList<String>(0);
        }
        setDirty();
    }

    protected void setColumnTypes(List<Class<?>> list) {
        if (list != null) {
            columnTypes = new ArrayList<Class<?>>(list);
        } else {
            columnTypes = new ArrayList<Class<?>>(0);
        }
        setDirty();
    }

    /**
     * No-op hook that subclasses may override; it runs after every column name or type change.
     */
    protected void setDirty() {
    }

    public double getPrimitiveValueAt(int row, int col) {
        // Numbers become their double value and Dates their epoch milliseconds, so a Date at 1000
        // ms returns 1000.0. A null cell gives NaN, and any other column type throws.
        Class<?> type = getColumnType(col);
        if (TypeUtilities.isProperNumber(type)) {
            Number val = (Number) getValueAt(row, col);
            return val == null ? Double.NaN : val.doubleValue();
        } else if (Date.class.isAssignableFrom(type)) {
            Date date = (Date) getValueAt(row, col);
            return date == null ? Double.NaN : date.getTime();
        } else {
            throw new IllegalArgumentException("Column '" + getColumnName(col) + "' is not a primitive value");
        }
    }

    public Object getValueAt(int row, String colName) {
        int col = getColumnIndex(colName);
        return getValueAt(row, col);
    }

    public QualityCode getQualityAt(int row, int col) {
        if (qualityCodes != null) {
            // The array is column-major, so the column index comes first.
            return qualityCodes[col][row];
        } else {
            return QualityCode.Good;
        }
    }

    public boolean hasQualityData() {
        return qualityCodes != null;
    }

    public QualityCode[][] getBulkQualityCodes() {
        // Returns the internal array itself, not a copy, so changes made through it affect this
        // dataset.
        return qualityCodes;
    }

    @Deprecated
    public String getAsXML() {
        // Emits <ds><col><d>...</d></col></ds> one column at a time, gzips the output through the
        // writer and Base64-encodes the resulting bytes.
        try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
             GZIPOutputStream zipOut = new GZIPOutputStream(byteOut)) {
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(zipOut, StandardCharsets.UTF_8));
            XMLUtil.printXMLHead(writer);
            writer.write("<ds>");
            for (int c = 0; c < getColumnCount(); c++) {
                writer.write("<col>");
                Class<?> colType = getColumnType(c);
                for (int r = 0; r < getRowCount(); r++) {
                    Object o = getValueAt(r, c);
                    writer.write("<d");
                    // A d element gets a q attribute with the numeric quality code only when this
                    // dataset carries quality data.
                    if (qualityCodes != null) {
                        writer.write(" q=\"");
                        writer.write(Integer.toString(getQualityAt(r, c).getCode()));
                        writer.write("\"");
                    }
                    if (o == null) {
                        // A null cell becomes a self-closing d element with isNull instead of an
                        // element with a body.
                        writer.write(" isNull=\"true\"/>");
                    } else {
                        writer.write(">");
                        // Dates are written as epoch millis, strings are XML-escaped, byte arrays
                        // are Base64, colors are a packed RGB integer and other types use
                        // toString, matching the decoding in BasicDataset's parser.
                        if (Date.class.isAssignableFrom(colType)) {
                            writer.write(Long.toString(((Date) o).getTime()));
                        } else if (colType == String.class) {
                            writer.write(XMLUtil.quoteCharacters((String) o));
                        } else if (colType == byte[].class) {
                            writer.write(Base64.encodeBytes((byte[]) o));
                        } else if (colType == Color.class) {
                            writer.write(Integer.toString(((Color) o).getRGB()));
                        } else {
                            writer.write(o.toString());
                        }
                        writer.write("</d>");
                    }
                }
                writer.write("</col>");
            }
            writer.write("</ds>");
            // Closing here flushes the writer and finishes the gzip stream before the bytes are
            // read, so the archive is complete.
            writer.close();

            return Base64.encodeBytes(byteOut.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected static QualityCode[][] convertToQualityCodes(DataQuality[][] dataQualities) {
        if (dataQualities == null) {
            return null;
        }
        int columns = dataQualities.length;
        // The row count is taken from the first column, so every column must have at least that
        // many entries; an empty outer array gives a 0 by 0 result.
        int rows = (dataQualities.length > 0) ? dataQualities[0].length : 0;
        QualityCode[][] qualityCodes = new QualityCode[columns][rows];
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                DataQuality dataQuality = dataQualities[column][row];
                qualityCodes[column][row] = dataQuality.getQualityCode();
            }
        }
        return qualityCodes;
    }
}
