package com.garvozo.ignition.gateway.commissioning.resources;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseCommissioningResource implements CommissioningResource {

    protected final LoggerEx log = getLogger();

    /**
     * The values posted for this step, by key.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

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

    @Override
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public void setValue(String name, Object value) {
        values.put(name, value);
    }

}
