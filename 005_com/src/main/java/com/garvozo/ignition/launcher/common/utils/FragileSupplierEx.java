/*
 * Supplier whose get may throw the checked exception type U.
 */
package com.garvozo.ignition.launcher.common.utils;

public interface FragileSupplierEx<T, U extends Exception> {
	T get() throws U;
}
