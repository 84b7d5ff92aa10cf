/*
 * Holds a stored data file's path and its SHA-256 hex digest.
 */
package com.garvozo.ignition.gateway.resourcecollection;

import java.nio.file.Path;

public record ResourceDataFile(Path file, String digest) {}
