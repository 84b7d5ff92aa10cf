/*
 * Gives an editing model access to the property set being configured.
 */
package com.garvozo.ignition.common.config;

public interface PropertyEditModel {

    PropertySet getConfiguration();
}
