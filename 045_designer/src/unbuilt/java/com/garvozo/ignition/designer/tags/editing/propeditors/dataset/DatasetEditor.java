/*
 * Lets a designer property holding a dataset or a one-dimensional array be edited in a table
 * panel. initialize reads the target's current value and picks Array or Dataset mode from the
 * property's resolved type. It turns that value into a Dataset and loads it into the panel. commit
 * reads the panel back, rebuilds an array in Array mode, wraps the result when the property type
 * is a QualifiedValue, and sets it on the target. getDisplayValue builds a short summary straight
 * from the stored value. commit relies on the mode that initialize stored in the panel, so
 * initialize must run first.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.dataset;

import com.garvozo.ignition.client.util.gui.DataSetEditorDialog.DatasetEditorPanel;
import com.garvozo.ignition.common.ArrayDataset;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyConfigurationController;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.designer.JideUtilsKt;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;

import java.awt.Dialog;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

/**
 * Edits a dataset, and also arrays
 */
public class DatasetEditor<T extends PropertyConfigurationController> extends CustomPropertyEditor<T> {

    /**
     * Shared by initialize and commit; the mode it holds after editModel decides whether commit
     * writes back a dataset or an array.
     */
    protected DatasetEditorPanel editor;

    public DatasetEditor() {
        setLayout(new MigLayout("fill, ins 0"));
        editor = new DatasetEditPanel();
        add(editor, "w 750, h 350, push, grow");
    }

    @Override
    public void initialize(T controller, Property property) {
        // Stays Dataset when there is no controller, so the editor then opens on an empty
        // BasicDataset.
        DatasetEditorPanel.Mode mode = DatasetEditorPanel.Mode.Dataset;
        Dataset dataset;
        if (controller != null) {
            Object v = BasicQualifiedValue.unwrap(controller.getTarget().getOrDefault(property));
            Class<?> targetType = TagUtilities.getTagPropertyType(controller.getTarget(), property, v);
            // When the declared type is only Object, the value's runtime class decides; an array
            // value then selects Array mode, while a null value leaves Object and gives Dataset
            // mode.
            if (Object.class == targetType && v != null) {
                targetType = v.getClass();
            }

            if (targetType.isArray()) {
                Class<?> targetCompType = targetType.getComponentType();
                mode = DatasetEditorPanel.Mode.Array;
                if (v == null) {
                    dataset = new ArrayDataset(targetCompType);
                } else {
                    if (v instanceof Dataset) {
                        dataset = (Dataset) v;
                        // An array target gets one column only: a 3-column, 10-row dataset becomes
                        // 1 column named "value" with 10 rows of column 0, keeping column 0's
                        // type.
                        if (dataset.getColumnCount() > 1) {
                            // restrict this to a single column array
                            Object[][] firstColumn = new Object[1][];
                            firstColumn[0] = dataset.getColumnAsList(0).toArray();
                            dataset = new BasicDataset(
                                Arrays.asList("value"),
                                Arrays.asList(dataset.getColumnType(0)),
                                firstColumn
                            );
                        }
                    } else {
                        dataset = new ArrayDataset(v);
                    }
                    // If column 0's type fails the compatibility check, the existing values are
                    // dropped and a new ArrayDataset is built from the component type alone.
                    if (!isCompatible(dataset.getColumnType(0), targetCompType)) {
                        dataset = new ArrayDataset(targetCompType);
                    } else if (targetCompType != dataset.getColumnType(0)) {
                        // Compatible but not the same class: each of the rows is coerced into a
                        // new array of the component type, so the table shows the target's own
                        // type.
                        Object coerced = Array.newInstance(targetCompType, dataset.getRowCount());
                        for (int i = 0; i < dataset.getRowCount(); i++) {
                            Array.set(coerced, i, TypeUtilities.coerce(dataset.getValueAt(i, 0), targetCompType));
                        }
                        dataset = new ArrayDataset(coerced);
                    }
                }
            } else {
                mode = DatasetEditorPanel.Mode.Dataset;
                try {
                    dataset = TypeUtilities.toDataset(v);
                } catch (Exception e) {
                    dataset = new BasicDataset();
                }

            }
        } else {
            dataset = new BasicDataset();
        }
        // With auto-resize off, columns keep their own widths instead of being squeezed to the
        // panel width.
        editor.editModel(dataset, mode);
        editor.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }

