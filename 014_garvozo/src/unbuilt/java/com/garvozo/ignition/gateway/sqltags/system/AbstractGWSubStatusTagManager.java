/*
 * Base for periodic status-tag producers. start stores the owning GatewaySystemTags, lets the
 * subclass declare its tags in setupTags, then fills values once with refresh. After that, run
 * repeats refresh, so a scheduler can drive the object as a Runnable.
 */
package com.garvozo.ignition.gateway.sqltags.system;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySetDiff;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Embedded status providers will need to extend this class
 */
public abstract class AbstractGWSubStatusTagManager implements Runnable {

    GatewaySystemTags tagManager;

    protected GatewaySystemTags mgr() {
        return tagManager;
    }

    protected Logger getLogger() {
        // The logger is named "gateway." plus the runtime subclass name, for example
        // gateway.BasicStatusTagManager.
        return LogManager.getLogger("gateway." + getClass().getSimpleName());
    }

    /**
     * Any exception from setup or the first refresh is logged rather than thrown, so a failing
     * subclass does not abort the caller's startup.
     */
    public void start(GatewaySystemTags tagManager) {
        try {
            this.tagManager = tagManager;
            setupTags();
            refresh();
        } catch (Exception e) {
            getLogger().error("Unexpected error starting status tag provider.", e);
        }
    }

    public void shutdown() {
    }

    /**
     * Called when the manager starts up, configures all tags.
     */
    protected abstract void setupTags();

    /**
     * Called once per tick, intended to set values
     */
    public abstract void refresh();

    /**
     * cfg and val do nothing until start has set tagManager, and val always writes Good quality.
     */
    protected void cfg(String fullPath, DataType type) {
        if (tagManager != null) {
            BoundPropertySet bps = new BoundPropertySetDiff();
            bps.set(WellKnownTagProps.DataType, type);
            mgr().configureTag(fullPath, bps);
        }
    }

    protected void val(String path, Object val) {
        if (tagManager != null) {
            mgr().updateValue(path, val, QualityCode.Good);
        }
    }

    @Override
    public void run() {
        refresh();
    }

}
