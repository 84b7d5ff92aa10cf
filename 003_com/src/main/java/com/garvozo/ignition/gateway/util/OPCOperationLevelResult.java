package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.model.values.QualityCode;

/**
 * Additional information about an OPC UA result. All OPC UA results contained a service
 * level "Status" value, as represented by {@link OPCServiceLevelResult}. Some responses
 * also contain their own, additional, operation-specific status values. This is
 * represented by the child interface.
 * <p>
 * As an example, if a batch of Read operations is used, the read operation itself can
 * have its own status, independent of the service level status. In other words, a
 * read operation could fail due to the permissions in the node, but the service level
 * status would still show "good" because the service itself succeeded.
 * <p>
 * This is the case for most responses; however, there is no standard, and server
 * implementations do differ here.
 */
public interface OPCOperationLevelResult extends OPCServiceLevelResult {
	/**
	 * Status of the individual operation, which can be bad even when getServiceLevelStatus is
	 * good.
	 */
	QualityCode getOperationLevelStatus();
}
