/*
 * Rebuilds a Dataset from an XML element tree. resolveType names the element class for each child
 * name, and each col element yields a ColDef with a name and a type. addChild reads the columns
 * array first, then coerces each row's cells to those column types. getValue assembles and caches
 * the Dataset once both are present, so the columns element must be added before the rows element.
 */
package com.garvozo.ignition.gateway.tags.importexport;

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
     * Maps child element names to the element classes that parse them, keyed by the exact name,
     * while addChild compares names ignoring case.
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
     * Parallel arrays indexed by column position, filled together from the columns element and
     * null until a non-empty one is added.
     */
    String[] colNames;
    Class<?>[] colTypes;

    Object[][] rows;

    /**
     * Set on the first getValue call that finds columns and rows, and returned unchanged by later
     * calls.
     */
    Dataset built;

    public DatasetElement() {
        super();
    }

    /**
     * Handles only the columns and rows children, each valued as an array; any other name matches
     * neither check and is ignored. A null or empty columns array leaves the earlier column state
     * as it was.
     */
    public void addChild(Element child) throws Exception {
        if (ELEMID_COLUMNS.equalsIgnoreCase(child.getName())) {
            Object[] rawCols = (Object[]) child.getValue();
            if (rawCols != null && rawCols.length > 0) {
                colNames = new String[rawCols.length];
                colTypes = new Class[rawCols.length];
                for (int i = 0; i < rawCols.length; i++) {
                    ColDef def = (ColDef) rawCols[i];
                    colNames[i] = def.getName();
                    colTypes[i] = def.getDtype();
                }
            }
        }

        if (ELEMID_ROWS.equalsIgnoreCase(child.getName())) {
            // Rows are coerced column by column, so they cannot be read until the column types are
            // known.
            if (colTypes == null || colTypes.length == 0) {
                throw new ImportFormatException("Invalid dataset definition, rows defined before columns, or no columns defined.");
            }
            Object[] rawRows = (Object[]) child.getValue();
            if (rawRows != null && rawRows.length > 0) {
                rows = new Object[rawRows.length][colTypes.length];
                for (int rowId = 0; rowId < rawRows.length; rowId++) {
                    Object[] rowData = (Object[]) rawRows[rowId];
                    int rowColCnt = rowData == null ? 0 : rowData.length;
                    // Every row must match the column count exactly, and a null row counts as zero
                    // values; with two columns, a row 1 holding one value throws "Row 1 only has 1
                    // values, 2 expected."
                    if (colTypes.length != rowColCnt) {
                        throw new ImportFormatException(String.format("Invalid dataset definition. Row %d only has %d values, %d expected.",
                                rowId, rowColCnt, colTypes.length));
                    }
                    if (rowData != null) {
                        for (int c = 0; c < rowData.length; c++) {
                            rows[rowId][c] = TypeUtilities.coerceNullSafe(rowData[c], colTypes[c]);
                        }
                    }
                }
            }
        }
    }

    @Override
    public Object getValue() {
        // Returns null until columns and at least one row are read, since an empty or null rows
        // array leaves rows null.
        if (colNames == null || colTypes == null || rows == null) return null;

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

    /**
     * Returns null for any name not in typeMap.
     */
    public Class<? extends Element> resolveType(String name) {
        return typeMap.get(name);
    }

    private static Class<?> loadColumnType(String className) throws ClassNotFoundException {
        // Loads the named class without running its static initializers; an unknown name
        // propagates ClassNotFoundException out of setAttributes.
        return Class.forName(className, false, DatasetElement.class.getClassLoader());
    }

    protected class ColumnElement extends Element {

        /**
         * Columns without a datatype attribute default to String.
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
            String dtypeStr = attr.getValue(ATTR_DATATYPE);
            if (StringUtils.isBlank(dtypeStr)) return;
            try {
                // The datatype is first tried as a DataType constant name and mapped to its Java
                // type; Enum.valueOf throws IllegalArgumentException for any other name, which the
                // catch then loads as a class name.
                DataType dtEnum = Enum.valueOf(DataType.class, dtypeStr);
                if (dtEnum == null) {
                    dtype = loadColumnType(dtypeStr);
                } else {
                    dtype = dtEnum.getJavaType();
                }
            } catch (IllegalArgumentException noEnumValue) {
                dtype = loadColumnType(dtypeStr);
            }
        }

        @Override
        public Object getValue() {
            // Each call returns a new ColDef holding this column's name and type, which addChild
            // reads from the columns array.
            return new ColDef(this);
        }

        public void addChild(Element child) throws Exception {
        }

    }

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
