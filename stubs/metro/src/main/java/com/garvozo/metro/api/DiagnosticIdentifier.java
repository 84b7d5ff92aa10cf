// Stands in for com.garvozo.metro.api.DiagnosticIdentifier of the gateway network library.
package com.garvozo.metro.api;

import java.util.Objects;

/**
 * Names a kind of message for diagnostics: the system and task it belongs to, what it does, and the
 * queue it was sent from.
 */
public class DiagnosticIdentifier {
    private String system = "";
    private String task = "";
    private String description = "";
    private String sourceQueue;

    public static DiagnosticIdentifier create() {
        return new DiagnosticIdentifier();
    }

    /**
     * The identifier that an intent class's {@link IntentInfo} gives, or one named after the
     * intent when it has none.
     */
    public static DiagnosticIdentifier forIntent(String intentName, Class<?> intentClass) {
        IntentInfo info = intentClass == null ? null : intentClass.getAnnotation(IntentInfo.class);
        if (info == null) {
            return create().task(intentName);
        }
        return create().system(info.system()).task(info.task().isEmpty() ? intentName : info.task())
            .description(info.description());
    }

    public DiagnosticIdentifier system(String system) {
        this.system = Objects.requireNonNullElse(system, "");
        return this;
    }

    public DiagnosticIdentifier task(String task) {
        this.task = Objects.requireNonNullElse(task, "");
        return this;
    }

    public DiagnosticIdentifier description(String description) {
        this.description = Objects.requireNonNullElse(description, "");
        return this;
    }

    public DiagnosticIdentifier sourceQueue(String sourceQueue) {
        this.sourceQueue = sourceQueue;
        return this;
    }

    public String getSystem() {
        return system;
    }

    public String getTask() {
        return task;
    }

    public String getDescription() {
        return description;
    }

    public String getSourceQueue() {
        return sourceQueue;
    }

    /**
     * "system - task", or whichever of the two is set.
     */
    public String toFriendlyName() {
        if (system.isEmpty()) {
            return task;
        }
        return task.isEmpty() ? system : system + " - " + task;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DiagnosticIdentifier d && system.equals(d.system) && task.equals(d.task)
            && description.equals(d.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(system, task, description);
    }

    @Override
    public String toString() {
        return toFriendlyName();
    }
}
