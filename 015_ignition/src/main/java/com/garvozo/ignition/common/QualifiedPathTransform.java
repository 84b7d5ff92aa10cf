/*
 * Single-method contract that maps one QualifiedPath to another, so a lambda can supply the
 * mapping.
 */
package com.garvozo.ignition.common;

@FunctionalInterface
public interface QualifiedPathTransform {
    QualifiedPath transform(QualifiedPath input);
}
