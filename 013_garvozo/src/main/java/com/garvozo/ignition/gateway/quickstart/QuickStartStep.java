/*
 * Lists the quick start steps in a fixed order. Each step's text is looked up in the resource
 * bundle under "quickStart.steps.<NAME>.<Field>". Completion state is read from and written to the
 * single QuickStartConfig resource held by the gateway's quick start config handler. markCompleted
 * schedules that write on the execution manager and serializes it with a static lock. GsonAdapter
 * shapes a step into the JSON returned for the current step.
 */
package com.garvozo.ignition.gateway.quickstart;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jspecify.annotations.Nullable;

public enum QuickStartStep {
    INSTALL, ENABLED, DESIGNER, PROJECT, SESSION;

    /**
     * One lock is shared by all constants. Read-modify-write cycles on the one config resource,
     * started by different steps, therefore cannot interleave.
     */
    private static final Lock CONFIG_LOCK = new ReentrantLock();

    private static final LoggerEx LOG = QuickStart.LOG.createSubLogger("steps");

    /**
     * Immutable list in declaration order, which avoids the fresh array that values() returns on
     * each call.
     */
    public static final List<QuickStartStep> VALUES = List.of(values());

    static final Set<QuickStartStep> AUTO_COMPLETED_STEPS = Set.of(INSTALL, ENABLED);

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

    /**
     * Builds keys such as "quickStart.steps.PROJECT.ActionText" from the constant name plus the
     * suffix. The result is null when the bundle has no entry.
     */
    @Nullable
    private String getString(String s) {
        return BundleUtil.get().getString("quickStart.steps." + name() + "." + s);
    }

    private SingletonResourceHandler<QuickStartConfig> getConfigHandler() {
        return IgnitionGateway.get().getQuickStart().getConfigHandler();
    }

    /**
     * Matches config records by the enum constant's name. The first match wins, and the result is
     * empty when the config has no record for this step.
     */
    public Optional<QuickStartConfig.StepRecord> getStep() {
        return getConfigHandler().getResource().steps()
            .stream()
            .filter(step -> step.name().equals(name()))
            .findFirst();
    }

    /**
     * Throws IllegalStateException instead of returning false when the config has no record for
     * this step.
     */
    public boolean isCompleted() {
        return getStep()
            .map(QuickStartConfig.StepRecord::isCompleted)
            .orElseThrow(IllegalStateException::new);
    }

    /**
     * Checks completion on the calling thread and schedules nothing when the step is already done.
     * The scheduled task fetches the config again under the lock, so it updates the latest
     * resource. A failed push is only logged as a warning on a sub-logger named after the step.
     */
    public void markCompleted(GatewayContext context) {
        if (!isCompleted()) {
            context.getExecutionManager()
                .executeOnce(() -> {
                    CONFIG_LOCK.lock();
                    try {
                        QuickStartConfig config = getConfigHandler().getResource();
                        config.setCompleted(name());
                        getConfigHandler().updateResource(config);
                    } catch (PushException e) {
                        LOG.createSubLogger(name()).warnf("Unable to mark step as completed", e);
                    } finally {
                        CONFIG_LOCK.unlock();
                    }
                });
        }
    }

    public QuickStartConfig.StepRecord toStepRecord(boolean completed) {
        // The name stored here is the key that getStep later matches against.
        return new QuickStartConfig.StepRecord(completed, name());
    }


    static class GsonAdapter implements JsonSerializer<QuickStartStep> {

        @Override
        public JsonElement serialize(QuickStartStep step, Type type, JsonSerializationContext context) {
            JsonObject stepObj = new JsonObject();
            boolean completed = step.isCompleted();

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
