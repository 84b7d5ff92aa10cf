package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.io.Serializable;

/**
 * A snapshot of named diagnostic values, collected from the parts of an object that implement
 * {@link Diagnosable}. Entries are stored in a path tree keyed by name; a sub-sample writes its entries beneath its
 * own name in the same tree, so the parts of a tag (actors, alarms, ...) each get their own folder.
 */
public class DiagnosticsSample implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by a sample and all of its sub-samples, so every entry lands in the same tree.
     */
    private final PathTree<StringPath, Diagnostic> diagnostics;
    /**
     * Path prefix for this sample's entries; ROOT for a top-level sample.
     */
    private final StringPath base;

    private DiagnosticsSample(PathTree<StringPath, Diagnostic> diagnostics, StringPath base) {
        this.diagnostics = diagnostics;
        this.base = base;
    }

    /**
     * Creates a new, empty sample.
     */
    public static DiagnosticsSample newSample() {
        return new DiagnosticsSample(new PathTree<>(), StringPath.ROOT);
    }

    /**
     * The tree of all diagnostics of this sample, sub-samples included. The tree is shared with the sample: entries
     * put into it are part of the sample.
     */
    public PathTree<StringPath, Diagnostic> getDiagnostics() {
        return diagnostics;
    }

    /**
     * Returns a sample whose entries are stored beneath the given name in this sample's tree.
     */
    public DiagnosticsSample getSubSample(String name) {
        // The tree is passed along, not copied, so the sub-sample writes into this same tree under
        // base extended by name. A sub-sample of a sub-sample nests one level further.
        return new DiagnosticsSample(diagnostics, StringPath.extend(base, name));
    }

    /**
     * Records a value at {@link DiagnosticLevel#INFO} level.
     */
    public void addInfo(String name, Object value) {
        addMessage(name, value, DiagnosticLevel.INFO);
    }

    /**
     * Records a value at {@link DiagnosticLevel#ERROR} level.
     */
    public void addError(String name, Object value) {
        addMessage(name, value, DiagnosticLevel.ERROR);
    }

    /**
     * Records a qualified value (value, quality and timestamp) at {@link DiagnosticLevel#INFO} level.
     */
    public void addValue(String name, QualifiedValue value) {
        addMessage(name, value, DiagnosticLevel.INFO);
    }

    /**
     * Records a value with the given level. A later entry with the same name replaces the earlier one.
     */
    public void addMessage(String name, Object value, DiagnosticLevel level) {
        // Keyed by the full path, so the same name used in two different sub-samples gives two
        // separate entries.
        diagnostics.put(StringPath.extend(base, name), new Diagnostic(level, value));
    }

    /**
     * Severity of a diagnostic. The constants travel by ordinal, so their order must not change.
     */
    public enum DiagnosticLevel {
        INFO,
        WARN,
        ERROR,
        FATAL
    }

    /**
     * A single diagnostic: a value and its level.
     */
    public static class Diagnostic implements Serializable {

        private static final long serialVersionUID = 1L;

        private final DiagnosticLevel level;
        private final Object value;

        public Diagnostic(DiagnosticLevel level, Object value) {
            this.level = level;
            this.value = value;
        }

        public DiagnosticLevel getLevel() {
            return level;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return level + ": " + value;
        }
    }
}