    /**
     * Passes the target component type first and the column type second; subclasses can override
     * this to change which existing arrays are kept or discarded.
     */
    protected boolean isCompatible(Class<?> columnType, Class<?> dType) {
        return TypeUtilities.isAssignable(dType, columnType);
    }

    @Override
    public String getDisplayValue(T controller, Property property) {
        Object v = controller.getTarget().getOrDefault(property);
        String display = "<No Data>";
        if (v instanceof QualifiedValue) {
            v = ((QualifiedValue) v).getValue();
        }

        if (v != null) {
            try {
                Dataset ds = TypeUtilities.toDataset(v);
                // A 0-column, 0-row dataset shows "Empty Dataset", a dataset with more than one
                // column shows its own toString, and a single column of 5 rows shows the localized
                // type name followed by "[5]", or "Unknown[5]" if the type has no DataType.
                if (ds.getRowCount() == 0 && ds.getColumnCount() == 0) {
                    display = "Empty Dataset";
                } else if (ds.getColumnCount() > 1) {
                    display = ds.toString();
                } else {
                    DataType dt = DataType.getTypeForClass(ds.getColumnType(0));
                    display = String.format(
                        "%s[%d]",
                        dt == null ? "Unknown" : dt.toString(getLocale()),
                        ds.getRowCount()
                    );
                }
            } catch (ClassCastException cce) {
                // Only a ClassCastException from the conversion is turned into this text; other
                // exceptions leave the method.
                display = "[Incompatible Type]";
            }
        }
        return display;
    }

    @Override
    public boolean commit(T controller, Property property) throws Exception {
        // Ends any cell edit still in progress so that its value is part of the dataset read next.
        editor.stopEditing();
        Dataset dsVal = editor.getDataSet();
        Object newVal = dsVal;
        if (editor.getMode() == DatasetEditorPanel.Mode.Array) {
            List<Object> values = dsVal.getColumnAsList(0);
            //TODO: Support multi-dimensional arrays
            Object array = Array.newInstance(dsVal.getColumnType(0), values.size());
            for (int i = 0; i < values.size(); i++) {
                Array.set(array, i, values.get(i));
            }
            newVal = array;
        }
        // Wraps the value when the property itself is declared as a QualifiedValue, mirroring the
        // unwrapping done in initialize.
        if (QualifiedValue.class.isAssignableFrom(property.getType())) {
            newVal = new BasicQualifiedValue(newVal);
        }
        controller.getTarget().set(
            new PropertyValue(property, newVal)
        );
        return true;
    }

    private static class DatasetEditPanel extends DatasetEditorPanel {
        /**
         * Shows the confirmation always on top and excluded from modal blocking.
         */
        protected Boolean confirm (String title, String message) {
            JPanel content = new JPanel(new MigLayout("ins 0, fill"));
            content.add(new JLabel(message));
            JOptionPane pane = new JOptionPane(content, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);
            // createDialog returns a modal dialog, so setVisible blocks until the user closes it
            // and dispose then releases it.
            JDialog dialog = pane.createDialog(this, title);
            JideUtilsKt.suppressDialogClosingPopup(dialog, this);
            dialog.setAlwaysOnTop(true);
            dialog.setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
            dialog.setVisible(true);
            dialog.dispose();
            // closing the dialog leaves no Integer value
            Object value = pane.getValue();
            // YES_OPTION and OK_OPTION share the value 0, so OK returns true and Cancel returns
            // false.
            return value instanceof Integer && (Integer) value == JOptionPane.YES_OPTION;
        }
    }
}
