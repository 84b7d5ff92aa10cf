package com.garvozo.ignition.gateway.commissioning.resources;

/**
 * A commissioning step that is not built in but read from commissioning.json, such as the license
 * agreement of a module ("supplemental.license.NAME"). Its name comes from the key it was read
 * under.
 */
public interface SupplementalResource extends CommissioningResource {

    /**
     * Called with the commissioning.json key that the step was read under.
     */
    void setName(String name);
}
