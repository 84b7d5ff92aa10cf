/*
 * Builds and serves the rows of the parameter table. At construction it reads the local parameter
 * set, then each member's set, and turns every property into a ParameterEntry that starts with
 * pattern type NONE and a manual-entry parameter holding the property's current value. Cell reads,
 * writes and editability go through the column enum by column index. The row list is
 * package-visible and is read directly by the panel and the pattern-type editor.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.parameters;

import com.adbs.ast.ParsingException;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.tags.browsing.ParameterModel;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.Parameter;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.ParameterEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The table model responsible for handling parameter data and events for displaying them in the table.
 *
 */
class ParameterTableModel extends AbstractTableModel {
    ParameterModel parameterModel;
    /**
     * Rows hold local parameters first, then each member's parameters in the order getMembers
     * returns them.
     */
    List<ParameterEntry> data = new ArrayList<>();

    public ParameterTableModel(ParameterModel paramModel) {
        parameterModel = paramModel;
        // A null model leaves the table empty.
        if (paramModel != null) {
            addParameterEntry(paramModel.get(null)); // Get local parameters
            for (TagPath memberPath : paramModel.getMembers()) {
                addParameterEntry(memberPath, parameterModel.get(memberPath)); // Get member parameters
            }
        }
    }
    
    /**
     * A local parameter keeps its bare name. A member parameter's name is the property name added
     * as a child of the member path, rendered with toStringPartial.
     */
    public String getParameterName(TagPath memberPath, Property<?> param) {
        if (memberPath == null)
            return param.getName();
        return memberPath.getChildPath(param.getName()).toStringPartial();
    }
    
    public DataTypeClass getParameterType(TagPath path, Property<?> param) {
        // The cast requires the stored value to be a ParameterValue.
        return ((ParameterValue) parameterModel.get(path).get(param)).getDatatype();
    }

    public Object getParameterValue(TagPath path, Property<?> param) {
        Object value = ((ParameterValue) parameterModel.get(path).get(param)).getValue();
        // A bound value is resolved through the property set instead of returning the BoundValue
        // wrapper itself.
        if (value instanceof BoundValue)
            return parameterModel.get(path).getBoundValue(param);
        else
            return value;
    }

    public void addParameterEntry(BoundPropertySet props) {
        addParameterEntry(null, props);
    }
    
    public void addParameterEntry(TagPath memberPath, BoundPropertySet props) {
        if (props != null) {
            for (Property<?> p : props.getProperties()) {
                String parameterName = getParameterName(memberPath, p);
                DataTypeClass dataTypeClass = getParameterType(memberPath, p);
                Object parameterValue = getParameterValue(memberPath, p);

                // Every row starts with no pattern and a manual-entry parameter built from the
                // current value.
                ParameterEntry newEntry = new ParameterEntry(
                    dataTypeClass,
                    ParameterEntry.PatternType.NONE,
                    p,
                    createParameter(parameterName, dataTypeClass, parameterValue));

                newEntry.setMemberId(memberPath);
                // The inherited value is recorded only when the property actually has one.
                if (parameterValue != null) {
                    newEntry.setInheritedValue(parameterValue);
                }
                data.add(newEntry);
            }
        }
    }

    private Parameter<?> createParameter(String paramName, DataTypeClass type, Object value) {
        // Integer and Float values are cast to Number and converted, and null gives an empty list.
        // For String, null becomes "" and an empty string also gives an empty list. Any other data
        // type throws, which aborts the constructor.
        return switch (type) {
            case Integer -> new Parameter.IntParameter.ManualEntryList(
                paramName,
                value == null ? Collections.emptyList() : Collections.singletonList(((Number) value).intValue())
            );
            case Float -> new Parameter.FloatParameter.ManualEntryList(
                paramName,
                value == null ? Collections.emptyList() : Collections.singletonList(((Number) value).floatValue())
            );
            case String -> {
                var stringValue = value == null ? "" : (String) value;
                yield new Parameter.StringParameter.ManualEntryList(
                    paramName,
                    stringValue,
                    stringValue.isEmpty() ? Collections.emptyList() : Collections.singletonList((String) value)
                );
            }
            default -> throw new IllegalArgumentException("Unsupported Data Type");
        };
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        return ParameterTableColumns.ENTRIES.size();
    }

    @Override
    public String getColumnName(int column) {
        return ParameterTableColumns.ENTRIES.get(column).toString();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        ParameterEntry row = data.get(rowIndex);
        return ParameterTableColumns.ENTRIES.get(columnIndex).getValueFor(row);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        ParameterEntry row = data.get(rowIndex);
        ParameterTableColumns column = ParameterTableColumns.ENTRIES.get(columnIndex);

        try {
            // A number that fails to parse becomes a ParsingException with a localized message.
            // Any other failure becomes an IllegalArgumentException. In both cases the update
            // event below is skipped.
            column.setValueOn(row, aValue);
        } catch (NumberFormatException e) {
            throw new ParsingException(
                BundleUtil.i18n("UDTInstanceWizard.Errors.InvalidNumber", e.getMessage())
            );
        } catch (Exception e) {
            throw new IllegalArgumentException(
                BundleUtil.i18n("UDTInstanceWizard.Errors.InvalidValue", e.getMessage())
            );
        }

        // This event reaches the panel's listener, which rebroadcasts it as a property change.
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        ParameterEntry row = data.get(rowIndex);
        return ParameterTableColumns.ENTRIES.get(columnIndex).isEditable(row);
    }
}
