/*
 * Denies access to anything marked TrialPeriodProtected once the trial has expired for the module
 * named in the annotation. The GatewayContext given at construction supplies the license manager,
 * which is consulted on every process call; the context parameter of process shadows that field,
 * hence the explicit this.context.
 */
package com.garvozo.ignition.gateway.gan.security;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ex.AccessDeniedException;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityManager;

public class TrialAnnotationHandler implements SecurityManager.SecurityAnnotationHandler<TrialPeriodProtected> {
    private final GatewayContext context;

    public TrialAnnotationHandler(GatewayContext context) {
        this.context = context;
    }

    @Override
    public void process(SecurityContext context, TrialPeriodProtected annotation, SecurityManager.EntityType entityType) throws AccessDeniedException {
        String moduleId = annotation.moduleId();
        LicenseState licenseState = this.context.getLicenseManager().getLicenseState(moduleId);
        // A null license state lets the call through without error.
        if (licenseState != null && licenseState.isTrialExpired()) {
            throw new AccessDeniedException("Trial period is expired.");
        }
    }
}
