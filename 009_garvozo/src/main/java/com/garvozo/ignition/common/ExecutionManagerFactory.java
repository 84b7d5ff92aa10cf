package com.garvozo.ignition.common;

import com.garvozo.ignition.common.execution.ExecutionManager;

/**
 * Provides a factory interface for a class that will produce {@link ExecutionManager} instances.
 */
public interface ExecutionManagerFactory {

	/**
	 * Creates a new {@link ExecutionManager} using the given parameters.
	 * 
	 * @param name the name of the execution manager.
	 * @param threadCount the number of threads the manager should have. 
	 * @return an {@link ExecutionManager}
	 */
	public ExecutionManager createExecutionManager(String name, int threadCount);
}
