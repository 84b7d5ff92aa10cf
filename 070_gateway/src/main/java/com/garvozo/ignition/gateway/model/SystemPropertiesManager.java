/*
 * Keeps in-memory caches of gateway and edge system property values, built from four singleton
 * configuration resources and rebuilt when their handlers report a change. setup registers the
 * resource types, builds one handler per resource, starts them, fills both caches and makes sure a
 * system UID exists. It must run before any getter or setter, because the handler fields stay null
 * until then. Gateway values merge the system, security and local resources, in that order. Writes
 * go through the handlers, and their change callbacks reload the cache and, once the context is
 * RUNNING, pass listeners an unmodifiable snapshot; edge properties use a separate cache and
 * listener list.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.config.ResourceTypeMetaRegistry;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.ignition.gateway.model.resources.EdgeSystemPropertiesResource;
import com.garvozo.ignition.gateway.model.resources.LocalSystemPropertiesResource;
import com.garvozo.ignition.gateway.model.resources.SecurityPropertiesResource;
import com.garvozo.ignition.gateway.model.resources.SystemPropertiesResource;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.Secret;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SecretException;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.RequiredArgsConstructor;
import org.jspecify.annotations.Nullable;

@RequiredArgsConstructor
public class SystemPropertiesManager extends AbstractLifecycle {

    private final GatewayContext context;
    private static final LoggerEx logger = LoggerEx.newBuilder().build(SystemPropertiesManager.class.getSimpleName());
    private static final String EXCEPTION_MSG = "Error setting system property '%s'";
    /**
     * Copy-on-write lists let a listener add or remove listeners while forEach is notifying,
     * without a ConcurrentModificationException; each notification pass iterates the list as it
     * was when the pass began.
     */
    private final List<SystemPropertiesListener> propListeners = new CopyOnWriteArrayList<>();
    private final List<SystemPropertiesListener> edgePropListeners = new CopyOnWriteArrayList<>();
    /**
     * synchronizedMap locks on the map itself, so the synchronized blocks in the load methods keep
     * single get or containsKey calls from seeing the map between clear and putAll.
     */
    private final Map<Property<?>, Object> gatewayProps = Collections.synchronizedMap(new HashMap<>());
    private final Map<Property<?>, Object> edgeProps = Collections.synchronizedMap(new HashMap<>());
    /**
     * All four handlers are null until setup assigns them; every getter and setter dereferences
     * them.
     */
    private SingletonResourceHandler<SystemPropertiesResource> systemPropsResourceHandler;
    private SingletonResourceHandler<SecurityPropertiesResource> securityPropsResourceHandler;
    private SingletonResourceHandler<LocalSystemPropertiesResource> localSysPropsResourceHandler;
    private SingletonResourceHandler<EdgeSystemPropertiesResource> edgeSysPropsResourceHandler;

    public void setup() {
        ResourceTypeMetaRegistry metaRegistry = context.getConfigurationManager().getResourceTypeMetaRegistry();
        metaRegistry.register(SystemPropertiesResource.META);
        metaRegistry.register(SecurityPropertiesResource.META);
        metaRegistry.register(LocalSystemPropertiesResource.META);
        metaRegistry.register(EdgeSystemPropertiesResource.META);
        // This handler has no onChange callback, so setLocalPropertyValue must write its new value
        // into gatewayProps itself.
        localSysPropsResourceHandler = SingletonResourceHandler.newBuilder(LocalSystemPropertiesResource.META)
                                                               .configurationManager(context.getConfigurationManager())
                                                               .build();
        systemPropsResourceHandler = SingletonResourceHandler.newBuilder(SystemPropertiesResource.META)
                                                             .configurationManager(context.getConfigurationManager())
                                                             .onChange(r -> {
                                                                 // The changed resource r is used directly, and the
                                                                 // other two come from their handlers; the whole
                                                                 // gateway map is rebuilt rather than patched.
                                                                 loadValuesFromResource(r, this.getSecurityPropsResource(),
                                                                                        this.getLocalPropsResource());
                                                                 // Before RUNNING, the cache is refreshed silently,
                                                                 // so changes during startup reach no listener.
                                                                 if (context.getState() == ContextState.RUNNING) {
                                                                     // One snapshot is shared by every listener, so all
                                                                     // of them see the same values and none can alter the
                                                                     // cache.
                                                                     PropertyMap copy = new PropertyMap(gatewayProps);
                                                                     propListeners.forEach(listener -> listener.onSystemPropertiesChanged(copy));
                                                                 }
                                                             })
                                                             .build();
        securityPropsResourceHandler = SingletonResourceHandler.newBuilder(SecurityPropertiesResource.META)
                                                               .configurationManager(context.getConfigurationManager())
                                                               .onChange(r -> {
                                                                   loadValuesFromResource(this.getSysPropsResource(), r, this.getLocalPropsResource());
                                                                   if (context.getState() == ContextState.RUNNING) {
                                                                       PropertyMap copy = new PropertyMap(gatewayProps);
                                                                       propListeners.forEach(listener -> listener.onSystemPropertiesChanged(copy));
                                                                   }
                                                               })
                                                               .build();
        // Edge changes reload only edgeProps and notify only edgePropListeners, never the gateway
        // listeners.
        edgeSysPropsResourceHandler = SingletonResourceHandler.newBuilder(EdgeSystemPropertiesResource.META)
                                                              .configurationManager(context.getConfigurationManager())
                                                              .onChange(r -> {
                                                                  loadEdgeValuesFromResource(r);
                                                                  if (context.getState() == ContextState.RUNNING) {
                                                                      PropertyMap copy = new PropertyMap(edgeProps);
                                                                      edgePropListeners.forEach(listener -> listener.onSystemPropertiesChanged(copy));
                                                                  }
                                                              })
                                                              .build();
        // startup runs onStartup, which starts all four handlers before the first load reads their
        // resources.
        startup();
        loadValuesFromResource(this.getSysPropsResource(), this.getSecurityPropsResource(), this.getLocalPropsResource());
        loadEdgeValuesFromResource(this.getEdgeSysPropsResource());
        // Runs after the initial load, so a UID already stored in any of the three gateway
        // resources is found and kept.
        initSystemUID();
    }

    private void initSystemUID() {
        String existingId = this.getPropertyValue(GatewaySystemProperties.SystemUID);
        // existingId is null when the key is absent and the property's default is null, or when
        // the stored value coerces to null; only then is a random UUID saved through the local
        // resource.
        if (existingId == null) {
            this.setLocalPropertyValue(GatewaySystemProperties.SystemUID, UUID.randomUUID().toString());
        }
    }

    public void addSystemPropsListener(SystemPropertiesListener listener) {
        propListeners.add(listener);
    }

    public void removeSystemPropsListener(SystemPropertiesListener listener) {
        propListeners.remove(listener);
    }

    public void addEdgeSystemPropsListener(SystemPropertiesListener listener) {
        edgePropListeners.add(listener);
    }

    public void removeEdgeSystemPropsListener(SystemPropertiesListener listener) {
        edgePropListeners.remove(listener);
    }

    /**
     * Returns the property's default when the key is absent; otherwise the stored object is
     * converted by PropertyUtils.coerce.
     */
    public <T> @Nullable T getPropertyValue(Property<T> property) {
        return getPropertyValueInternal(gatewayProps, property);
    }

    /**
     * @return the plaintext password used to protect error reports, or {@code Optional.empty()} if there is no password
     */
    public Optional<String> getErrorReportPassword() {
        // Null means no password value is stored and the property's default is null.
        SecretConfig secretConfig = this.getPropertyValue(GatewaySystemProperties.ErrorReportPassword);
        if (secretConfig == null) {
            return Optional.empty();
        }
        try {
            var secret = Secret.create(this.context, secretConfig);
            Plaintext plaintext = secret.getPlaintext();
            // The inner finally clears the plaintext even if getAsString throws; the returned
            // String is a separate value that clear does not touch.
            try {
                return Optional.of(plaintext.getAsString(StandardCharsets.UTF_8));
            } finally {
                // Save the plaintext value of the secret in-memory for the shortest time possible
                plaintext.clear();
            }
        } catch (SecretException e) {
            // A SecretException is logged and reported as Optional.empty(), the same result the
            // caller gets when no password is configured.
            logger.errorf("Unable to retrieve error report password from Secret Manager", e);
            return Optional.empty();
        }
    }

    /**
     * Only useful on Edge Gateways
     */
    public <T> @Nullable T getEdgePropertyValue(Property<T> property) {
        return getPropertyValueInternal(edgeProps, property);
    }

    /**
     * Return an immutable copy of the backing map.
     */
    public PropertyMap getPropertyValues() {
        // Later cache changes do not appear in the returned map.
        return new PropertyMap(this.gatewayProps);
    }

    public <T> void setPropertyValue(Property<T> property, T newPropValue) {
        // PROPS is checked first, so a property found in both sets goes to the system resource.
        // The cache is not touched here; it changes only through the handler's onChange reload.
        if (SystemPropertiesResource.PROPS.contains(property)) {
            try {
                SystemPropertiesResource newResource = getSysPropsResource();
                systemPropsResourceHandler.updateResource(newResource.copy(property, newPropValue));
            } catch (Exception e) {
                // Update failures are logged and swallowed, so the caller gets no signal that the
                // value was not saved.
                logger.error(EXCEPTION_MSG.formatted(property.getName()), e);
            }
        } else if (SecurityPropertiesResource.SECURITY_PROPS.contains(property)) {
            try {
                SecurityPropertiesResource newResource = getSecurityPropsResource();
                securityPropsResourceHandler.updateResource(newResource.copy(property, newPropValue));
            } catch (Exception e) {
                logger.error(EXCEPTION_MSG.formatted(property.getName()), e);
            }
        } else {
            // Properties of the local resource land here too; they must be written with
            // setLocalPropertyValue.
            throw new IllegalArgumentException("Property %s not a recognized system property.".formatted(property.getName()));
        }
    }

    /**
     * Only useful on Edge Gateways
     */
    public <T> void setEdgePropertyValue(Property<T> property, T newPropValue) {
        // Unlike setPropertyValue, there is no membership check; any property is copied into the
        // edge resource.
        try {
            EdgeSystemPropertiesResource newResource = getEdgeSysPropsResource();
            edgeSysPropsResourceHandler.updateResource(newResource.copy(property, newPropValue));
        } catch (Exception e) {
            logger.error(EXCEPTION_MSG.formatted(property.getName()), e);
        }
    }

    /**
     * Only useful on Edge Gateways
     */
    public void setNewEdgeTagProvider(String edgeTagProviderName) {
        try {
            this.setEdgePropertyValue(EdgeSystemProperties.TagProvider, edgeTagProviderName);
            // Writing edgeProps directly makes getEdgePropertyValue return the new name right
            // after this call.
            this.edgeProps.put(EdgeSystemProperties.TagProvider, edgeTagProviderName);
        } catch (Exception e) {
            logger.error(EXCEPTION_MSG.formatted("Edge Tag Provider"), e);
        }
    }

    /**
     * Using this method will only trigger a save (resource versioning, etc) once, even if multiple properties are changed.
     */
    public void setPropertyValues(List<PropertyValue> propValues) {
        // Values in neither set are silently dropped, unlike setPropertyValue, which throws for
        // them.
        List<PropertyValue> sysProps = propValues.stream()
                .filter(pv -> SystemPropertiesResource.PROPS.contains(pv.getProperty())).toList();
        if (!sysProps.isEmpty()) {
            SystemPropertiesResource sysPropertiesResource = getSysPropsResource();
            // Chaining copies gives one updateResource call per resource. For example, two system
            // values and one security value produce one system update and one security update
            // instead of three.
            for (PropertyValue propVal : sysProps) {
                sysPropertiesResource = sysPropertiesResource.copy(propVal.getProperty(), propVal.getValue());
            }
            try {
                // The system save is skipped when the merged properties equal the stored ones; the
                // security save below has no such check and always runs.
                if (!sysPropertiesResource.getProperties().equals(systemPropsResourceHandler.getResource().getProperties())) {
                    systemPropsResourceHandler.updateResource(sysPropertiesResource);
                }
            } catch (Exception e) {
                logger.error("Error attempting to save SystemPropertiesResource", e);
            }
        }
        List<PropertyValue> securityProps = propValues.stream()
                .filter(pv -> SecurityPropertiesResource.SECURITY_PROPS.contains(pv.getProperty())).toList();
        if (!securityProps.isEmpty()) {
            SecurityPropertiesResource securityPropertiesResource = getSecurityPropsResource();
            for (PropertyValue propVal : securityProps) {
                securityPropertiesResource = securityPropertiesResource.copy(propVal.getProperty(), propVal.getValue());
            }
            try {
                securityPropsResourceHandler.updateResource(securityPropertiesResource);
            } catch (Exception e) {
                logger.error("Error attempting to save SecurityPropertiesResource", e);
            }
        }
    }

    /**
     * No membership check is made, so any property can be written into the local resource.
     */
    public <T> void setLocalPropertyValue(Property<T> property, T newPropValue) {
        try {
            LocalSystemPropertiesResource localSysPropsResource = getLocalPropsResource();
            localSysPropsResourceHandler.updateResource(localSysPropsResource.copy(property, newPropValue));
            // Reached only if updateResource did not throw, so a failed save leaves the cache
            // unchanged.
            this.gatewayProps.put(property, newPropValue);
        } catch (Exception e) {
            logger.error(EXCEPTION_MSG.formatted(property.getName()), e);
        }
    }

    public String getSystemName() {
        // Can return null when no value is stored and SystemName has no default.
        return this.getPropertyValue(GatewaySystemProperties.SystemName);
    }

    private SystemPropertiesResource getSysPropsResource() {
        return systemPropsResourceHandler.getResource();
    }

    private LocalSystemPropertiesResource getLocalPropsResource() {
        return localSysPropsResourceHandler.getResource();
    }

    private SecurityPropertiesResource getSecurityPropsResource() {
        return securityPropsResourceHandler.getResource();
    }

    private EdgeSystemPropertiesResource getEdgeSysPropsResource() {
        return edgeSysPropsResourceHandler.getResource();
    }

    /**
     * Later putAll calls overwrite earlier ones, so local beats security and security beats
     * system. For example, if system holds SystemName "A" and local holds "B", the cache holds
     * "B".
     */
    private void loadValuesFromResource(SystemPropertiesResource sysProps,
                                        SecurityPropertiesResource securityProps,
                                        LocalSystemPropertiesResource localProps) {
        synchronized (gatewayProps) {
            gatewayProps.clear();
            gatewayProps.putAll(sysProps.getProperties());
            gatewayProps.putAll(securityProps.getProperties());
            gatewayProps.putAll(localProps.getProperties());
        }
    }

    private void loadEdgeValuesFromResource(EdgeSystemPropertiesResource edgeSysProps) {
        synchronized (edgeProps) {
            edgeProps.clear();
            edgeProps.putAll(edgeSysProps.getProperties());
        }
    }

    /**
     * containsKey is used instead of a null check on get, so a key explicitly mapped to null still
     * goes through coerce instead of falling back to the default.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getPropertyValueInternal(Map<Property<?>, Object> sourceMap, Property<T> property) {
        if (sourceMap.containsKey(property)) {
            return PropertyUtils.coerce(property, sourceMap.get(property));
        } else {
            return property.getDefaultValue();
        }
    }

    /**
     * Starts the handlers in declaration order; onShutdown stops them in the same order, not
     * reversed.
     */
    protected void onStartup() {
        systemPropsResourceHandler.startup();
        securityPropsResourceHandler.startup();
        localSysPropsResourceHandler.startup();
        edgeSysPropsResourceHandler.startup();
    }

    protected void onShutdown() {
        systemPropsResourceHandler.shutdown();
        securityPropsResourceHandler.shutdown();
        localSysPropsResourceHandler.shutdown();
        edgeSysPropsResourceHandler.shutdown();
    }

    /**
     * View a system properties map without letting the developer change which map we're viewing or
     * modify our backing map, while still providing type-safe fetch methods.
     */
    public static class PropertyMap {
        private final Map<Property<?>, Object> internalMap;

        /**
         * The HashMap copy is taken before wrapping, so later changes to the source map do not
         * show here and callers cannot change the source through this view.
         */
        public PropertyMap(Map<Property<?>, Object> sourceMap) {
            HashMap<Property<?>, Object> copy = new HashMap<>(sourceMap);
            internalMap = Collections.unmodifiableMap(copy);
        }

        /**
         * Uses the same absent-key default and coercion rules as the outer getters.
         */
        public <T> T get(Property<T> property) {
            return getPropertyValueInternal(internalMap, property);
        }
    }
}
