/*
 * Registers the remote alarm notification profile type and builds its profiles as
 * RemoteAlarmNotificationProvider instances. All profiles created through one instance share a
 * lazily created SharedMessageQueueFactory and RemoteGatewayAlarmEventProcessor. The factory hands
 * out remote message queues keyed by context, server and properties. It counts references, so a
 * queue is destroyed on its server only when its last holder releases it.
 */
package com.garvozo.ignition.alarming.distributed.client;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileExtensionPoint;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class RemoteNotificationProfileExtensionPoint
    extends AlarmNotificationProfileExtensionPoint<RemoteNotificationProfileConfig> {

    public static final String TYPE_ID = "RemoteNotificationProfileType";

    private final boolean canCreate;

    private @Nullable SharedMessageQueueFactory messageQueueFactory;
    private @Nullable RemoteGatewayAlarmEventProcessor alarmProcessor;

    public RemoteNotificationProfileExtensionPoint() {
        super(TYPE_ID,
              "alarm.RemoteNotificationProfileType.Name",
              "alarm.RemoteNotificationProfileType.Desc",
              RemoteNotificationProfileConfig.class
        );

        // New profiles of this type cannot be created on Edge editions.
        canCreate = !PlatformEdition.isEdge();
        BundleUtil.get().addBundle(RemoteNotificationProfileConfig.class);
    }

    @Override
    public AlarmNotificationProfile createNewProfile(
        GatewayContext context,
        DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource,
        RemoteNotificationProfileConfig settings
    ) throws Exception {
        return createNewProfile(context, resource.name(), resource.enabled(), settings);
    }

    /**
     * Both overloads go through here, so every profile receives the same factory and processor
     * instances.
     */
    public AlarmNotificationProfile createNewProfile(
        GatewayContext context,
        String name,
        boolean enabled,
        RemoteNotificationProfileConfig settings
    ) throws Exception {
        return new RemoteAlarmNotificationProvider(
            context,
            getMessageQueueFactory(),
            getRemoteGatewayAlarmEventProcessor(context),
            name,
            enabled,
            settings
        );
    }

    @Override
    public boolean canCreate() {
        return canCreate;
    }

    @Override
    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        return Optional.of(new ExtensionPointResourceForm(
                AlarmNotificationProfileConfig.RESOURCE_TYPE,
                "Alarm Notification Profile",
                TYPE_ID,
                SchemaUtil.fromType(AlarmNotificationProfileConfig.class),
                SchemaUtil.fromType(RemoteNotificationProfileConfig.class),
                Set.of("ADVANCED")
        ));
    }

    /**
     * A null config adds one message and stops; otherwise both remoteInfo and advanced must be
     * set.
     */
    @Override
    protected void validate(@Nullable RemoteNotificationProfileConfig config, ValidationErrors.Builder errors) {
        if (config == null) {
            errors.addMessage("Settings cannot be null");
            return;
        }

        errors.requireNotNull("remoteInfo", config.getRemoteInfo());
        errors.requireNotNull("advanced", config.getAdvanced());
    }

    private SharedMessageQueueFactory getMessageQueueFactory() {
        if (messageQueueFactory == null) {
            messageQueueFactory = new SharedMessageQueueFactory();
        }

        return messageQueueFactory;
    }

    /**
     * The processor keeps the context from the first call; contexts passed on later calls are not
     * used.
     */
    private RemoteGatewayAlarmEventProcessor getRemoteGatewayAlarmEventProcessor(GatewayContext context) {
        if (alarmProcessor == null) {
            alarmProcessor = new RemoteGatewayAlarmEventProcessor(context);
        }

        return alarmProcessor;
    }

    /**
     * Reference-counted cache of remote message queues. queuesMap finds the queue for a key, and
     * cacheMap, keyed by queue identity, maps each queue back to its key so it can be released.
     */
    public static class SharedMessageQueueFactory {

        private final Map<Multikey, CachedValue> queuesMap = new HashMap<>();

        private final Map<MessageQueue, Multikey> cacheMap = new IdentityHashMap<>();

        public synchronized MessageQueue getMessageQueue(
            GatewayContext context,
            ServerId serverId,
            Properties props,
            Object reference) {

            // Requests with an equal key share one queue. The first request creates it on the
            // server with its own Properties copy, casting every key and value to String.
            Multikey key = new Multikey(context, serverId, props);
            CachedValue value = queuesMap.computeIfAbsent(key, k -> {
                ServerInterface server = context.getGatewayNetworkManager().getServer(serverId);
                Properties copy = new Properties();
                props.forEach((entryKey, entryValue) -> {
                    copy.setProperty((String) entryKey, (String) entryValue);
                });

                return new CachedValue(server, server.createQueue(copy));
            });

            // References are counted by identity, so adding the same object twice counts once.
            value.addReference(reference);
            cacheMap.put(value.queue, key);

            return value.queue;
        }

        /**
         * Releasing an unknown queue finds no key and does nothing. Example: two profiles share a
         * queue; the first release leaves one reference, and the second destroys the queue on its
         * server and drops both mappings.
         */
        public synchronized void removeReference(MessageQueue queue, Object reference) {
            Multikey key = cacheMap.get(queue);
            CachedValue cache = queuesMap.get(key);

            if (cache != null) {
                cache.removeReference(reference);
                if (cache.refCount() == 0) {
                    cache.destroyQueue();
                    queuesMap.remove(key);
                    cacheMap.remove(queue);
                }
            }
        }

        private static class CachedValue {

            private final ServerInterface server;
            private final MessageQueue queue;
            /**
             * Identity-based set, so holders that are distinct objects each count even if they are
             * equal.
             */
            private final Set<Object> references = Collections.newSetFromMap(new IdentityHashMap<>());

            public CachedValue(ServerInterface server, MessageQueue queue) {
                this.server = server;
                this.queue = queue;
            }

            public void addReference(Object reference) {
                references.add(reference);
            }

            public void removeReference(Object reference) {
                references.remove(reference);
            }

            public int refCount() {
                return references.size();
            }

            public void destroyQueue() {
                server.destroyQueue(queue);
            }
        }
    }
}
