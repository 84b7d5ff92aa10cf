package com.garvozo.ignition.common.project;

/** Indicates which method is being used to publish changes to a project. */
@Deprecated
public enum ProjectPublishMode {

    Auto, // Project mode is to publish changes when made.
    Manual // Project mode is to only publish changes when the project is published
}
