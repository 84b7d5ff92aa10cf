package com.garvozo.ignition.gateway.commissioning.resources;

import com.garvozo.ignition.common.util.LoggerEx;

public abstract class BaseCommissioningResource implements CommissioningResource {

    protected final LoggerEx log = getLogger();

    /**
     * Runs the abstract seed hook while the subclass constructor has not yet run, so subclass
     * field initializers have not been applied when it executes.
     */
    public BaseCommissioningResource() {
        seedEnvironmentVariables();
    }

    /**
     * Writes values from the environment variables into the resource's model classes.
     */
    abstract void seedEnvironmentVariables();

}
