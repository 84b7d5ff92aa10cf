/*
 * Contract for a check that reports, through isActive, whether a gateway problem is present, with
 * its title, description and resolution text; a resolution link is optional.
 */
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Optional;

public interface CriticalProblemDetector {
    boolean isActive(GatewayContext context);

    String getTitle();
    String getDescription();
    String getResolutionText();

    default Optional<String> getResolutionUrl() {
        return Optional.empty();
    }


}
