/*
 * Gateway configuration page that lists task records through the extension point framework, using
 * the task manager from the web application's gateway context as its extension point manager. On
 * top of the inherited table it adds a run action on each non-immediate row, a confirmation before
 * delete, an edit action only for editable records, and three computed columns for repeat, next
 * run and state. Running a one-shot task rewrites its own stored record to Immediate. Running a
 * scheduled or on-demand task instead stores a forced Immediate copy built by duplicateTask.
 * Either way the persistence interface is then notified of the updated or added record.
 */
package com.garvozo.ignition.gateway.tasks;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.ExtensionPointPage;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.components.actions.EditRecordAction;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Extension point task configuration table page.
 */
public abstract class AbstractTaskPage extends ExtensionPointPage<GatewayTaskRecord>
{
    private final Pair<String, String> menuLocation;

    public AbstractTaskPage(IConfigPage configPage, Pair<String, String> menuLocation) {
        super(configPage);
        this.menuLocation = menuLocation;
    }
    /**
     * Resolves the task manager on every call from the Wicket application bound to the current
     * thread, so it must be called within that application's context.
     */
    protected TaskManager getTaskManager()
    {
        IgnitionWebApp app = (IgnitionWebApp)Application.get();
        GatewayContext context = app.getContext();
        return context.getTaskManager();
    }


    @Override
    protected ExtensionPointManager getExtensionPointManager() {
        return getTaskManager();
    }

    @Override
    protected RecordMeta<GatewayTaskRecord> getRecordMeta()
    {
        return GatewayTaskRecord.META;
    }

    @Override
    protected boolean isFeedbackEnabled() { return true; }

    @Override
    public Pair<String, String> getMenuLocation()
    {
        return menuLocation;
    }

    /**
     * Returning null leaves the row without an edit action.
     */
    @Override
    protected WebMarkupContainer newEditRecordAction(String id, final GatewayTaskRecord record) {
        //no edit action for types without a registered extension point
        String extPtName = record.getString(getExtensionPointTypeField());
        if (getExtensionPointManager().getExtensionPoint(extPtName) == null)
            return null;

        //forced records are not editable
        if (record.isForced())
            return null;

        // The extension point is looked up again when the panel is built, with the name captured
        // from the row.
        return new EditRecordAction<GatewayTaskRecord>(id, configPage, getActionParentPanel(), record) {

            @Override
            protected ConfigPanel createPanel(GatewayTaskRecord main)
            {
                // The main record always comes first; the array holds two entries only when a sub
                // record is found, otherwise just the main record.
                PersistentRecord sub = AbstractTaskPage.this.findSubRecord(main);
                PersistentRecord[] records = null;
                if (sub == null)
                {
                    records = new PersistentRecord[] { main };
                }
                else
                {
                    records = new PersistentRecord[] { main, sub };
                }
                return AbstractTaskPage.this.getExtensionPointManager().getExtensionPoint(extPtName).newRecordConfigPanel(records, getConfigPage(), getParentPanel());
            }

        };

    }

