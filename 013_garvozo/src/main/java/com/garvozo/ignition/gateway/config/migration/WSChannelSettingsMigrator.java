/*
 * Migrates the single websocket channel settings record into one core resource, with its enabled
 * attribute taken from the record's Enabled field. A nested delegate encodes the record using a
 * map of lowerCamel JSON names for nine fields. It then always adds an allow-Java-serialization
 * property set to true. The built resource is stamped with the 8.3-migration modification and
 * returned as the only create operation.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.gateway.gan.GatewayNetworkProperties;
import com.garvozo.ignition.gateway.gan.WSChannelSettings;
import com.garvozo.ignition.gateway.gan.WSChannelSettingsResource;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SFieldMeta;

/**
 * A migration strategy for the 8.3 migration that pertains to the websocket channel settings in the gateway network.
 * Specifically:
 * <pre>
 *     - {@link WSChannelSettings}
 * </pre>
 */
public class WSChannelSettingsMigrator extends SingletonRecordMigrationStrategy {

	WSChannelSettingsMigrator() {
		super(WSChannelSettings.META, WSChannelSettingsResource.RESOURCE_TYPE);
	}

	protected List<ChangeOperation> migrate(MigrationContext context, PersistentRecord singletonRecord) {
		// The cast assumes the record belongs to the WSChannelSettings meta given to the
		// constructor.
		WSChannelSettings channelSettingsRec = (WSChannelSettings) singletonRecord;
		ResourceBuilder builder = Resource.newBuilder()
			.setResourceCollectionName("core")
			.setResourcePath(WSChannelSettingsResource.RESOURCE_TYPE.rootPath())
			.putAttribute("enabled", channelSettingsRec.getBoolean(WSChannelSettings.Enabled));

		RecordEncodingContext recordEncodingContext = new RecordEncodingContext(context, channelSettingsRec);

		// The rename map is built fresh on each call; underscored names such as Receive_Queue_Max
		// become receiveQueueMax.
		Map<SFieldMeta, String> fieldCustomNames = new HashMap<>();
		fieldCustomNames.put(WSChannelSettings.RequireSSL, "requireSSL");
		fieldCustomNames.put(WSChannelSettings.SecurityPolicy, "securityPolicy");
		fieldCustomNames.put(WSChannelSettings.Receive_Queue_Max, "receiveQueueMax");
		fieldCustomNames.put(WSChannelSettings.Overload_Wait_Secs, "overloadWaitSecs");
		fieldCustomNames.put(WSChannelSettings.AllowIncoming, "allowIncoming");
		fieldCustomNames.put(WSChannelSettings.ProxyInterceptServiceCalls, "proxyInterceptServiceCalls");
		fieldCustomNames.put(WSChannelSettings.AllowedProxyHops, "allowedProxyHops");
		fieldCustomNames.put(WSChannelSettings.IncomingPingRateMillis, "incomingPingRateMillis");
		fieldCustomNames.put(WSChannelSettings.IncomingPingTimeoutMillis, "incomingPingTimeoutMillis");

		CustomEncodingDelegate delegate = new CustomEncodingDelegate(fieldCustomNames);
		encodeResource(recordEncodingContext, builder, delegate);
		Resource resource = builder.build();
		resource = LastModification.update(resource, "8.3-migration");
		return List.of(ChangeOperation.newCreateOp(resource));
	}

	@Override
	public @NonNull String getStrategyName() {
		return "Gateway Network Websocket Channel Settings Migrator";
	}

	private static class CustomEncodingDelegate extends DefaultRecordEncodingDelegate {
		/**
		 * Passes the rename map as the first argument, and empty sets, an empty map and null for
		 * the rest.
		 */
		public CustomEncodingDelegate(Map<SFieldMeta, String> fieldCustomNames) {
			super(
				fieldCustomNames,
				new HashSet<>(),
				new HashSet<>(),
				new HashMap<>(),
				null
			);
		}
		@Override
		public JsonElement encodeRecord(RecordEncodingContext context) {
			JsonElement ret = super.encodeRecord(context);
			// Added after the base encoding under the property's name as returned, not
			// uncapitalized, and always true whatever the record holds.
			ret.getAsJsonObject().addProperty(GatewayNetworkProperties.AllowJavaSerialization.getName(), true);
			return ret;
		}
	}
}
