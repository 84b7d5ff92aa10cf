package com.garvozo.ignition.gateway.services;

/**
 * Interface tag for a Service that a ModuleContext can export to
 * other Ignition modules. Services are used to expose module API.
 *
 * @see ModuleServicesManager
 * @see ModuleServiceConsumer
 */
public interface ModuleService {

}
