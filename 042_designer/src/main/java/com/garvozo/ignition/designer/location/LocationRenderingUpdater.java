package com.garvozo.ignition.designer.location;

import org.jspecify.annotations.NonNull;

/**
 * Updates rendering information for a {@link Location}.
 * Implementations should call {@link LocationRenderingInfo#setLocatable(boolean)} to set the locatable
 * flag to true if the results are navigable.
 */
public interface LocationRenderingUpdater {

    /**
     * Updates the provided {@link LocationRenderingInfo} with a way of rendering the given {@link Location}.
     * The following elements are recommended:
     * <UL>
     *      <LI>Label or path elements: Used to identify primary information</LI>
     *      <LI>Icon (Optional)</LI>
     *      <LI>Tooltip (Optional): Additional information that accompanies the entry</LI>
     * </UL>
     *
     * @param infoBuilder The info builder for rendering the result
     * @param location the location detailing where this result lives
     */
    void updateLocationRenderer(@NonNull LocationRenderingInfo infoBuilder, @NonNull Location location);
}
