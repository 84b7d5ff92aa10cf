/*
 * Provides the system status tags by forwarding configure, update, remove and write-handler calls
 * to a managed tag provider. startup starts that provider, then creates the basic status manager,
 * which sets up and refreshes the time, timezone, system name and uptime tags, and registers it
 * for repeated execution. shutdown unregisters the manager and then stops the provider.
 */
package com.garvozo.ignition.gateway.sqltags.system;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderInternal;
import com.garvozo.ignition.gateway.tags.managed.WriteHandler;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;

import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

public class GatewaySystemTagsImpl implements GatewaySystemTags {
	
	private ManagedTagProviderInternal prov;
	private Properties initFileProperties;
	private GatewayContext context;

	public GatewaySystemTagsImpl(ManagedTagProviderInternal prov, Properties initProperties) {
		this.prov = prov;
        this.initFileProperties = initProperties;
	}
	
	public void startup(GatewayContext context, TagSubscriptionModel subModel) throws Exception {
		// The context must be stored before the basic manager starts, because its setupTags reads
		// the system name from the context when the init properties lack one.
		this.context = context;
		
		prov.startup();
		
		//start tick-based management
		
		BasicStatusTagManager basicTags = new BasicStatusTagManager();
		basicTags.start(this);
		// Registered under the owner name "GatewaySystemTags" with a rate value of 1000; shutdown
		// uses the same owner name to unregister it.
		context.getExecutionManager().register("GatewaySystemTags", "BasicTags", basicTags, 1000);
	}
	
	public void shutdown(boolean delete) {
		// context is still null if startup never ran, in which case there is nothing to
		// unregister.
		if (this.context != null) {
			this.context.getExecutionManager().unRegisterAll("GatewaySystemTags");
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

	protected class BasicStatusTagManager extends AbstractGWSubStatusTagManager {

        private static final String TIME = "CurrentDateTime";
        private static final String TIMEZONE = "Timezone";
        private static final String NAME = "SystemName";
        private static final String UPTIME = "UptimeSeconds";

        @Override
        protected void setupTags() {
            //dynamic values
            cfg(TIME, DataType.DateTime);

            //static data
            cfg(TIMEZONE, DataType.String);
            val(TIMEZONE, TimeZone.getDefault().getID());

            cfg(NAME, DataType.String);
            // At setup, a SystemName entry in the init properties takes precedence over the name
            // stored in the system properties.
            String systemName = initFileProperties.getProperty(NAME);
            val(NAME, systemName != null? systemName : context.getSystemProperties().getSystemName());
            
            cfg(UPTIME, DataType.Int8);

            //listen for a system name change
            SystemPropertiesRecord.META.addRecordListener(new RecordListenerAdapter<SystemPropertiesRecord>() {
                @Override
                public void recordUpdated(SystemPropertiesRecord record) {
                    //update our name on change, otherwise this static value would never update
                    val(NAME, record.getSystemName());
                }
            });
        }

        @Override
        public void refresh() {
            //Set tag values
            val(TIME, new java.util.Date());
            // JVM uptime in milliseconds is divided with integer division, so 12345 ms gives 12
            // seconds.
            val(UPTIME, ManagementFactory.getRuntimeMXBean().getUptime() / 1000);
        }
    }
	
}
