/*
 * Unchecked exception for qualified paths, with separate messages for unparseable text, a path
 * unfit for an operation, and a path missing a named component.
 */
package com.garvozo.ignition.common.exceptions;

import com.garvozo.ignition.common.QualifiedPath;

public class InvalidQualifiedPathException extends RuntimeException {


    public InvalidQualifiedPathException(String badPath) {
        super(String.format("Invalid path, cannot parse. Input path: '%s'", badPath));
    }

    public InvalidQualifiedPathException(QualifiedPath path) {
        super(String.format("The provided path is not valid for the operation. Path: '%s'", path));
    }

    /**
     * The message puts desiredId before the path, though it is the second parameter.
     */
    public InvalidQualifiedPathException(QualifiedPath path, String desiredId) {
        super(String.format("Invalid path, component '%s' is not present. Path: '%s'", desiredId, path));
    }
}
