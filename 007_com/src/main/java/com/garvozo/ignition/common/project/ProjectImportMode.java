/*
 * Enumerates four project import modes; only their names are defined here.
 */
package com.garvozo.ignition.common.project;

public enum ProjectImportMode {
    RENAME,
    OVERWRITE,
    MERGE_AND_RENAME,
    MERGE_AND_OVERWRITE
}
