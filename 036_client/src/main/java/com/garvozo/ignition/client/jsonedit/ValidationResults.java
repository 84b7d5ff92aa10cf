/*
 * Collects validation messages grouped by document node and keeps them in the order they were
 * added. An identical node and message pair is stored only once, which is judged by
 * ValidationError.equals. The accessors return the multimap's own views.
 */
package com.garvozo.ignition.client.jsonedit;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;

public class ValidationResults {

    /**
     * ArrayListMultimap keeps messages in order for each node but allows duplicate values, which
     * is why addError checks for an existing entry first.
     */
    private Multimap<DocumentNode, ValidationError> errors = ArrayListMultimap.create();

    public void addError(@Nonnull DocumentNode node, @Nonnull String errorMessage) {
        ValidationError newError = new ValidationError(node, errorMessage);
        // Adding the message "x" twice for the same node leaves a single entry, so the count stays
        // at 1.
        if (!errors.containsEntry(node, newError)) {
            errors.put(node, newError);
        }
    }

    public Set<DocumentNode> getNodesWithErrors() {
        return errors.keySet();
    }

    public Collection<ValidationError> getErrorsFor(DocumentNode node) {
        // A node with no errors gives an empty collection, not null.
        return errors.get(node);
    }

    public Collection<ValidationError> getAllErrors() {
        return errors.values();
    }

    public int getErrorCount() {
        // This counts messages, not nodes, so node A with two messages and node B with one gives
        // 3.
        return errors.size();
    }

    public static class ValidationError {
        @Nonnull
        public final DocumentNode node;
        @Nonnull
        public final String message;

        public ValidationError(DocumentNode node, String message) {
            this.node = node;
            this.message = message;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ValidationError that = (ValidationError) o;
            // Two errors are equal when both their node and their message are equal.
            return node.equals(that.node) &&
                message.equals(that.message);
        }

    }

}
