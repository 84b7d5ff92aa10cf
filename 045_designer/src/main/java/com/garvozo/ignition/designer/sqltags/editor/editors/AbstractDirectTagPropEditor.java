package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.common.sqltags.model.TagProp;

/**
 * A property editor for one tag property, which it reads from and writes to the tag directly.
 * Overriding an inherited value means the tag holds its own value of the property; dropping the
 * override removes that value.
 */
public abstract class AbstractDirectTagPropEditor extends AbstractTagPropEditor {

    protected TagProp prop;

    protected AbstractDirectTagPropEditor(TagProp prop) {
        this(null, prop);
    }

    /**
     * @param labelKey bundle key of the label before the editing component, or null for none
     */
    protected AbstractDirectTagPropEditor(String labelKey, TagProp prop) {
        super(labelKey);
        this.prop = prop;
    }

    public TagProp getTagProperty() {
        return prop;
    }

    @Override
    protected boolean isValueOverridden() {
        // Without a tag there is nothing to override; otherwise the tag holding its own value of
        // the property counts as an override.
        return getTagController() != null && getTagController().isExtended(prop);
    }

    @Override
    protected void revertOverride() {
        // Removes the value only when the tag holds one.
        if (isValueOverridden()) {
            getTagController().remove(prop);
        }
    }
}
