/*
 * Contract through which the tag property editor reaches its enclosing editor. It supplies the
 * current controller and target, the optional structure and detail panels, and the owning frame,
 * and it takes events and modification marks. Its defaults accept every type path as Good, supply
 * no edit validator and treat every property as mutable, so implementers override only what they
 * restrict.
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

import org.jspecify.annotations.Nullable;

public interface TagEditParent {

    @Nullable
    TagEditController getController();

    @Nullable
    BoundPropertySet getTarget();

    Optional<TagStructurePanel> getTagStructurePanel();

    Optional<DetailSplitPanel> getDetailSplitPanel();

    default QualityCode validateTypePath(String path, boolean isUdtInstance) {
        return QualityCode.Good;
    }

    void markModified();

    void fireEvent(TagEditorEvent e);

    Component getFrame();

    DesignerContext getDesignerContext();

    @Nullable
    default BiFunction<Property<?>, Object, Boolean> getEditValidator() {
        return null;
    }

    default boolean isMutable(Property<?> prop) {
        return true;
    }
}
