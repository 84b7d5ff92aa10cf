/*
 * Abstract flow-layout panel with no data of its own. initProps does nothing, commit and
 * getResourceType return null, isChanged is always false and dryCommit is always true, so it never
 * reports edits.
 */
package com.garvozo.ignition.designer.propertyeditor;

import com.garvozo.ignition.common.project.resource.ResourceType;

import java.awt.FlowLayout;

public abstract class CategoryPanel extends AbstractPropertyEditorPanel {

    public CategoryPanel() {
        super(new FlowLayout());
    }

    @Override
    public void initProps(Object data) {
    }

    @Override
    public Object commit() {
        return null;
    }

    @Override
    public ResourceType getResourceType() {
        return null;
    }

    @Override
    public boolean isChanged() {
        return false;
    }

    @Override
    public boolean dryCommit() {
        return true;
    }
}
