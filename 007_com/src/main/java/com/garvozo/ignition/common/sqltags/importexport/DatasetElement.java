/*
 * Parses a dataset element from XML back into a Dataset. Child elements are resolved through a
 * fixed name table: each col becomes a ColDef holding a name and a Java type, while columns, rows
 * and row become arrays of their children. addChild records column names and types when the
 * columns child arrives, and converts each row's cells to those types when rows arrives, so
 * columns must come first. getValue builds the Dataset once from that state and caches it.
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

@Deprecated
public class DatasetElement extends Element {

    public static final String ELEMID_COL = "col";
    public static final String ELEMID_COLUMNS = "columns";
    public static final String ELEMID_ROWS = "rows";
    public static final String ELEMID_ROW = "row";
    public static final String ELEMID_CELL = "cell";

    public static final String ATTR_DATATYPE = "datatype";

    /**
     * Maps child element names to the element classes that parse them; any name not listed
     * resolves to null.
     */
    private static Map<String, Class<? extends Element>> typeMap = new HashMap<String, Class<? extends Element>>();

    static {
        typeMap.put(ELEMID_COL, ColumnElement.class);
        typeMap.put(ELEMID_COLUMNS, ArrayElement.class);
        typeMap.put(ELEMID_ROWS, ArrayElement.class);
        typeMap.put(ELEMID_ROW, ArrayElement.class);
        typeMap.put(ELEMID_CELL, StringValueElement.class);
    }


    /**
     * Filled from the columns child; colNames and colTypes always have the same length.
     */
    String[] colNames;

    Class<?>[] colTypes;

    /**
     * One array per row, each sized to the column count and holding already converted values.
     */
    Object[][] rows;

    /**
     * Built on the first getValue call that finds all three arrays set, then returned unchanged
     * afterwards.
     */
    Dataset built;

    @Override
    public void addChild(Element child) throws Exception {
        if (ELEMID_COLUMNS.equalsIgnoreCase(child.getName())) {
            // Each entry is the ColDef from a col child's getValue; an empty columns element
            // leaves both fields null.
            Object[] rawCols = (Object[]) child.getValue();
            if (rawCols != null && rawCols.length > 0) {
                this.colNames = new String[rawCols.length];
                this.colTypes = new Class[rawCols.length];
                for (int i = 0; i < rawCols.length; i++) {
                    ColDef def = (ColDef) rawCols[i];
                    colNames[i] = def.getName();
                    colTypes[i] = def.getDtype();
                }
            }
        }

        if (ELEMID_ROWS.equalsIgnoreCase(child.getName())) {
            // Rows need column types to convert against, so rows before columns, or with no
            // columns, is a format error.
            if (colTypes == null || colTypes.length == 0)
                throw new ImportFormatException("Invalid dataset definition, rows defined before columns, or no columns defined.");
            Object[] rawRows = (Object[]) child.getValue();

            if (rawRows != null && rawRows.length > 0) {
                rows = new Object[rawRows.length][colTypes.length];
                for (int rowId = 0; rowId < rawRows.length; rowId++) {
                    Object[] rowData = (Object[]) rawRows[rowId];
                    int rowColCnt = (rowData == null) ? 0 : rowData.length;
                    // Every row must match the column count exactly, and a null row counts as 0;
                    // e.g. 3 columns and 2 cells in the first row throws "Row 0 only has 2 values,
                    // 3 expected".
                    if (colTypes.length != rowColCnt) {
                        throw new ImportFormatException(String.format("Invalid dataset definition. Row %d only has %d values, %d expected.", rowId, rowColCnt, colTypes.length));
                    }
                    for (int c = 0; c < rowData.length; c++) {
                        // Each cell is converted to its column's class using this element's
                        // locale.
                        rows[rowId][c] = TypeUtilities.coerceNumberNullSafe(rowData[c], colTypes[c], this.getLocale());
                    }
                }
            }
        }
    }

    @Override
    public Object getValue() {
        // If any of the three arrays is missing, including columns with no rows, the result is
        // null.
        if (colNames == null || colTypes == null || rows == null)
            return null;

        if (built == null) {
            DatasetBuilder builder = new DatasetBuilder();
            builder.colNames(colNames);
            builder.colTypes(colTypes);
            for (int i = 0; i < rows.length; i++) {
                builder.addRow(rows[i]);
            }
            built = builder.build();
        }

        return built;
    }

    @Override
    public Class<? extends Element> resolveType(String name) {
        return typeMap.get(name);
    }

    protected class ColumnElement extends Element {
        /**
         * Columns without a datatype attribute are read as strings.
         */
        Class<?> dtype = String.class;

        public ColumnElement() {
        }

        public Class<?> getDataType() {
            return dtype;
        }

        @Override
        public void setAttributes(Attributes attr) throws Exception {
            super.setAttributes(attr);

            // The attribute is first tried as a DataType enum name, then on
            // IllegalArgumentException as a class name; an unknown class makes Class.forName throw
            // out of setAttributes.
            String dtypeStr = attr.getValue(ATTR_DATATYPE);
            if (!StringUtils.isBlank(dtypeStr)) {
                try {
                    DataType dtEnum = DataType.valueOf(dtypeStr);
                    if (dtEnum == null) {
                        dtype = Class.forName(dtypeStr);
                    } else {
                        dtype = dtEnum.getJavaType();
                    }
                } catch (IllegalArgumentException noEnumValue) {
                    dtype = Class.forName(dtypeStr);
                }
            }
        }

        /**
         * Column elements take no children, so any child is ignored.
         */
        @Override
        public void addChild(Element child) throws Exception {
        }

        @Override
        public Object getValue() {
            // Captures this column's name and type for the parent's columns array.
            return new ColDef(this);
        }
    }

    /**
     * Plain holder that DatasetElement.addChild reads when assembling column names and types.
     */
    protected class ColDef {
        String name;
        Class<?> dtype;

        public ColDef(ColumnElement elem) {
            this.name = elem.getName();
            this.dtype = elem.getDataType();
        }

        public String getName() {
            return name;
        }

        public Class<?> getDtype() {
            return dtype;
        }
    }
}
