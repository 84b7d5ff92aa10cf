/*
 * Edits a tag's value with one input component picked by its data type: formatted integer or float
 * fields, a date combo, a true/false combo, a text field with a popup editor, or a dataset label
 * with an edit button for array types. init loads the value and type, and setValue shows the
 * matching component. The editor listens to the data-type dropdown, so a new type converts the
 * current value and swaps components. Each component's listener fires a change only while its type
 * is current, and isValueModified compares against the baseline from init or commit.
 */
package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.client.util.gui.DataSetEditorDialog;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.ArrayDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.ExpressionType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.util.ScientificNumberFormat;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.tools.TextAreaEditorDialog;
import com.garvozo.ignition.designer.sqltags.editor.TagEditController;
import com.garvozo.ignition.designer.sqltags.editor.borders.EditorBorder;
import com.jidesoft.combobox.DateComboBox;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class TagValueEditor extends AbstractTagPropEditor implements ChangeListener {

    /**
     * Holds only the active input, which is always the component referenced by currentComp.
     */
    JPanel compHolder;
    JComponent currentComp;

    JFormattedTextField intField;
    JFormattedTextField floatField;
    DateComboBox dateField;
    JComboBox booleanField;
    JTextField stringField;
    JButton stringEditorBtn;
    TextAreaEditorDialog stringEditorDlg;
    DataSetEditorLabel datasetField;
    JButton datasetEditorBtn;

    /**
     * Baseline for isValueModified, replaced by init and commit; the 0 here only lasts until init
     * runs.
     */
    Object initialValue = 0;
    /**
     * Set when the dropdown changes the type; cleared by init and commit. While set,
     * isValueModified coerces the baseline to the dropdown's type before comparing.
     */
    boolean dTypeChanged = false;

    /**
     * Decides which component getValue reads, which range check applies and which listeners may
     * fire; starts as Int4 to match the intField shown first.
     */
    DataType currentType = DataType.Int4;

    FixedDropdownEditor dataTypeEditor;

    /**
     * Registers with the data-type dropdown so that picking a new type runs stateChanged.
     */
    public TagValueEditor(String titleKey, FixedDropdownEditor dataTypeEditor) {
        setBorder(new EditorBorder(titleKey, this));
        this.dataTypeEditor = dataTypeEditor;
        dataTypeEditor.addChangeListener(this);
        initComponents();
    }

    /**
     * Builds the dialog on first use, owned by the nearest Frame ancestor. Its callback writes the
     * edited text into stringField, whose document listener then fires a change if the type is
     * String.
     */
    private TextAreaEditorDialog getTextAreaEditorDialog() {
        if (stringEditorDlg == null) {
            stringEditorDlg = new TextAreaEditorDialog(
                (Frame)SwingUtilities.getAncestorOfClass(Frame.class, this),
                new TextAreaEditorDialog.TextEditCallback() {
                    @Override
                    public void setText(String text) {
                        stringField.setText(text);
                    }
                });
        }
        return stringEditorDlg;
    }

    /**
     * Builds every component once and keeps them all; switchOut later swaps which one sits in
     * compHolder.
     */
    protected JComponent initMainComponent() {
        compHolder = new JPanel(new BorderLayout());

        NumberFormatter intFormat = new NumberFormatter(FormatUtil.getIntegerInstance(Locale.getDefault()));
        // Committing on each valid edit updates the field's "value" property while typing, so
        // numberListener fires per keystroke and not only on Enter.
        intFormat.setCommitsOnValidEdit(true);
        intField = new JFormattedTextField(new DefaultFormatterFactory(intFormat));
        intField.setFocusLostBehavior(JFormattedTextField.COMMIT);
        intField.setHorizontalAlignment(JTextField.RIGHT);

        NumberFormatter floatFormat = new NumberFormatter(new ScientificNumberFormat());
        floatFormat.setCommitsOnValidEdit(true);
        floatField = new JFormattedTextField(new DefaultFormatterFactory(floatFormat));
        floatField.setFocusLostBehavior(JFormattedTextField.COMMIT);
        floatField.setHorizontalAlignment(JTextField.RIGHT);

        dateField = new DateComboBox();
        dateField.setFormat(new SimpleDateFormat("yyyy-MM-dd h:mm:ss aa"));
        dateField.setShowNoneButton(false);
        dateField.setTimeDisplayed(true);

        // The items are Boolean objects, so getSelectedItem returns a Boolean usable as the tag
        // value.
        booleanField = new JComboBox(new Object[]{true, false});
        booleanField.setEditable(false);

        stringField = new JTextField(20);

        datasetField = new DataSetEditorLabel();
        datasetEditorBtn = datasetField.createInspectionButton();


        AbstractAction stringEdit = new AbstractAction("Edit",
            IconUtil.getIcon("text", IconUtil.S_16)) {
            public void actionPerformed(ActionEvent e) {
                getTextAreaEditorDialog().show(stringField.getText());
            }
        };
        stringEdit.putValue(AbstractAction.SHORT_DESCRIPTION, "Edit...");

        stringEditorBtn = CommonUI.createAccessoryButton(stringEdit);

        // Shared by both numeric fields; the numeric-type check stops edits to a hidden numeric
        // field from reporting a change.
        PropertyChangeListener numberListener = evt -> {
            if (currentType.isNumeric() && evt.getPropertyName().equals("value")) {
                fireStateChanged();
            }
        };
        intField.addPropertyChangeListener(numberListener);
        floatField.addPropertyChangeListener(numberListener);

        stringField.getDocument().addDocumentListener(new DocumentListener() {
            private void fireChange() {
                if (currentType == DataType.String) {
                    fireStateChanged();
                }
            }

            public void changedUpdate(DocumentEvent e) {
                fireChange();
            }

            public void insertUpdate(DocumentEvent e) {
                fireChange();
            }

            public void removeUpdate(DocumentEvent e) {
                fireChange();
            }
        });

        dateField.addPropertyChangeListener("date", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (currentType == DataType.DateTime) {
                    fireStateChanged();
                }
            }
        });

        booleanField.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (currentType == DataType.Boolean) {
                    fireStateChanged();
                }
            }
        });

        datasetField.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (currentType.isArray()) {
                    fireStateChanged();
                }
            }
        });

        // Starts on intField to agree with the Int4 default in currentType.
        compHolder.add(intField);
        currentComp = intField;

        return compHolder;
    }

    /**
     * Must follow super.init because it reads the tag through the controller and sets the enabled
     * and visible state last.
     */
    public void init(TagEditController tag) {
        super.init(tag);

        // A missing FormatString keeps the scientific float formatter; an invalid pattern's
        // IllegalArgumentException is swallowed with the same result.
        String format = (String) tag.getOrDefault(TagProp.FormatString);
        try {
            if (format != null) {
                NumberFormat numberFormat = FormatUtil.getDecimalFormat(format);
                floatField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(numberFormat)));
            }
        }
        catch (IllegalArgumentException ignore) {}

        Object objTV = tag.get(TagProp.Value);
        // A raw value is wrapped in a BasicQualifiedValue; null stays null, so initialValue
        // becomes null.
        QualifiedValue tv = objTV == null || objTV instanceof QualifiedValue ? (QualifiedValue) objTV : new BasicQualifiedValue(objTV);

        initialValue = tv == null ? null : tv.getValue();
        dTypeChanged = false;

        setValue(TypeUtilities.coerceGeneric(tag.getNonNull(TagProp.DataType, DataType.Int4), DataType.class), initialValue);

        // Value editing is allowed only when the tag's editing flags include flag 16.
        boolean allowed = tag.getEditingFlags().hasFlag(16);

        // DB tags with any expression type other than None get no value editor.
        if (tag.getType() == TagType.DB && TypeUtilities.coerceGeneric(tag.getNonNull(TagProp.ExpressionType, 0), ExpressionType.class) != ExpressionType.None) {
            allowed = false;
        }

        // Hidden and disabled go together, so commit and checkCurrentEdit do nothing for such
        // tags.
        setDisabled(!allowed);
        setVisible(allowed);

        fireStateChanged();
        multiBox.setSelected(false);
    }

    /**
     * Writes only when shown and enabled, then makes the written value the new baseline so
     * isValueModified reports false.
     */
    public void commit() {
        if (isVisible() && isEnabled()) {
            Object value = getValue();
            getTagController().set(TagProp.Value, new BasicQualifiedValue(value));
            initialValue = value;
            dTypeChanged = false;
            fireStateChanged();
        }
    }

    @Override
    protected boolean isValueOverridden() {
        return getTagController().isExtended(TagProp.Value);
    }

    /**
     * Removes the tag's own Value only when the controller reports it as extended.
     */
    protected void revertOverride() {
        if (isValueOverridden()) {
            getTagController().remove(TagProp.Value);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        currentComp.setEnabled(enabled);
    }

    /**
     * Sets currentType before loading the component, so the new component's listener sees its type
     * as active and fires while the value is set.
     */
    protected void setValue(DataType type, Object value) {
        currentType = type;

        try {
            value = TypeUtilities.coerce(value, type.getJavaType());
        }
        catch (ClassCastException cce) {
            ErrorUtil.showWarning("The current value of the tag is not of the correct data type. The default value for the tag's data type will be used.");
            value = TypeUtilities.coerce(null, type.getJavaType());
        }

        switch (type) {
            case String:
                switchOut(stringField);
                stringField.setText((String) value);
                break;

            case Float4:
            case Float8:
                switchOut(floatField);
                floatField.setValue(value);
                break;

            case Int1:
            case Int2:
            case Int4:
            case Int8:
                switchOut(intField);
                intField.setValue(value);
                break;

            case Boolean:
                switchOut(booleanField);
                booleanField.setSelectedItem(value);
                break;

            case DateTime:
                switchOut(dateField);
                dateField.setDate((Date) value);
                break;
        }

        // Array types are handled after the switch and always show the dataset label.
        if (type.isArray()) {
            switchOut(datasetField);
            datasetField.setValue(toDataset(value));
        }
    }

    /**
     * A Dataset is used as is; any other value is wrapped in an ArrayDataset.
     */
    protected Dataset toDataset(Object value) {
        if (value instanceof Dataset) {
            return (Dataset)value;
        } else {
            return new ArrayDataset(value);
        }
    }

    /**
     * Array types are checked first because they fall through the switch below. Numbers are
     * coerced to the type's Java class; a type matching neither branch throws.
     */
    public Object getValue() {
        if (currentType.isArray()) {
            return datasetField.getValue();
        }

        switch (currentType) {
            case String:
                return stringField.getText();

            case Float4:
            case Float8:
                return TypeUtilities.coerce(floatField.getValue(), currentType.getJavaType());

            case Int1:
            case Int2:
            case Int4:
            case Int8:
                return TypeUtilities.coerce(intField.getValue(), currentType.getJavaType());

            case Boolean:
                return booleanField.getSelectedItem();

            case DateTime:
                return dateField.getDate();
        }

        throw new RuntimeException("Unknown type: " + currentType);
    }

    /**
     * Hidden editors skip validation. Both numeric fields are read whatever the type, but only the
     * current type's range is tested.
     */
    protected void checkCurrentEdit() throws InvalidEditException {
        if (!isVisible()) {
            return;
        }

        long longVal = (Long) TypeUtilities.coerce(intField.getValue(), Long.class);
        double doubleVal = (Double) TypeUtilities.coerce(floatField.getValue(), Double.class);

        switch (currentType) {
            case Int1:
                // Int1 allows -128 to 127, so 200 is rejected.
                if (longVal > 127 || longVal < -128) {
                    throw new InvalidEditException("Number out of range for type " + currentType);
                }
                break;

            case Int2:
                if (longVal > 32767 || longVal < -32768) {
                    throw new InvalidEditException("Number out of range for type " + currentType);
                }
                break;

            case Int4:
                if (longVal > 2147483647 || longVal < -2147483648) {
                    throw new InvalidEditException("Number out of range for type " + currentType);
                }
                break;

            // The Float4 bound is the largest float value as a double. Int8, Float8 and
            // non-numeric types pass with no range check.
            case Float4:
                if (doubleVal > 3.4028234663852886E+38 || doubleVal < -3.4028234663852886E+38) {
                    throw new InvalidEditException("Number out of range for type " + currentType);
                }
                break;
        }
    }

    /**
     * Does nothing when comp is already shown; otherwise removes the old component, replaces the
     * accessory button and re-lays out.
     */
    private void switchOut(JComponent comp) {
        if (currentComp != comp) {
            compHolder.remove(currentComp);

            // the outgoing component's accessory button goes away with it
            if (currentComp == stringField || currentComp == datasetField) {
                setAccessoryItems(NO_ACC_BTNS);
            }

            compHolder.add(comp, BorderLayout.CENTER);

            if (comp == stringField) {
                setAccessoryItems(Collections.singletonList(stringEditorBtn));
            }
            else if (comp == datasetField) {
                setAccessoryItems(Collections.singletonList(datasetEditorBtn));
            }

            currentComp = comp;
            compHolder.invalidate();
            revalidate();
            repaint();
            // Reapplies this editor's enabled state to the component just added.
            setEnabled(isEnabled());
        }
    }

    /**
     * With a null baseline the default for the current Java type is compared, so a tag with no
     * value showing that default counts as unmodified.
     */
    public boolean isValueModified() {
        Object curVal = getValue();
        Object init = initialValue;
        if (initialValue == null) {
            init = TypeUtilities.getInitValueForClass(currentType.getJavaType());
        }
        else if (dTypeChanged) {
            try {
                // After a type change the baseline is coerced to the dropdown's type; if that
                // fails, the baseline becomes null and any non-null value counts as modified.
                init = TypeUtilities.coerce(init, ((DataType)dataTypeEditor.getValue()).getJavaType());
            }
            catch (ClassCastException cce) {
                init = null;
            }
        }

        return !TypeUtilities.equals(init, curVal);
    }

    /**
     * Runs when the data-type dropdown changes. It converts the shown value to the new type and
     * swaps components; a disabled editor or an unchanged type does nothing.
     */
    public void stateChanged(ChangeEvent e) {
        if (disabled) {
            return;
        }

        DataType newType = (DataType) dataTypeEditor.getValue();
        assert newType != null;
        if (newType == currentType) {
            return;
        }

        Object curVal = getValue();

        // Leaving DateTime or an array type for a non-array type drops the value, so the new type
        // gets its default from coerce(null, ...).
        if (newType != currentType &&
            !newType.isArray() &&
            !(currentType.isNumeric() || currentType == DataType.String || currentType == DataType.Boolean)) {
            curVal = null;
        }
        Object newValue;
        try {
            // String targets use toString, not coerce, so values of any type can become text.
            if (newType == DataType.String) {
                newValue = TypeUtilities.toString(curVal);
            } else {
                newValue = TypeUtilities.coerce(curVal, newType.getJavaType());
            }
        }
        catch (ClassCastException cce) {
            newValue = TypeUtilities.coerce(null, newType.getJavaType());
        }

        // Set before setValue so isValueModified compares against a baseline in the new type.
        dTypeChanged = true;

        setValue(newType, newValue);
        fireStateChanged();
    }

    /**
     * Label showing the dataset's text form, "none" before any value and "null" for a null one.
     * setValue fires a "value" property change that the outer editor relays while the type is an
     * array.
     */
    private static class DataSetEditorLabel extends JLabel {

        Dataset value;
        DataSetEditorDialog dlg;

        DataSetEditorLabel() {
            super("none");
        }

        public Dataset getValue() {
            return value;
        }

        public void setValue(Dataset value) {
            Dataset old = this.value;
            this.value = value;
            setText(value == null ? "null" : value.toString());
            firePropertyChange("value", old, value);
        }

        /**
         * The button opens a dialog built on first click with this label as parent; a null result
         * leaves the value unchanged.
         */
        public JButton createInspectionButton() {
            Action inspectAction = new AbstractAction("Edit DataSet...",
                IconUtil.getIcon("table_sql_view", IconUtil.S_16)) {
                public void actionPerformed(ActionEvent e) {
                    if (dlg == null) {
                        dlg = new DataSetEditorDialog(DataSetEditorLabel.this);
                    }

                    Dataset newVal = dlg.editDataSet(value);

                    if (newVal != null) {
                        setValue(newVal);
                    }
                }
            };

            return CommonUI.createAccessoryButton(inspectAction);
        }

    }
}
