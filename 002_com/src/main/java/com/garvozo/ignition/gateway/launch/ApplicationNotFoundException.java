/*
 * Checked exception a launch handler throws when an application name is unknown.
 */
package com.garvozo.ignition.gateway.launch;

public class ApplicationNotFoundException extends Exception {
}
