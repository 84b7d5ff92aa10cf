/*
 * Enumerates the quick-start steps in display order and supplies each step's localized text from
 * resource bundle keys built from its name. Each step's completion state is stored in a StepRecord
 * row keyed by that step. isCompleted reads the row and caches a true result on the constant, and
 * markCompleted saves true through the execution manager. GsonAdapter turns a step into JSON and
 * picks the finished title once the step is complete.
 */
package com.garvozo.ignition.gateway.quickstart;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import fenmevik.dataset.SQuery;
import fenmevik.utils.SException;

public enum QuickStartStep {

    INSTALL,
    ENABLED,
    DESIGNER,
    PROJECT,
    SESSION;

    private static final LoggerEx LOG = QuickStart.LOG.createSubLogger("steps");

    /**
     * Immutable list in ordinal order, so getPosition equals a step's index in this list.
     */
    public static final List<QuickStartStep> VALUES = List.of(QuickStartStep.values());

    static final Set<QuickStartStep> AUTO_COMPLETED_STEPS = Set.of(INSTALL, ENABLED);

    /**
     * Held on the enum constant, so it is shared by every caller in the JVM. Once it is true, the
     * shown code never sets it back, and the database is no longer read.
     */
    private boolean completed = false;

    public int getPosition() {
        return ordinal();
    }

    @Nullable
    public String getTitle() {
        return getString("Title");
    }

    @Nullable
    public String getBody() {
        return getString("Body");
    }

    @Nullable
    public String getVideoUrl() {
        return getString("VideoUrl");
    }

    @Nullable
    public String getAction() {
        return getString("Action");
    }

    @Nullable
    public String getActionText() {
        return getString("ActionText");
    }

    @Nullable
    public String getActionUrl() {
        return getString("ActionUrl");
    }

    @Nullable
    public String getFinishedTitle() {
        return getString("FinishedTitle");
    }

    @Nullable
    private String getString(String key) {
        // Example: DESIGNER with key Title looks up quickStart.steps.DESIGNER.Title.
        return BundleUtil.get().getString("quickStart.steps." + name() + "." + key);
    }

    public Optional<StepRecord> getRecord(GatewayContext context) {
        SQuery<StepRecord> query = new SQuery<>(StepRecord.META)
            .eq(StepRecord.Name, this);

        return Optional.<StepRecord>ofNullable(context.getPersistenceInterface().queryOne(query));
    }

    public boolean isCompleted(GatewayContext context) {
        // A missing StepRecord throws IllegalStateException. A stored false is returned but
        // changes nothing, so the next call queries again.
        if (!completed) {
            return getRecord(context)
                .map(StepRecord::isCompleted)
                .map(recordState -> completed = recordState)
                .orElseThrow(IllegalStateException::new);
        } else {
            return completed;
        }
    }

    public void markCompleted(GatewayContext context) {
        // The save is handed to the execution manager instead of being done inline, so completed
        // becomes true only after that task has found and saved the row. If no row exists, nothing
        // is saved.
        if (!isCompleted(context)) {
            context.getExecutionManager().executeOnce(() -> {
                try {
                    getRecord(context).ifPresent(record -> {
                        record.setCompleted(true);
                        context.getPersistenceInterface().save(record);
                        completed = true;
                    });
                } catch (SException e) {
                    // An SException from the query or save is logged on a sub-logger named after
                    // the step and is not rethrown.
                    LOG.createSubLogger(name()).warnf("Unable to mark step as completed", e);
                }
            });
        }
    }

    static class GsonAdapter implements JsonSerializer<QuickStartStep> {
        private final GatewayContext context;

        GsonAdapter(GatewayContext context) {
            this.context = context;
        }

        @Override
        public JsonElement serialize(QuickStartStep step, Type type, JsonSerializationContext jsonContext) {
            JsonObject stepObj = new JsonObject();

            // Read once, so the chosen title and the completed property agree. It throws if the
            // step has no row.
            boolean completed = step.isCompleted(context);

            stepObj.addProperty("title", completed ? step.getFinishedTitle() : step.getTitle());
            stepObj.addProperty("body", step.getBody());
            stepObj.addProperty("videoUrl", step.getVideoUrl());
            stepObj.addProperty("action", step.getAction());
            stepObj.addProperty("actionText", step.getActionText());
            stepObj.addProperty("actionUrl", step.getActionUrl());
            stepObj.addProperty("completed", completed);

            return stepObj;
        }
    }
}
