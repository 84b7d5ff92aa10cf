/*
 * Edits a dataset-valued or array-valued tag property in a table panel. initialize reads the
 * property from the controller's target and chooses a mode. It picks Array mode when the property
 * type is an array, or, for an Object type, when the value's own class is one; otherwise it picks
 * Dataset mode. It then loads a matching dataset into the panel. commit reads the panel back,
 * rebuilds a typed Java array in Array mode and writes the result to the target. getDisplayValue
 * summarizes the stored value straight from the target, so the panel only holds state between
 * initialize and commit.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.dataset;

import com.garvozo.ignition.client.util.gui.DataSetEditorDialog;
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
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;

import java.awt.Dialog;
import java.lang.reflect.Array;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

import static com.garvozo.ignition.common.TypeUtilities.isAssignable;
import static com.garvozo.ignition.common.TypeUtilities.toDataset;
import static com.garvozo.ignition.common.model.values.BasicQualifiedValue.unwrap;
import static com.garvozo.ignition.common.tags.TagUtilities.getTagPropertyType;
import static com.garvozo.ignition.designer.JideUtilsKt.suppressDialogClosingPopup;
import static java.lang.String.format;
import static java.util.Arrays.asList;

public class DatasetEditor<T extends PropertyConfigurationController> extends CustomPropertyEditor<T> {

    /**
     * Holds the dataset being edited and its mode between initialize and commit; commit reads the
     * mode back from it.
     */
    protected DataSetEditorDialog.DatasetEditorPanel editor;

    public DatasetEditor() {
        setLayout(new MigLayout("fill, ins 0"));

        editor = new DatasetEditPanel();

        add(editor, "w 750, h 350, push, grow");
    }

    @Override
    public void initialize(T controller, Property property) {
        Dataset val;
        DatasetEditorPanel.Mode mode;
        if (controller != null) {
            // The stored value is unwrapped first, so a qualified value yields its inner value;
            // the type lookup then uses both the property and that value.
            Object v = unwrap(controller.getTarget().getOrDefault(property));
            Class<?> t = getTagPropertyType(controller.getTarget(), property, v);
            // A property declared as Object gives no shape, so the runtime class of a non-null
            // value decides; e.g. an Object property holding an int[] goes into Array mode with
            // int as component type.
            if (Object.class == t && v != null) {
                t = v.getClass();
            }

            if (t.isArray()) {
                Class<?> compT = t.getComponentType();
                mode = DatasetEditorPanel.Mode.Array;

                if (v == null) {
                    // With no value, an empty ArrayDataset of the component type is offered so
                    // rows can be added.
                    val = new ArrayDataset(compT);
                } else {
                    if (v instanceof Dataset) {
                        val = (Dataset) v;

                        //Auto shrink down to single column if applicable
                        if (val.getColumnCount() > 1) {
                            // Only the first column is kept, renamed "value", with its original
                            // type; e.g. a 3-column, 5-row dataset becomes one column of 5 values
                            // and the other columns are dropped.
                            val = new BasicDataset(
                                asList("value"),
                                asList(val.getColumnType(0)),
                                new Object[][] {val.getColumnAsList(0).toArray()}
                            );
                        }
                    } else {
                        val = new ArrayDataset(v);
                    }

                    // isCompatible checks that the first column's type can be assigned to the
                    // component type; if not, the value is replaced by an empty array dataset and
                    // its old contents are not shown.
                    if (!isCompatible(val.getColumnType(0), compT)) {
                        //return empty dataset, this combination is not editable
                        val = new ArrayDataset(compT);
                    } else if (compT != val.getColumnType(0)) {
                        //call coerce on everything
                        Object coerced = Array.newInstance(compT, val.getRowCount());
                        for (int i = 0; i < val.getRowCount(); i++) {
                            Array.set(coerced, i, TypeUtilities.coerce(val.getValueAt(i, 0), compT));
                        }

                        val = new ArrayDataset(coerced);
                    }
                }
            } else {
                mode = DatasetEditorPanel.Mode.Dataset;

                // Any conversion failure, not just a bad type, falls back to an empty BasicDataset
                // so the editor still opens.
                try {
                    val = toDataset(v);
                } catch (Exception e) {
                    val = new BasicDataset();
                }
            }
        } else {
            // Without a controller there is nothing to read, so an empty dataset in Dataset mode
            // is shown.
            mode = DatasetEditorPanel.Mode.Dataset;
            val = new BasicDataset();
        }

        editor.editModel(val, mode);
        // Columns keep their own widths instead of being squeezed to fit the panel width.
        editor.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }

    /**
     * Overridable rule for Array mode: true when a column of columnType may be held in an array of
     * dType, as decided by TypeUtilities.isAssignable with the array type first.
     */
    protected boolean isCompatible(Class<?> columnType, Class<?> dType) {
        return isAssignable(dType, columnType);
    }

    @Override
    public String getDisplayValue(T controller, Property property) {
        Object v = controller.getTarget().getOrDefault(property);
        // Kept when the stored value, after unwrapping, is null.
        String display = "<No Data>";

        if (v instanceof QualifiedValue) {
            v = ((QualifiedValue) v).getValue();
        }

        if (v != null) {
            try {
                Dataset ds = toDataset(v);
                if (ds.getRowCount() == 0 && ds.getColumnCount() == 0) {
                    display = "Empty Dataset";
                } else {
                    // Several columns use the dataset's own toString. A single column shows its
                    // DataType's localized name, or the class's simple name when no DataType maps,
                    // then the row count; e.g. 4 rows end in "[4]".
                    if (ds.getColumnCount() > 1) {
                        display = ds.toString();
                    } else {
                        Class<?> colType = ds.getColumnType(0);
                        DataType dt = DataType.getTypeForClass(colType);
                        String typeName = dt != null ? dt.toString(getLocale()) : colType.getSimpleName();

                        // TODO internationalize
                        display = format("%s[%d]", typeName, ds.getRowCount());
                    }
                }
            } catch (ClassCastException cce) {
                // Only ClassCastException is caught here; the value is then shown as incompatible
                // rather than failing the display.
                display = "[Incompatible Type]";
            }
        }

        return display;
    }

    @Override
    public boolean commit(T controller, Property property) throws Exception {
        // Ends any in-progress cell edit first so its typed value is part of the dataset read
        // next.
        editor.stopEditing();
        Dataset dsVal = editor.getDataSet();

        Object newVal = dsVal;
        // In Array mode the first column is copied into a new array whose component type is that
        // column's type, so the property receives a typed array rather than a dataset.
        if (editor.getMode() == DatasetEditorPanel.Mode.Array) {
            @SuppressWarnings("unchecked")
            List<Object> o = dsVal.getColumnAsList(0);
            Object arry = Array.newInstance(dsVal.getColumnType(0), o.size());
            for (int i = 0; i < o.size(); i++) {
                Array.set(arry, i, o.get(i));
            }

            newVal = arry;
        }

        // The value is wrapped only when the property's declared type is a QualifiedValue;
        // otherwise it is stored bare.
        if (QualifiedValue.class.isAssignableFrom(property.getType())) {
            newVal = new BasicQualifiedValue(newVal);
        }

        controller.getTarget().set(new PropertyValue(property, newVal));

        return true;
    }

    private static class DatasetEditPanel extends DatasetEditorPanel {
        /**
         * Asks for confirmation with an OK/Cancel pane over this panel; the dialog stays on top
         * and is excluded from toolkit-wide modality. setVisible blocks until the modal dialog
         * closes, then it is disposed and the choice read.
         */
        protected Boolean confirm(String title, String message) {
            JPanel content = new JPanel(new MigLayout("ins 0, fill"));
            content.add(new JLabel(message));

            JOptionPane pane = new JOptionPane(
                content,
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION,
                null,
                null,
                null
            );

            JDialog dialog = pane.createDialog(this, title);

            suppressDialogClosingPopup(dialog, this);
            dialog.setAlwaysOnTop(true);
            dialog.setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);

            dialog.setVisible(true);
            dialog.dispose();

            // the value is null when the dialog was closed without a choice
            return pane.getValue() instanceof Integer && (Integer) pane.getValue() == JOptionPane.OK_OPTION;
        }
    }
}
