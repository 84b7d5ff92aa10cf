package com.garvozo.ignition.gateway.services;

/**
 * Interface for a ModuleContext service registry facility.
 */
public interface ModuleServicesManager {

	/**
	 * Registers the service with the context under the specified class and notifies any consumers.
	 *
	 * @param serviceClass the class that represents the service
	 * @param service the implementation of the service
	 */
	void registerService(Class<? extends ModuleService> serviceClass, ModuleService service);

	/**
	 * Unregister and de-reference the service, and notify any consumers that the service is unavailable.
	 *
	 * @param serviceClass the class that represents the service
	 */
	void unregisterService(Class<? extends ModuleService> serviceClass);

	/**
	 * Gets the registered service for the specified class.
	 *
	 * @param serviceClass the class of the interested service
	 * @return the instance of the service
	 */
	<T extends ModuleService> T getService(Class<T> serviceClass);

	/**
	 * Subscribe to a service and be notified when it becomes available and unavailable. When the service
	 * is already available, the consumer will be notified immediately.
	 *
	 * @param serviceClass the class of the desired service
	 * @param consumer the consumer of the service
	 */
	void subscribe(Class<? extends ModuleService> serviceClass, ModuleServiceConsumer consumer);

	/**
	 * Unsubscribe to a service and take down all Subscriber service request references.
	 *
	 * @param serviceClass the class of the desired service
	 * @param consumer the consumer of the service
	 */
	void unsubscribe(Class<? extends ModuleService> serviceClass, ModuleServiceConsumer consumer);

	/**
	 * Notifies the consumers that the service is now available.
	 *
	 * @param service the service to notify
	 */
	void notifyServiceReady(ModuleService service);

	/**
	 * Notifies the consumers that the service is no longer available.
	 *
	 * @param service the service to notify
	 */
	void notifyServiceShutdown(ModuleService service);
}
