package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.Serializable;

/**
 * RedundantTasks are bundles of code that are executed on both the Master and
 * the Backup in a redundancy configuration. This allows for mirroring of config
 * operations.
 * 
 * These should be used only when it is essential that both systems complete the
 * same operation.
 * 
 *
 */
public interface RedundantTask extends Serializable {
	
	/***************************************************************************
	 * 
	 * Execute the given task on the local system.
	 * 
	 * @param context The GatewayContext of the running gateway.
	 * @return The result of the execution, if any.
	 * @throws Exception If the operation fails for whatever reason.
	 */
	public Serializable execute(GatewayContext context)
	throws Exception;
}
