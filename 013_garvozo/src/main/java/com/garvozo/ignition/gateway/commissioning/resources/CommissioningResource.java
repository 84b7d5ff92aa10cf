package com.garvozo.ignition.gateway.commissioning.resources;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.commissioning.utils.CommissioningUtils;

import java.util.Map;
import java.util.Properties;

/**
 * One step of commissioning (license agreement, activation, credentials, connections, modules). The
 * commissioning web app posts the step's values with {@link #setValue}; once every step is done,
 * {@link #saveProperties} writes them out, mostly into commissioning.json.
 */
public interface CommissioningResource {

    /**
     * @param commissioningProperties the properties read from commissioning.json
     * @return true when this step still has to be shown
     */
    boolean needsCommissioning(Properties commissioningProperties);

    /**
     * The name the step is registered, listed and posted under.
     */
    String getName();

    /**
     * The values posted for this step so far, by key.
     */
    Map<String, Object> getValues();

    /**
     * Stores a value posted for this step under name; getValues returns what has been set.
     */
    void setValue(String name, Object value);

    /**
     * Writes this step's values; called for every step when commissioning is saved.
     */
    void saveProperties(Properties commissioningProperties);

    CommissioningContext.StepType getStepType();

    /**
     * Whether the step is shown for the current platform edition; true unless a step says
     * otherwise.
     */
    default boolean appliesToEdition() {
        // Overridden by steps limited to an edition; ActivationResource, for one, returns true
        // only on Maker.
        return true;
    }

    /**
     * A logger under the commissioning logger, named after the step's class.
     */
    default LoggerEx getLogger() {
        // getClass() is the implementing class, so each step logs under its own name. A new logger
        // is built on every call.
        return LoggerEx.newBuilder().build(CommissioningUtils.LOG_PREFIX).createSubLogger(getClass());
    }
}
