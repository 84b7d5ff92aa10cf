/*
 * Plain carrier of a watcher's scan state and last scan timing.
 */
package com.garvozo.ignition.gateway.resourcecollection;

public record ScanInformation(boolean scanActive, long lastScanTimestamp, long lastScanDuration) {}
