package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.model.values.QualityCode;

/**
 * OPC UA Responses always have a service level status. The service
 * level status just means that the operation was sent and received by the
 * server. It does not necessarily imply that any of the operations were
 * successful, only that there was a successful back-and-forth over
 * the network.
 */
public interface OPCServiceLevelResult {
	/**
	 * A good value here says only that the request and response made it across, not that the
	 * operations inside succeeded.
	 */
	QualityCode getServiceLevelStatus();
}
