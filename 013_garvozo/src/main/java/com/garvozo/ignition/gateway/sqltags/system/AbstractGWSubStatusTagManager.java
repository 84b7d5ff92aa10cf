/*
 * Base for gateway status-tag groups: start stores the shared GatewaySystemTags, lets the subclass
 * declare its tags in setupTags, then fills them once with refresh. After that, run repeats
 * refresh, so anything holding this Runnable can keep the values current. The cfg and val helpers
 * route tag configuration and values through the stored manager.
 */
package com.garvozo.ignition.gateway.sqltags.system;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySetDiff;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Framework to help with status tag providers in the gateway.
 *  Tag providers created with this class are expected to be visible from designer.
 *  This provides utility methods, though the tag provider can do whatever it wants.
 */
public abstract class AbstractGWSubStatusTagManager implements Runnable {

    
    GatewaySystemTags tagManager;
    
    protected GatewaySystemTags mgr() {
        return tagManager;
    }
    
    protected Logger getLogger() {
        return LoggerFactory.getLogger("gateway." + getClass().getSimpleName());
    }
    
    /**
     * An exception from setupTags or refresh is logged, not thrown, so a failed setup also skips
     * the first refresh.
     */
    public void start(GatewaySystemTags tagManager) {
        try {
            // Set first because cfg and val do nothing while the manager is null.
            this.tagManager = tagManager;
            setupTags();
            refresh();
        }
        catch(Exception e) {
            getLogger().error("Unexpected error starting status tag provider.", e);
        }
    }
    
    public void shutdown() {};

    
    protected
    abstract void setupTags();


    public
    abstract void refresh();


    protected void cfg(final String fullPath, final DataType type) {
        BoundPropertySet bps = new BoundPropertySetDiff();
        bps.set(WellKnownTagProps.DataType, type);
        cfg(fullPath, bps);
    }
    
    protected void cfg(final String fullPath, final BoundPropertySet props) {
        if (this.tagManager != null) {
            mgr().configureTag(fullPath, props);
        } 
    }

    protected void val(final String path, final Object val) {
        if (this.tagManager != null) {
            // Every value published through this helper carries Good quality.
            mgr().updateValue(path, val, QualityCode.Good);
        }
    }
    
    @Override
    public void run() {
        refresh();
    }
    
}
