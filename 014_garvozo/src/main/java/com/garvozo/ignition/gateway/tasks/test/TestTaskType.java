/*
 * Defines the "test" task type, whose tasks wait in 250 ms steps until a configured delay has
 * passed, report progress and a status message after each step, then optionally throw. Its
 * settings live in table testtask_settings, one row per task record keyed by the record's id, and
 * are edited by a single wizard page. createInstance looks up that row and falls back to a 10
 * second delay with no failure when none exists. Progress can be saved and restored through a
 * state model holding the accumulated milliseconds, so a resumed task continues from where it
 * stopped.
 */
package com.garvozo.ignition.gateway.tasks.test;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tasks.AbstractTask;
import com.garvozo.ignition.gateway.tasks.AbstractTaskType;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.Task;
import com.garvozo.ignition.gateway.tasks.TaskContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.wicket.extensions.wizard.WizardModel;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SFieldFlags;

public class TestTaskType extends AbstractTaskType {
    public TestTaskType() {
        super("test", "test", "", true, true);
    }

    public boolean isPrivate() {
        return false;
    }

    public Task createInstance(GatewayContext context, GatewayTaskRecord gatewayRecord) {
        Settings settings = (Settings) findProfileSettingsRecord(context, gatewayRecord);
        // Without a settings record the task waits 10 seconds and does not fail.
        return new TestTask(UUID.randomUUID(), (settings == null ? 10 : settings.getDelaySec().intValue()), settings != null && settings.getFail());
    }

    public void buildWizardModel(WizardModel model, IModel<? extends List<? extends PersistentRecord>> dataModel) {
        model.add(new TestTaskSettingsPage("Settings", dataModel));
    }

    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return Settings.META;
    }

    public ReferenceField<GatewayTaskRecord> getSettingsRecordForeignKey() {
        return Settings.Profile;
    }

    public static class Settings extends PersistentRecord {
        public static final RecordMeta<Settings> META = new RecordMeta<>(Settings.class, "testtask_settings");

        /**
         * The primary key is the profile id, so each task record has at most one settings row.
         */
        public static LongField ProfileId = new LongField(META, "profileid", SFieldFlags.SPRIMARY_KEY);

        /**
         * Links each settings row to its GatewayTaskRecord through the profileid column.
         */
        public static ReferenceField<GatewayTaskRecord> Profile = new ReferenceField<>(META, GatewayTaskRecord.META, "profile", ProfileId);

        public static IntField TimeDelaySec = new IntField(META, "timedelaySec");

        public static BooleanField Fail = new BooleanField(META, "fail");

        public RecordMeta<?> getMeta() {
            return META;
        }

        public Integer getDelaySec() {
            return getInt(TimeDelaySec);
        }

        public void setDelaySec(Integer value) {
            setInt(TimeDelaySec, value);
        }

        public Boolean getFail() {
            return getBoolean(Fail);
        }

        public void setFail(boolean val) {
            setBoolean(Fail, val);
        }
    }

    protected class TestTask extends AbstractTask {
        long accumulatedTimeMS = 0;
        long targetTime;
        boolean fail;

        public TestTask(UUID id, int delaySec, boolean fail) {
            super(id);
            // Delays below 1 are raised to 1 second, e.g. 0 gives 1000 ms and 5 gives 5000 ms.
            targetTime = Math.max(1, delaySec) * 1000;
            this.fail = fail;
        }

        protected String getLoggerName() {
            return "TestTask";
        }

        protected void doTaskWork(TaskContext context) throws Exception {
            // The body runs at least once and the check uses <=, so with a 1000 ms target the
            // steps are 250, 500, 750, 1000, 1250 and the last reported percent is 1.25.
            do {
                Thread.sleep(250);
                accumulatedTimeMS += 250;

                context.updateCompletionPercent(TypeUtilities.toDouble(accumulatedTimeMS)/targetTime);
                context.updateStatusMessage(String.format("Current accumulated time: %s", accumulatedTimeMS));
            } while (accumulatedTimeMS <= targetTime && !isStopped());

            // The failure is raised whether the loop ended by reaching the target or by being
            // stopped.
            if (fail)
                throw new Exception("The task is set to fail.");
        }

        protected Optional<Task.TaskStateModel> getTaskStateModel() {
            // Snapshots the accumulated time so a suspended run can later resume from it.
            return Optional.of(new TestTaskStateModel(accumulatedTimeMS));
        }

        protected void applyTaskStateModel(Task.TaskStateModel model) {
            // Restores the saved time, so the next doTaskWork loop continues from it instead of
            // zero; any other model type fails this cast.
            accumulatedTimeMS = ((TestTaskStateModel)model).getValue();
        }

        @Override
        public List<Throwable> getErrors() {
            // Returns a new empty list on every call.
            return new ArrayList<>();
        }
    }

    /**
     * Carries a single long, the accumulated milliseconds of a test task.
     */
    protected static class TestTaskStateModel implements Task.TaskStateModel {
        private long value;

        public TestTaskStateModel(long currentTime) {
            value = currentTime;
        }

        public long getValue() {
            return value;
        }
    }
}
