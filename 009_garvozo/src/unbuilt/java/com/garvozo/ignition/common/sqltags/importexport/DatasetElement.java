/*
 * Rebuilds a Dataset from the XML that TagXMLExporter.writeDataset produces. Child names are
 * resolved through typeMap: each col becomes a ColumnElement that yields a ColDef, columns, rows
 * and row become arrays, and cell becomes a string. addChild records column names and types when
 * columns arrives, then coerces each row's cells to those types when rows arrives, so columns must
 * come first. getValue assembles the Dataset on first request and returns the cached one after
 * that.
 */
package com.garvozo.ignition.common.sqltags.importexport;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.xmlserialization.simple.Element;
import com.garvozo.ignition.common.xmlserialization.simple.ImportFormatException;
import com.garvozo.ignition.common.xmlserialization.simple.basicelements.ArrayElement;
import com.garvozo.ignition.common.xmlserialization.simple.basicelements.StringValueElement;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;

public class DatasetElement extends Element {

    public static final String ELEMID_COL = "col";
    public static final String ELEMID_COLUMNS = "columns";
    public static final String ELEMID_ROWS = "rows";
    public static final String ELEMID_ROW = "row";
    public static final String ELEMID_CELL = "cell";

    public static final String ATTR_DATATYPE = "datatype";


    /**
     * A static map shared by all instances; a name not in it resolves to null.
     */
    private static Map<String, Class<? extends Element>> typeMap = new HashMap<String, Class<? extends Element>>();

    static {
        typeMap.put(ELEMID_COL, ColumnElement.class);
        typeMap.put(ELEMID_COLUMNS, ArrayElement.class);
        typeMap.put(ELEMID_ROWS, ArrayElement.class);
        typeMap.put(ELEMID_ROW, ArrayElement.class);
        typeMap.put(ELEMID_CELL, StringValueElement.class);
    }


    String[] colNames;
    Class<?>[] colTypes;
    Object[][] rows;
    Dataset built;

    public DatasetElement() {
    }

    @Override
    public void addChild(Element child) throws Exception {
        if (ELEMID_COLUMNS.equalsIgnoreCase(child.getName())) {
            Object[] rawCols = (Object[]) child.getValue();
            // A null or empty columns array leaves colNames and colTypes unset, so a later rows
            // element throws ImportFormatException.
            if (rawCols != null && rawCols.length > 0) {
                colNames = new String[rawCols.length];
                colTypes = new Class<?>[rawCols.length];
                for (int i = 0; i < rawCols.length; i++) {
                    ColDef def = (ColDef) rawCols[i];
                    colNames[i] = def.getName();
                    colTypes[i] = def.getDtype();
                }
            }
        }

        if(ELEMID_ROWS.equalsIgnoreCase(child.getName())) {
            if(colTypes == null || colTypes.length == 0) {
                throw new ImportFormatException("Invalid dataset definition, rows defined before columns, or no columns defined.");
            }

            Object[] rawRows = (Object[]) child.getValue();
            if(rawRows != null && rawRows.length > 0) {
                rows = new Object[rawRows.length][colTypes.length];
                for(int rowId = 0; rowId < rawRows.length; rowId++) {
                    Object[] rowData = (Object[]) rawRows[rowId];
                    // A null row counts as zero values. With three columns, a first row of two
                    // cells throws "Row 0 only has 2 values, 3 expected."
                    int rowColCnt = rowData == null ? 0 : rowData.length;
                    if(colTypes.length != rowColCnt) {
                        throw new ImportFormatException(String.format("Invalid dataset definition. Row %d only has %d " +
                                "values, %d expected.", rowId, rowColCnt, colTypes.length));
                    }

                    //coerce all values to correct datatype
                    for(int c = 0; c < rowData.length; c++) {
                        // Cell text is converted to the column's Java type, such as a number for a
                        // numeric column.
                        rows[rowId][c] = TypeUtilities.coerceNullSafe(rowData[c], colTypes[c]);
                    }
                }
            }
        }
    }

    @Override
    public Object getValue() {
        Object ret = null;
        // Returns null until columns and at least one row have been read; columns with an empty
        // rows block leave rows null, so the result is null.
        if(colNames != null && colTypes != null && rows != null) {
            // The Dataset is built on the first call, and later calls return that same instance.
            if(built == null) {
                DatasetBuilder builder = new DatasetBuilder();
                builder.colNames(colNames);
                builder.colTypes(colTypes);

                for(int i = 0; i < rows.length; i++) {
                    builder.addRow(rows[i]);
                }

                built = builder.build();
            }

            ret = built;
        }

        return ret;
    }

    @Override
    public Class<? extends Element> resolveType(String name) {
        return typeMap.get(name);
    }


    /**
     * Carries one column's name and the Java type of its DataType from ColumnElement to the
     * columns array.
     */
    protected class ColDef {
        String name;
        Class<?> dtype;

        public ColDef(ColumnElement elem) {
            this.name = elem.getName();
            this.dtype = elem.getDataType().getJavaType();
        }

        public String getName() {
            return name;
        }

        public Class<?> getDtype() {
            return dtype;
        }
    }

    protected class ColumnElement extends Element {

        /**
         * Stays String when the datatype attribute is missing or blank.
         */
        DataType dtype = DataType.String;

        public ColumnElement() {

        }

        public DataType getDataType() {
            return dtype;
        }

        @Override
        public void setAttributes(Attributes attr) throws Exception {
            super.setAttributes(attr);

            String dtypeStr = attr.getValue(ATTR_DATATYPE);
            if(!StringUtils.isBlank(dtypeStr)) {
                // The attribute must match a DataType name exactly, as writeDataset writes it
                // through name().
                dtype = DataType.valueOf(dtypeStr);
            }
        }

        @Override
        public void addChild(Element child) throws Exception {
        }

        @Override
        public Object getValue() {
            return new ColDef(this);
        }
    }

}
