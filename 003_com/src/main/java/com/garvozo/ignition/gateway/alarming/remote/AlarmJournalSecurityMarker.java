/*
 * Declares the alarm journal service as a secured entity for remote access. The annotation links
 * its id and name key to a config factory and to the nested descriptor factory, which supplies the
 * available journal profile names as the providers to configure.
 */
package com.garvozo.ignition.gateway.alarming.remote;

import com.garvozo.ignition.gateway.gan.security.AbstractServiceDescriptorFactory;
import com.garvozo.ignition.gateway.gan.security.RemoteSecurityConfigFactory;
import com.garvozo.ignition.gateway.gan.security.RemoteServiceSecurityConfig;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.gan.security.SecuredEntityImplementation;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;

@SecuredEntity(id = "AlarmJournalProvider",
		nameKey = "gan.security.services.alarmjournal.name",
		configFactory = RemoteSecurityConfigFactory.class,
		configPropDescriptionFactory = AlarmJournalSecurityMarker.JournalDescriptorFactory.class)
public interface AlarmJournalSecurityMarker extends SecuredEntityImplementation<RemoteServiceSecurityConfig, Void> {

	final class JournalDescriptorFactory extends AbstractServiceDescriptorFactory {
		
		@Override
		public List<String> getServiceProviders(GatewayContext context) {
			// The list is read from the alarm manager on each call, so it reflects the journal
			// profiles that exist at that moment.
			return context.getAlarmManager().getAvailableJournalProfiles();
		}
	}

}
