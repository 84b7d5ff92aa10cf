package com.garvozo.ignition.designer.tags.editing.propeditors.expression;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;

/**
 * An expression-type editor that is used for specifying a binding on an expression-type property.
 */
public class DrivenExpressionPropertyEditor extends AbstractExpressionPropertyCustomEditor {
    /**
     * Inherits the raw type, so the controller can be any PropertyConfigurationController and tag
     * drops through the transfer handler get a null controller.
     */
    public DrivenExpressionPropertyEditor(DesignerContext context) {
        super(context);
    }

    /**
     * Returning null makes relative tag references unavailable here.
     */
    @Override
    public TagPath getTagPath() {
        // No tag path is available for relative references from this editor.
        return null;
    }
}
