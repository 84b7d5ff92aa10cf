/*
 * Supplier whose get may throw any Exception, checked ones included.
 */
package com.garvozo.ignition.launcher.common.utils;

@FunctionalInterface
public interface FragileSupplier<T> {
	T get() throws Exception;
}
