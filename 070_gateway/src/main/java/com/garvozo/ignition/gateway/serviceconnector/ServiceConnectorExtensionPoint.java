package com.garvozo.ignition.gateway.serviceconnector;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;

/**
 * An extension point to allow for modules to provide connections to third-party services. For example, a module might
 * register an extension point that connects Ignition to a particular MQTT server.
 * <p>
 * Implementors of this extension point will need to provide settings for configuring each service that they want to
 * make available. Implementors will also need to return an instance of their service's {@link ServiceConnector}
 * interface from their {@link #createServiceConnector(DecodedResource) createServiceConnector} method.
 *
 * @param <S> The specific type of this {@link ServiceConnectorExtensionPoint}
 * @param <C> The specific type of this {@link ServiceConnectorExtensionPoint}'s corresponding
 *            {@link ServiceConnector} type
 */
public abstract class ServiceConnectorExtensionPoint<S, C extends ServiceConnector> extends
		AbstractExtensionPoint<S> {
	/**
	 * Shared by every subclass; resourceType() is final and always returns this, so all service
	 * connectors live under one resource type.
	 */
	public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "service-connector");

	private final String moduleId;

	/**
	 * The module id is stored as given and exposed through moduleId(); nothing here checks it for
	 * null or blank.
	 */
	public ServiceConnectorExtensionPoint(String typeId, String nameKey, String descriptionKey, String moduleId) {
		super(typeId, nameKey, descriptionKey);
		this.moduleId = moduleId;
	}

	/**
	 * Returns the {@link ResourceType} declared by the {@link ServiceConnector} system, this is always
	 * <code>ignition:service-connector</code>
	 *
	 * @return {@link ResourceType} for the {@link ServiceConnectorManager}
	 */
	@Override
	public final ResourceType resourceType() {
		return RESOURCE_TYPE;
	}

	/**
	 * Final so subclasses cannot report a module other than the one passed to the constructor.
	 */
	public final String moduleId() {
		return moduleId;
	}

	/**
	 * Creates a new {@link ServiceConnector} of the specific type that will be issued a decoded
	 * {@link ExtensionPointConfig}. For example, if your module is registering a service connector for MQTT connections
	 * and you supply it a configuration, you would want to return the same MQTT object that instantiated from that
	 * configuration.
	 *
	 * @param wrappedResource resource configuration parsed to the correct class indicated through the
	 *                        {@link ExtensionPointConfig}
	 * @return subclass of {@link ServiceConnector} for the service connection
	 */
	public abstract C createServiceConnector(DecodedResource<ExtensionPointConfig<ServiceConnectorProfile, ?>> wrappedResource);
}
