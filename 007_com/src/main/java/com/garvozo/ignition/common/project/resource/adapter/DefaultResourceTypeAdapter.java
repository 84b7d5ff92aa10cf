/*
 * Adapter that gives a legacy resource a fixed new type id and keeps the interface defaults for
 * file name, directory and data conversion.
 */
package com.garvozo.ignition.common.project.resource.adapter;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class DefaultResourceTypeAdapter implements ResourceTypeAdapter {

    private final String newResourceType;

    public DefaultResourceTypeAdapter(@Nonnull String newResourceType) {
        // Fails fast here so that getNewResourceType can keep its non-null contract.
        Preconditions.checkNotNull(newResourceType, "Resource type can not be null.");
        this.newResourceType = newResourceType;
    }

    @Override
    public String getNewResourceType() {
        return newResourceType;
    }
}
