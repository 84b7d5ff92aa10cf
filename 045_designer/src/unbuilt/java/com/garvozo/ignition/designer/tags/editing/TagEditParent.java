/*
 * Defines what a tag edit container provides to its child components: the controller, the edit
 * target, optional structure and detail panels, event firing and the designer context. The default
 * methods accept every type path and allow every edit.
 */
package com.garvozo.ignition.designer.tags.editing;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.editing.dialog.DetailSplitPanel;
import com.garvozo.ignition.designer.tags.editing.dialog.TagStructurePanel;
import com.garvozo.ignition.designer.tags.editing.event.TagEditorEvent;

import java.awt.Component;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

/**
 * Implemented by the containers of the tag edit panel; gives child components access to the controller, the edit
 * target and the designer context.
 */
public interface TagEditParent {

    @Nullable
    TagEditController getController();

    @Nullable
    BoundPropertySet getTarget();

    Optional<TagStructurePanel> getTagStructurePanel();

    Optional<DetailSplitPanel> getDetailSplitPanel();

    /**
     * Reports Good for any path unless an implementation checks it.
     */
    default QualityCode validateTypePath(String typePath) {
        return QualityCode.Good;
    }

    void markModified();

    void fireEvent(TagEditorEvent event);

    Component getFrame();

    DesignerContext getDesignerContext();

    @Nullable
    default BiFunction<Property<?>, Object, Boolean> getEditValidator() {
        return null;
    }

    /**
     * Every property is editable unless an implementation restricts it.
     */
    default boolean isMutable(Property<?> prop) {
        return true;
    }
}
