package com.garvozo.ignition.alarming.designer.api;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.UUID;

/**
 * Describes an output connector on a pipeline block. Each output is represented as a property in
 * the block whose value will be the UUID of a different block.
 */
public class OutputDescriptor {

    LocalizedString displayName;
    /**
     * This property's value in a block is the UUID of the block the output leads to.
     */
    Property<UUID> property;

    public OutputDescriptor(LocalizedString displayName, Property<UUID> property) {
        this.displayName = displayName;
        this.property = property;
    }

    public LocalizedString getDisplayName() {
        return displayName;
    }

    public Property<UUID> getProperty() {
        return property;
    }

    /**
     * Equality uses only the property, so two outputs with different display names but the same
     * property are equal. hashCode is not overridden to match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof OutputDescriptor) {
            return property.equals(((OutputDescriptor)obj).getProperty());
        }

        return false;
    }
}
