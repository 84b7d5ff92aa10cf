/*
 * Task body for GatewayProgressManager.runAsyncTask; run returns a Serializable result or throws.
 */
package com.garvozo.ignition.gateway.clientcomm.progress;

import java.io.Serializable;

public interface GatewayProgressRunnable {

	Serializable run() throws Exception;
}
