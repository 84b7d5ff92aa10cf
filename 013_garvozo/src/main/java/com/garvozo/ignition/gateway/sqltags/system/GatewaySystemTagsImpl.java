/*
 * Gateway system-tag service that wraps a managed tag provider and forwards configure, update,
 * remove and write-handler calls straight to it. startup starts the provider and builds the inner
 * BasicStatusTagManager, which writes its tags back through this object. It then registers that
 * manager with the execution manager under the owner name GatewaySystemTags. Callbacks passed to
 * whenRunning while the provider is not running are queued and drained at the end of startup,
 * under the same lock. shutdown unregisters that owner's tasks and stops the provider.
 */
package com.garvozo.ignition.gateway.sqltags.system;

import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderInternal;
import com.garvozo.ignition.gateway.tags.managed.WriteHandler;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewaySystemTagsImpl implements GatewaySystemTags {

    private static final Logger logger = LoggerFactory.getLogger(GatewaySystemTagsImpl.class);

    private ManagedTagProviderInternal prov;
    private Properties initFileProperties;
    private GatewayContext context;
    /**
     * Guarded by its own monitor; it holds callbacks waiting for startup and is emptied once they
     * have run.
     */
    private final List<Runnable> deferredCallbacks = new ArrayList<>();

    
    public GatewaySystemTagsImpl(ManagedTagProviderInternal prov, Properties initProperties) {
        this.prov = prov;
        this.initFileProperties = initProperties;
    }
    

    public void startup(GatewayContext context, TagSubscriptionModel subModel) throws Exception {
        // Set before the inner manager starts, because its setupTags reads the context.
        this.context = context;
        prov.startup();
        BasicStatusTagManager basicTags = new BasicStatusTagManager();
        basicTags.start(this);
        // basicTags is a Runnable whose run calls refresh; 1000 is passed as the rate argument.
        context.getExecutionManager().register("GatewaySystemTags", "BasicTags", basicTags, 1000);

        synchronized (deferredCallbacks) {
            for (Runnable callback : deferredCallbacks) {
                // Each callback gets its own try, so one failure is logged and the rest still run.
                try {
                    callback.run();
                } catch (Exception e) {
                    logger.error("Error in deferred startup callback", e);
                }
            }

            deferredCallbacks.clear();
        }
    }

    @Override
    public void whenRunning(Runnable callback) {
        synchronized (deferredCallbacks) {
            // The check and the add happen under the lock that startup holds while draining, so
            // the two cannot interleave; an exception from a callback run here reaches the caller.
            if (isRunning()) {
                callback.run();
            } else {
                deferredCallbacks.add(callback);
            }
        }
    }

    public void shutdown(boolean delete) {
        // context is still null when startup never ran, so there is nothing to unregister.
        if (context != null) {
            context.getExecutionManager().unRegisterAll("GatewaySystemTags");
        }
    
        prov.shutdown(delete);
    }
    

    @Override
    public boolean isRunning() {
        return prov.isRunning();
    }
    

    public void updateValue(String path, Object value, QualityCode quality, Date timestamp) {
        prov.updateValue(path, value, quality, timestamp);
    }
    

    @Override
    public void configureTag(String path, BoundPropertySet config) {
        prov.configureTag(path, config);
    }
    

    @Override
    public void removeTag(String path) {
        prov.removeTag(path);
    }
    

    public void registerWriteHandler(String path, WriteHandler handler) {
        prov.registerWriteHandler(path, handler);
    }
    
    
    /**
     *  Basic status tag manager that is just built into the system.
     *  Maintains basic tags like current time and such.
     */
    protected class BasicStatusTagManager extends AbstractGWSubStatusTagManager {
    
        //double as tag names relative to root
        private final static String TIME = "CurrentDateTime";
        private final static String TIMEZONE = "Timezone";
        private final static String NAME = "SystemName";
        private final static String UPTIME = "UptimeSeconds";
        private final static String LICENSE = "LicenseState";
        private final static String DEPLOYMENT_MODE = "DeploymentMode";

        
        @Override
        protected void setupTags() {
            //time tag
            cfg(TIME, new BasicBoundPropertySet(
                PropertyValue.of(WellKnownTagProps.DataType, DataType.DateTime),
                PropertyValue.of(WellKnownTagProps.FormatString, "yyyy-MM-dd h:mm:ss aa")
            ));
            
            //Timezone
            cfg(TIMEZONE, DataType.String);
            // Read once at setup; refresh does not update it.
            val(TIMEZONE, TimeZone.getDefault().getID());
            
            //name tag
            cfg(NAME, DataType.String);
            // A SystemName entry in the init properties takes precedence over the gateway's own
            // name, but the listener below still overwrites the tag when gateway system properties
            // change.
            String systemName = initFileProperties.getProperty("SystemName");
            if (systemName == null) {
                systemName = context.getSystemPropertiesManager().getSystemName();
            }
            val(NAME, systemName);
            
            //uptime
            cfg(UPTIME, DataType.Int8);
            
            cfg(LICENSE, DataType.String);
            val(LICENSE, context.getLicenseManager().getPlatformLicenseState().getLicenseMode());

            cfg(DEPLOYMENT_MODE, DataType.String);
            // With no active mode the tag value is null.
            val(DEPLOYMENT_MODE, context.getConfigurationManager().getActiveMode().orElse(null));

            context.getSystemPropertiesManager().addSystemPropsListener(
                gatewayProps -> val(
                    NAME,
                    gatewayProps.get(GatewaySystemProperties.SystemName)));
            
            context.getLicenseManager().addPlatformLicenseStateUpdateListener(
                e -> val(LICENSE, e.getLicenseState().getLicenseMode()));
        }
    
        @Override
        public void refresh() {
            val(TIME, new Date());
            // Uptime in milliseconds uses integer division, so 12,345 ms becomes 12 seconds.
            val(UPTIME, ManagementFactory.getRuntimeMXBean().getUptime() / 1000);
        }
        
    }
    
}