    @Override
    protected void addRecordInstanceActions(RepeatingView view, final GatewayTaskRecord record)
    {
        super.addRecordInstanceActions(view, record);

        // Mode and id are captured when the row is built; the job reloads the record by id in a
        // fresh session, so it changes the stored record rather than the row's instance.
        final ScheduleMode mode = record.getMode();
        final Long id = record.getId();
        IConfirmedTask runTask = new IConfirmedTask() {
            @Override
            public Class<? extends Page> execute(Component owner)
                throws Exception {
                IgnitionWebApp app = (IgnitionWebApp)Application.get();
                GatewayContext context = app.getContext();
                PersistenceInterface pi = context.getPersistenceInterface();

                PersistenceSession session = null;
                try {
                    session = pi.getSession();
                    GatewayTaskRecord editableRecord = session.find(GatewayTaskRecord.META, id);
                    // Only these four modes are handled; for any other mode nothing changes and
                    // the session is simply closed in the finally block.
                    if (ScheduleMode.AtDelay.equals(mode) ||
                        ScheduleMode.AtTime.equals(mode)) {
                        //switch the one-shot task to immediate
                        editableRecord.setSchedule(null);
                        editableRecord.setMode(ScheduleMode.Immediate);
                        // Commit and close before notifying, and null the reference so the finally
                        // block does not close the session a second time.
                        session.commitAndDetachDataSet();
                        session.close();
                        session = null;
                        pi.notifyRecordUpdated(editableRecord);
                    } else if (ScheduleMode.OnDemand.equals(mode) ||
                               ScheduleMode.Scheduled.equals(mode)) {
                        //this is a scheduled task or on-demand task, so clone the task record and run the copy
                        GatewayTaskRecord dup =
                            duplicateTask(pi, editableRecord);

                        // Same order as the one-shot branch: commit, close, clear the reference,
                        // then announce the added copy.
                        session.commitAndDetachDataSet();
                        session.close();
                        session = null;
                        pi.notifyRecordAdded(
                            dup);
                    }
                } catch (Exception e) {
                    // Any failure is shown as page feedback instead of being thrown, and the job
                    // still returns null.
                    AbstractTaskPage.this.error(e.getMessage());
                } finally {
                    if (session != null) {
                        session.close();
                    }
                }

                return null;
            }
        };
        // This first model is always replaced below: AtDelay and AtTime use the OneShot message
        // key, every other mode the general key.
        LenientResourceModel msgModel = new LenientResourceModel("Config.Tasks.Table.RunAction.Message");
        if (ScheduleMode.AtDelay.equals(mode) ||
            ScheduleMode.AtTime.equals(mode)) {
            msgModel = new LenientResourceModel("Config.Tasks.Table.RunAction.Message.OneShot");
        } else {
            msgModel = new LenientResourceModel("Config.Tasks.Table.RunAction.Message");
        }
        ConfirmationPanel confirmPanel = new ConfirmationPanel(configPage, getActionParentPanel(), runTask,
                                                               new LenientResourceModel("Config.Tasks.Table.RunAction.Title"),
                                                               msgModel);

        // Opens the shared confirmation panel, whose confirm step runs runTask; the label comes
        // from the resource bundle and no CSS class is set.
        AbstractRecordInstanceAction<GatewayTaskRecord> runAction =
            new AbstractRecordInstanceAction<GatewayTaskRecord>(view.newChildId(), configPage, this, record){
                @Override
                protected ConfigPanel createPanel(GatewayTaskRecord record) {
                    return confirmPanel;
                }

                @Override
                public IModel getLabel()
                {
                    return new Model<>(BundleUtil.get().getString("Config.Tasks.Table.RunAction"));
                }

                @Override
                protected String getCssClass()
                {
                    return null;
                }
            };
        // The action is built for every row but added only when the mode is not Immediate.
        if(!ScheduleMode.Immediate.equals(record.getMode()))
            view.add(runAction);

    }

    @Override
    protected WebMarkupContainer newDeleteRecordAction(String id, final GatewayTaskRecord record)
    {
        // Title and message come from resource keys, with the given defaults when a key is
        // missing, and both are formatted with the record type noun and record name; for example
        // the default "Delete %s" with noun "Task" and name "Backup" gives "Delete Task", since
        // String.format ignores the extra argument.
        return new RecordActionTableDelete(id, configPage, getActionParentPanel(), record) {

            @Override
            public ConfigPanel createPanel(GatewayTaskRecord record)
            {
                String noun = getRecordTypeNoun(this);
                String name = RecordMeta.getRecordName(record);
                String title  = getString("RecordActionTable.DeleteRecordAction.ConfirmTitle", null, "Delete %s");
                title = String.format(title, noun, name);
                String message = getString("Config.Tasks.DeleteMessage", null, "Are you sure?");
                message = String.format(message, noun, name);
                return new ConfirmationPanel(configPage, parentPanel, this, title, message);
            }
        };
    }

