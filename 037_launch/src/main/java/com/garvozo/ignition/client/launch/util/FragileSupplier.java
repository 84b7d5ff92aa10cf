package com.garvozo.ignition.client.launch.util;

/**
 * Represents a supplier, may fail, of results.
 *
 * There is no requirement that a new or distinct result be returned each
 * time the supplier is invoked.
 *
 */
@FunctionalInterface
public interface FragileSupplier<T> {
	/**
	 * Gets a result.
	 *
	 * @return a result
	 */
	T get() throws Exception;
}
