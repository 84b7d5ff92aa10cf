/*
 * Declares a package-private enum of three domain kinds for the ssl package.
 */
package com.garvozo.ignition.launcher.workstation.ssl;

enum DomainType { UNKNOWN, ICANN, PRIVATE }