    @Override
    protected List<RecordActionTable.ICalculatedField<GatewayTaskRecord>> getCalculatedFields()
    {
        RecordActionTable.ICalculatedField<GatewayTaskRecord> repeats = new RecordActionTable.ICalculatedField<GatewayTaskRecord>() {

            @Override
            public String getHeaderKey()
            {
                return "Config.Tasks.Table.RepeatHeader";
            }

            @Override
            public Object getFieldvalue(GatewayTaskRecord record)
            {
                // True only for Scheduled mode; every other mode shows as not repeating.
                return record.getMode()==ScheduleMode.Scheduled;
            }
        };

        RecordActionTable.ICalculatedField<GatewayTaskRecord> nextSch = new RecordActionTable.ICalculatedField<GatewayTaskRecord>() {

            @Override
            public String getHeaderKey()
            {
                return "Config.Tasks.Table.NextScheduled";
            }

            @Override
            public Object getFieldvalue(GatewayTaskRecord record)
            {
                // A start time that is already past means the task has begun, so the column shows
                // its progress rather than a time.
                TaskStatus taskStatus = getTaskManager().getTaskStatus(record.getId());
                Date start = taskStatus == null ? null : taskStatus.getStartTime();
                if(start != null && start.before(new Date()))
                {
                    TaskState taskState = taskStatus.getState();
                    // A suspended task shows "On resume", a terminal state shows blank, and any
                    // other state shows "Running".
                    if(taskState == TaskState.Suspended) return "On resume";
                    if(taskState.isTerminal())return "";
                    return "Running";
                }
                // Reached when there is no status or the start lies in the future; for example a
                // start of 10:00 checked at 09:00 returns that Date, while an on-demand task shows
                // the bundle text instead.
                if (ScheduleMode.OnDemand.equals(record.getMode())) {
                    return BundleUtil.get().getString("Config.Tasks.Table.NextScheduled.OnDemand");
                }

                // May be null when the manager has no status for the record.
                return start;
            }
        };


        RecordActionTable.ICalculatedField<GatewayTaskRecord> state = new RecordActionTable.ICalculatedField<GatewayTaskRecord>() {

            @Override
            public String getHeaderKey()
            {
                return "Config.Tasks.Table.State";
            }

            @Override
            public Object getFieldvalue(GatewayTaskRecord record)
            {
                TaskState currentState = null;
                // With no status from the manager the state is taken from the record: on-demand
                // gives Stopped, a suspended record gives Suspended, and anything else gives
                // Errored.
                TaskStatus s = getTaskManager().getTaskStatus(record.getId());
                if(s==null)
                    if (ScheduleMode.OnDemand.equals(record.getMode())) {
                        currentState = TaskState.Stopped;
                    } else if (record.isSuspended()) {
                        currentState = TaskState.Suspended;
                    } else {
                        currentState = TaskState.Errored;
                    }
                else
                    currentState = s.getState();
                return  currentState;

            }
        };
        // The table shows these columns in this order: repeat, next scheduled, state.
        return Arrays.asList(repeats, nextSch, state);

    }

    /**
     * Builds a new record by passing the original's data set to createNew, then copies only the
     * type, task id and owner id. It points the parent id at the original and marks the copy
     * Immediate with no schedule. For example "Nightly Backup" becomes "Nightly Backup (forced)".
     * Being forced, the copy gets no edit action in the table.
     */
    public static GatewayTaskRecord duplicateTask(PersistenceInterface pi, GatewayTaskRecord original) throws Exception {
        GatewayTaskRecord dup = pi.createNew(GatewayTaskRecord.META, original.getDataSet());

        //set the dup's settings: immediate and forced
        dup.setString(GatewayTaskRecord.Type, original.getString(GatewayTaskRecord.Type));
        dup.setMode(ScheduleMode.Immediate);
        dup.setSchedule(null);
        dup.setName(original.getName()+" (forced)");
        dup.setTaskId(original.getTaskId());
        dup.setOwnerId(original.getOwnerId());
        dup.setParentId(original.getId());
        dup.setForced(true);
        return dup;
    }
}
