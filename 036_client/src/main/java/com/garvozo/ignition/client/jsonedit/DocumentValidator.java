/*
 * A callback that checks one node and records its findings in the results.
 */
package com.garvozo.ignition.client.jsonedit;

@FunctionalInterface
public interface DocumentValidator {

    void validate(DocumentNode node, ValidationResults results);

}
