/*
 * Commissioning context built over an exploded upgrade archive directory. The constructor adds a
 * license agreement resource under the key eulaSetup.eula, read from License.html in that
 * directory. It then gives the directory path to every supplemental license resource in the map.
 * needsCommissioning asks the base check without letting it change state.
 */
package com.garvozo.ignition.gateway.commissioning;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.gateway.commissioning.resources.IaLicenseAgreementResource;
import com.garvozo.ignition.gateway.commissioning.resources.SupplementalLicenseResource;

import java.io.File;
import java.util.HashMap;

public class SimpleCommissioningContext extends CommissioningContext
{
    public SimpleCommissioningContext(File explodedUpgradeZip) {
        Preconditions.checkNotNull(explodedUpgradeZip);
        File eulaFile = new File(explodedUpgradeZip.getPath() + File.separator + "License.html");
        setCommissioningResource("eulaSetup.eula", new IaLicenseAgreementResource(eulaFile));
        getCommissioningResources().entrySet().stream()
                .filter(entry -> entry.getValue() instanceof SupplementalLicenseResource)
                .forEach(entry -> ((SupplementalLicenseResource) entry.getValue()).setFilePathPrefix(explodedUpgradeZip.getPath()));
    }

    @Override
    public boolean needsCommissioning()
    {
        // Passing false stops the base check from setting ERROR when properties are missing. The
        // check runs on a copy of the map and still sets firstRun when no internal database
        // exists. The result is true when at least one resource reports it needs commissioning.
        return !super.needsCommissioningInternal(new HashMap<>(getCommissioningResources()), false).isEmpty();
    }
}
