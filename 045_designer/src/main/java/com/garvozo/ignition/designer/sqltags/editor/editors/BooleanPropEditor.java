/*
 * Edits a true/false tag property with a check box: init loads the tag's value as the baseline,
 * each toggle notifies the change listeners, and commit writes the box state and makes it the new
 * baseline.
 */
package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.designer.sqltags.editor.TagEditController;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A check box for a true/false tag property, labelled from the bundle key.
 */
public class BooleanPropEditor extends AbstractDirectTagPropEditor {

    private final String textKey;
    private JCheckBox checkBox;
    private boolean initialValue;

    public BooleanPropEditor(String textKey, TagProp prop) {
        super(prop);
        this.textKey = textKey;
        initComponents();
    }

    @Override
    protected JComponent initMainComponent() {
        checkBox = new JCheckBox(textKey == null ? "" : BundleUtil.get().getStringLenient(textKey));
        checkBox.addItemListener(e -> fireStateChanged());
        return checkBox;
    }

    @Override
    public void init(TagEditController tag) {
        super.init(tag);
        Object value = tag.getOrDefault(prop);
        // A missing value reads as unticked; the baseline is stored before the box is set, so the
        // item event this may raise finds no modification and does not tick the multi-edit box.
        initialValue = value != null && TypeUtilities.toBool(value);
        checkBox.setSelected(initialValue);
        // Fired again because setSelected raises no item event when the box already shows the
        // value.
        fireStateChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (checkBox != null) {
            checkBox.setEnabled(enabled);
        }
    }

    @Override
    public void commit() {
        getTagController().set(prop, getValue());
        // The new baseline makes isValueModified false until the next toggle.
        initialValue = getValue();
        fireStateChanged();
    }

    @Override
    public boolean isValueModified() {
        return getValue() != initialValue;
    }

    public boolean getValue() {
        return checkBox.isSelected();
    }
}
