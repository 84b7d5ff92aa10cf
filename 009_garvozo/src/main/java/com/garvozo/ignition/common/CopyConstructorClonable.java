package com.garvozo.ignition.common;

/**
 * Marker interface for objects that can be cloned through a copy constructor taking a single argument of their own
 * type.
 */
public interface CopyConstructorClonable {

}
