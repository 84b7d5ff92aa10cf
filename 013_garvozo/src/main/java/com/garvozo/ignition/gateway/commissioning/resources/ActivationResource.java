package com.garvozo.ignition.gateway.commissioning.resources;

import com.garvozo.ignition.common.config.EnvironmentVariable;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;

import java.util.Properties;

/**
 * The activation step of a first commissioning, shown on the Maker edition only: the license key
 * and activation token are posted to the servlet, which activates through the leased activation
 * commissioner and saves the result itself. The step is skipped when the key and token are given
 * through the environment, where the leased activation strategy reads them.
 */
public class ActivationResource extends BaseCommissioningResource {

    public static final String NAME = "activated";

    private final boolean commissioningJsonExists;
    private final boolean restoreFileStaged;

    public ActivationResource(boolean commissioningJsonExists, boolean restoreFileStaged) {
        this.commissioningJsonExists = commissioningJsonExists;
        this.restoreFileStaged = restoreFileStaged;
    }

    /**
     * The key and token in the environment are read by the leased activation strategy, not here.
     */
    @Override
    void seedEnvironmentVariables() {
    }

    private static boolean activationInEnvironment() {
        // Both variables must be set for the step to be skipped; with only one, it is still shown.
        // The environment is read on every call.
        return EnvironmentVariable.newEnvVar("IGNITION_LICENSE_KEY").build().getValue() != null
            && EnvironmentVariable.newEnvVar("IGNITION_ACTIVATION_TOKEN").build().getValue() != null;
    }

    @Override
    public boolean needsCommissioning(Properties commissioningProperties) {
        // Shown only on a first commissioning. An existing commissioning.json, a staged restore
        // file, or the key and token in the environment each skip it.
        return !commissioningJsonExists && !restoreFileStaged && !activationInEnvironment();
    }

    @Override
    public boolean appliesToEdition() {
        return PlatformEdition.isMaker();
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * The activation is saved by the servlet when it succeeds; nothing goes into
     * commissioning.json.
     */
    @Override
    public void saveProperties(Properties commissioningProperties) {
    }

    @Override
    public CommissioningContext.StepType getStepType() {
        return CommissioningContext.StepType.activation;
    }
}
