/*
 * A flow-layout editor panel that holds no data: it loads nothing, commits null, always validates
 * and reports no resource type.
 */
package com.garvozo.ignition.designer.propertyeditor;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.awt.FlowLayout;

public abstract class CategoryPanel extends AbstractPropertyEditorPanel {

    public CategoryPanel() {
        super(new FlowLayout());
    }

    @Override
    public void initProps(Object props) {
    }

    @Override
    public Object commit() {
        return null;
    }

    @Override
    public boolean dryCommit() {
        return true;
    }

    @Override
    public boolean isChanged() {
        // Ignores the inherited changed field, so this stays false even after setChanged(true).
        return false;
    }

    @Override
    public ResourceType getResourceType() {
        return null;
    }
}
