package com.garvozo.ignition.gateway.serviceconnector;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.licensing.LicenseState;

import org.jspecify.annotations.Nullable;

public interface ServiceConnector {

	/**
	 * Returns an instance of {@link HealthCheck} that can be used to report on the status of the connector.
	 * <p>
	 * The health check state will be {@link com.codahale.metrics.health.HealthCheck.Result#isHealthy() healthy} while a
	 * connector is starting up or running. Otherwise, for example, while a connector has shut down or experienced an
	 * unrecoverable error, the result will not be healthy.
	 *
	 * @return an instance of {@link HealthCheck} for reporting the connector's status
	 */
	HealthCheck getHealthCheck();

	/**
	 * A null license state is allowed here and in onLicenseStateChange, so implementations must
	 * not assume a license is known at startup.
	 */
	void onStartup(@Nullable LicenseState licenseState) throws Exception;

	void onShutdown() throws Exception;

	void onLicenseStateChange(@Nullable LicenseState state);

	/**
	 * Typed by connector so a listener registered for one extension point receives that point's
	 * own connector type without casting.
	 */
	interface StateListener<T extends ServiceConnector> {
		void onStarted(T connector);

		void onShutdown(T connector);
	}
}
