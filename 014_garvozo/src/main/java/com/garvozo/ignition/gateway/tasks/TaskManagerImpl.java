/*
 * Keeps one TaskExecution per persisted GatewayTaskRecord in scheduledTasks, and runs each one in
 * one of three ways: right away, after a delay through the gateway execution manager, or on a cron
 * pattern through a cron4j Scheduler. Record listeners keep that map in step with added, updated
 * and deleted records. A redundancy listener suspends or resumes every task as the node's activity
 * level changes. setup must run before startup, which restores running or waiting tasks from a
 * file written by shutdown and schedules the rest from their records. Status events are stored as
 * records, trimmed to roughly the newest 100 ids, and served from a newest-first cache.
 */
package com.garvozo.ignition.gateway.tasks;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.tasks.web.TaskScheduleStep;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import it.sauronsoftware.cron4j.Predictor;
import it.sauronsoftware.cron4j.Scheduler;
import it.sauronsoftware.cron4j.SchedulingPattern;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SQuery;

public class TaskManagerImpl implements TaskManager, RedundancyStateListener {

	/**
	 * Caps both the in-memory event cache length and the number of event rows kept by
	 * trimTaskEventTable.
	 */
	private static final int MAX_HISTORY_SIZE = 100;
	/**
	 * Resolved against the gateway data directory; shutdown writes it and startup reads it, then
	 * deletes it.
	 */
	private static final String SAVED_TASKS_FILE = ".taskstate";
	
	LoggerEx logger = LoggerEx.newBuilder().build("Gateway.TaskManager");
	GatewayContext context;
	/**
	 * Keyed by the lowercase "owner_type" string from taskKey, so lookups ignore case.
	 */
	Map<String, TaskType> registeredTypes = Collections.synchronizedMap(new HashMap<String, TaskType>());
	Scheduler scheduler;
	/**
	 * Keyed by record id; compound check-then-act steps in suspend, resume, cancel and
	 * getTaskStatus hold this map's own lock.
	 */
	final Map<Long, TaskExecution> scheduledTasks = Collections.synchronizedMap(new HashMap<Long, TaskExecution>());
	/**
	 * Records that arrive while the node is not active wait here until redundancyStateChanged
	 * reports Active.
	 */
	List<GatewayTaskRecord> quarantine = new ArrayList<GatewayTaskRecord>();

	// The timeout in milliseconds for task cancellation and suspension.
	long taskCancelTimeoutMS = 5000;
	/**
	 * Set inside synchronized(this) in startup, so registerTaskType only reschedules records once
	 * startup has done its own initial scheduling pass.
	 */
	volatile boolean started = false;

	/**
	 * When an update arrives for a type that cannot be cancelled, cancelTask leaves the entry in
	 * place, and scheduleTask then reschedules that same execution with the new record.
	 */
	RecordListenerAdapter<GatewayTaskRecord> recordListener = new RecordListenerAdapter<GatewayTaskRecord>() {

		public void recordAdded(GatewayTaskRecord record) {
			logger.debugf("Task record '%s' added.", record.getId());
			scheduleTask(record);
		}

		public void recordUpdated(GatewayTaskRecord record) {
			logger.debugf("Task record '%s' updated.", record.getId());
			cancelTask(record.getId());
			scheduleTask(record);
		}

		public void recordDeleted(KeyValue key) {
			cancelTask(key.getAsLong());
		}
	};

	public TaskManagerImpl() {
		// Every instance of this scheduler reports the same fixed guid.
		scheduler = new Scheduler() {
			public Object getGuid() {
				return "taskmanager";
			}
		};
	}

	/**
	 * A schema update failure is only logged; the listeners are still registered.
	 */
	public void setup(GatewayContext context) {
		this.context = context;

		try {
			context.getSchemaUpdater().updatePersistentRecords(GatewayTaskRecord.META);
		} catch (Exception e) {
			logger.errorf("Error starting gateway task manager.", e);
		}

		GatewayTaskRecord.META.addRecordListener(recordListener);
		TaskStatusEventRecord.META.addRecordListener(taskEventListener);

		context.getRedundancyManager().addRedundancyStateListener(this);
	}

	@SuppressWarnings("unchecked")
	public void startup() throws Exception {

		// Event rows are trimmed before any task runs, and this clears the event cache.
		context.getSchemaUpdater().updatePersistentRecords(GatewayTaskRecord.META, TaskStatusEventRecord.META);
		trimTaskEventTable();

		File taskFile = context.getSystemManager().getDataDir().toPath().resolve(SAVED_TASKS_FILE).toFile();
		Map<Long, PersistentTaskExecution> saveMap = new HashMap<>();
		if (taskFile.exists()) {
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(taskFile));
				// The unchecked cast matches the ArrayList of PersistentTaskExecution that
				// shutdown serializes.
				ArrayList<PersistentTaskExecution> saveList = (ArrayList<PersistentTaskExecution>) SerializationUtils.deserialize(bis);
				if (saveList != null) {
					saveList.forEach(persistentTask -> {
						saveMap.put(persistentTask.getId(), persistentTask);
					});
				}
			} catch (Exception e) {
				logger.error("Could not load serialized tasks from disk", e);
			} finally {
			    // deserialize can throw sneaky exception; close quietly
			    IOUtils.closeQuietly(bis);
			}
			// The file is deleted whether or not loading succeeded, so the same saved state is not
			// restored on a later startup.
			if (!taskFile.delete()) {
				logger.debugf("Task file %s not deleted.", taskFile.getName());
			}
		}

		scheduler.start();

		// A registerTaskType call racing with this block either finishes first and leaves
		// scheduling to this loop, or runs afterwards and sees started set.
		synchronized (this) {
			started = true;

			List<GatewayTaskRecord> taskRecords = context.getPersistenceInterface().query(new SQuery<GatewayTaskRecord>(GatewayTaskRecord.META));

			for (GatewayTaskRecord r : taskRecords) {
				// A record with saved state is rebuilt with its saved state, previous state and
				// suspend state and an expected start of now. It is only put in the map; it is
				// neither launched nor given a schedule id here.
				if (saveMap.containsKey(r.getId())) {
					PersistentTaskExecution pt = saveMap.get(r.getId());
					TaskExecution te = new TaskExecution(pt.getTaskType(), pt.isOneShot(), r);
					te.setSuspendState(pt.getSuspendState());
					te.setState(pt.getState());
					pt.getPreviousState().ifPresent(taskState -> te.setPreviousState(taskState));
					te.updateExpectedStartDate(new Date());
					te.updateCompletionPercent(pt.getCurrentCompletionPercent());
					te.updateStatusMessage(pt.getCurrentMessage());
					scheduledTasks.put(te.getId(), te);
				} else {
					scheduleTask(r);
				}
			}

			saveMap.clear();
		}
	}

	public void shutdown() {
		// Listeners are removed first, so no record change can alter the task map while it is
		// being saved.
		GatewayTaskRecord.META.removeRecordListener(recordListener);
		TaskStatusEventRecord.META.removeRecordListener(taskEventListener);
		context.getRedundancyManager().removeRedundancyStateListener(this);

		quarantine.clear();

		List<TaskStatus> allTasks = getTaskStatus();

		File taskFile = context.getSystemManager().getDataDir().toPath().resolve(SAVED_TASKS_FILE).toFile();

		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(taskFile));
			ArrayList<PersistentTaskExecution> saveList = new ArrayList<>();

			// Tasks in Running or Waiting state are saved. So are tasks whose previous state was
			// one of those, for example a task suspended mid-run, whose state is Suspended and
			// whose previous state is Running.
			for (TaskStatus theTask : allTasks) {
				if ((TaskState.Running == theTask.getState()) || (TaskState.Waiting == theTask.getState())) {
					// The cast holds because every value in scheduledTasks is a TaskExecution.
					TaskExecution te = (TaskExecution) theTask;
					saveList.add(convertTask(te));
				} else if (theTask.getPreviousState().isPresent()) {
					TaskState previousState = theTask.getPreviousState().get();
					if ((TaskState.Running == previousState) || (TaskState.Waiting == previousState)) {
						TaskExecution te = (TaskExecution) theTask;
						saveList.add(convertTask(te));
					}
				}
			}

			SerializationUtils.serialize(saveList, bos);
			bos.flush();
		} catch (IOException e) {
			logger.error("Could not serialize tasks to disk", e);
		} finally {
		    // serialize can throw sneaky exception; close quietly
		    IOUtils.closeQuietly(bos);
		}

		// Stopping is attempted only on a started scheduler, and an IllegalStateException from
		// stop is logged rather than thrown.
		if (scheduler.isStarted()) {
			try {
				scheduler.stop();
			} catch (IllegalStateException e) {
				logger.error("Could not stop scheduler", e);
			}
		}
		started = false;
	}

	public List<TaskStatus> getTaskStatus() {
		// Copying the values needs the map's own lock, because iterating a synchronized map's
		// views is not otherwise atomic.
		synchronized (scheduledTasks) {
			ArrayList<TaskStatus> list = new ArrayList<>(scheduledTasks.values());
			return list;
		}
	}

	public TaskStatus getTaskStatus(Long taskId) {
		return scheduledTasks.get(taskId);
	}

	/**
	 * Returns the cached list itself when it exists. Otherwise it loads every event, highest id
	 * first, into a new cache. If the query fails, the cache stays null, the caller gets an empty
	 * list, and the next call retries.
	 */
	public List<TaskStatusEvent> getTaskEvents() {

		long start = System.currentTimeMillis();

		synchronized (this) {
			if (taskEventCache != null)
				return taskEventCache;
		}

		try {
			List<TaskStatusEventRecord> query =
					context.getPersistenceInterface().query(new SQuery<TaskStatusEventRecord>(TaskStatusEventRecord.META).descending(TaskStatusEventRecord.Id));
			taskEventCache = new LinkedList<>(query.stream().map(TaskStatusEventRecord::getEvent).collect(Collectors.toList()));
		} catch (Exception e) {
			logger.error("Error querying task event status.", e);
		}

		logger.debugf("Retrieved %d task event records in %s.", (taskEventCache == null ? 0 : taskEventCache.size()), FormatUtil.formatDurationSince(start));

		return (taskEventCache == null ? Collections.emptyList() : taskEventCache);
	}

	int histEventCounter = 0;
	List<TaskStatusEvent> taskEventCache = null;

	/**
	 * Only changes an already built cache. The new event goes to the front unless an equal event
	 * is present, and the tail is cut back to MAX_HISTORY_SIZE. While the cache is null, the next
	 * getTaskEvents loads the event from the database instead.
	 */
	private void updateCache(TaskStatusEventRecord record) {
		TaskStatusEvent event = record.getEvent();

		synchronized (this) {
			if (taskEventCache != null) {
				if (!taskEventCache.contains(event)) {
					taskEventCache.add(0, event);
					while (taskEventCache.size() > MAX_HISTORY_SIZE)
						taskEventCache.remove(taskEventCache.size() - 1);
				}
			}
		}
	}

	/**
	 * Fires when reportStatusEvent calls notifyRecordAdded.
	 */
	RecordListenerAdapter<TaskStatusEventRecord> taskEventListener = new RecordListenerAdapter<TaskStatusEventRecord>() {
		@Override
		public void recordAdded(TaskStatusEventRecord record) {
			updateCache(record);
		}
	};

	/**
	 * Saves the event as a record, then notifies listeners so updateCache puts it in the cache.
	 */
	private void reportStatusEvent(TaskStatusEvent event) {

		try {
			TaskStatusEventRecord rec = context.getPersistenceInterface().createNew(TaskStatusEventRecord.META);
			rec.setFrom(event);
			context.getPersistenceInterface().save(rec);
			context.getPersistenceInterface().notifyRecordAdded(rec);
		} catch (Exception e) {
			logger.error("Error storing task status event.", e);
		}

		// The post-increment compares the old value, so a trim runs when the counter reaches 51,
		// which is once per 52 events after each reset.
		if (histEventCounter++ > 50) {
			trimTaskEventTable();
			histEventCounter = 0;
		}
	}

	/**
	 * When there are more than MAX_HISTORY_SIZE rows, deletes those whose id is more than 100
	 * below the highest. With ids 1 to 150, ids below 50 go and 101 rows remain; with gaps in the
	 * ids, fewer remain.
	 */
	protected void trimTaskEventTable() {
		try (PersistenceSession session = context.getPersistenceInterface().getSession()) {
			int cnt = TypeUtilities.toInteger(session.getDBInterface().runScalarQuery("select count(*) from " + TaskStatusEventRecord.META.getTableName()));
			if (cnt > MAX_HISTORY_SIZE) {
				session.getDBInterface().runUpdateQuery(String.format("delete from %s where %s < (select max(%s)-%d from %s)", TaskStatusEventRecord.META.getTableName(),
						TaskStatusEventRecord.Id.getColumnName(), TaskStatusEventRecord.Id.getColumnName(), MAX_HISTORY_SIZE, TaskStatusEventRecord.META.getTableName()));
			}
		} catch (Exception e) {
			logger.error("Error performing task event table maintenance.", e);
		}

		// Clearing the cache forces the next getTaskEvents to reload from the trimmed table.
		synchronized (this) {
			taskEventCache = null;
		}
	}

	public TaskSettings createNewTask(String ownerId, String typeId) {
		return TaskSettings.createNew(context, ownerId, typeId);
	}

	/**
	 * The settings schema is updated first; if that throws, the type is not registered. Only a
	 * first registration after startup schedules that owner and type's records, since scheduleTask
	 * skips records whose type is unknown.
	 */
	@SuppressWarnings("unchecked")
	public void registerTaskType(TaskType type) {

		try {
			if (type.getSettingsRecordType() != null) {
				context.getSchemaUpdater().updatePersistentRecords(type.getSettingsRecordType());
			}

			synchronized (this) {
				if (registeredTypes.put(taskKey(type), type) == null) {
					// This is the first time this has been registered, re-schedule tasks associated with it.
					if (started) {
						List<GatewayTaskRecord> taskRecords = context.getPersistenceInterface()
								.query(new SQuery<GatewayTaskRecord>(GatewayTaskRecord.META).eq(GatewayTaskRecord.OWNERID, type.ownerId()).eq(GatewayTaskRecord.TASKID, type.typeId()));
						logger.debugf("Task type '%s' registered, will load %d tasks associated with it.", taskKey(type), (taskRecords == null ? 0 : taskRecords.size()));
						for (GatewayTaskRecord r : taskRecords) {
							scheduleTask(r);
						}
					}
				}
			}
		}

		catch (Exception e) {
			logger.error(String.format("Error registering task type '%s/%s'. Task type will not be available.", type.ownerId(), type.typeId()), e);
		}
	}

	public void unregisterTaskType(TaskType type) {
		// The two-argument remove deletes the entry only if it maps to this exact instance.
		// Executions already scheduled are left running.
		registeredTypes.remove(taskKey(type), type);
	}

	public List<TaskType> getRegisteredTypes(boolean allowPrivate) {
		return new ArrayList<TaskType>(allowPrivate ? registeredTypes.values() : registeredTypes.values().stream().filter(t -> !t.isPrivate()).collect(Collectors.toList()));
	}

	public TaskType getType(String owner, String typeId) {
		return registeredTypes.get(taskKey(owner, typeId));
	}

	public TaskType getTask(String ownerId, String typeId) {
		return registeredTypes.get(taskKey(ownerId, typeId));
	}

	/**
	 * A Scheduled task has its pending delayed future or cron entry removed, is marked Suspended,
	 * has its record persisted as suspended, and returns at once. A Running or Waiting task is
	 * marked Suspended under the lock, and the task instance is then asked to suspend outside it.
	 * Any other state fails.
	 */
	public boolean suspendTask(Long taskId) {

		String err = null;
		TaskExecution t;
		synchronized (scheduledTasks) {
			t = scheduledTasks.get(taskId);
			if (t == null) {
				err = "Task not found.";
			} else if (!t.getType().canSuspend()) {
				err = "Task does not support suspension.";
			} else {
				if (t.getState() == TaskState.Scheduled) {
					if (t.getScheduleId() == null) {
						// Cancelling with interruption also stops a launch that has already begun
						// on the executor thread.
						t.getDelayedTaskHandle().ifPresent(future -> {
							future.cancel(true);
						});
					} else {
						scheduler.deschedule(t.getScheduleId());
					}
					t.setScheduleId(null);
					t.setPreviousState(t.getState());
					t.setState(TaskState.Suspended);

					// Persisting the flag lets scheduleTask, and resumeTask's record check, tell
					// this kind of suspension from a mid-run one.
					GatewayTaskRecord record =
							context.getPersistenceInterface().queryOne(new SQuery<GatewayTaskRecord>(GatewayTaskRecord.META).eq(GatewayTaskRecord.ID, taskId));
					record.setSuspended(true);
					context.getPersistenceInterface().save(record);
					return true;
				} else if (t.getState() == TaskState.Running || t.getState() == TaskState.Waiting) {
					t.setPreviousState(t.getState());
					t.setState(TaskState.Suspended);
				} else {
					err = "Task is in a state that cannot be suspended.";
				}
			}

			// Clearing t skips the suspend call on any error path.
			if (err != null) {
				t = null;
			}
		}

		// Runs outside the map lock, so waiting up to taskCancelTimeoutMS does not block other
		// task operations.
		if (t != null) {
			try {
				t.suspend(taskCancelTimeoutMS);
			} catch (TimeoutException te) {
				err = String.format("The task took longer than the allowed timeout of %d ms.", taskCancelTimeoutMS);
			} catch (Exception e) {
				logger.error("Error attempting to suspend task id '" + taskId.toString() + "'", e);
			}
		}

		if (err != null) {
			logger.warnf("Attempt to suspend task id '%s' failed, reason: %s", taskId, err);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Checks are done under the map lock. A record still flagged as suspended came from the
	 * Scheduled path: the flag is cleared and the task is scheduled again. Otherwise the task was
	 * suspended mid-run and TaskExecution.resume restarts it.
	 */
	public boolean resumeTask(Long taskId) {
		TaskExecution t;
		synchronized (scheduledTasks) {
			t = scheduledTasks.get(taskId);

			String err = null;
			if (t == null) {
				err = "Task not found.";
			} else if (!t.getType().canSuspend()) {
				err = "Task does not support suspension.";
			} else if (t.getState() != TaskState.Suspended) {
				err = "Task is not currently suspended.";
			}

			if (err != null) {
				logger.warnf("Attempt to resume task id '%s' failed, reason: %s", taskId, err);
				return false;
			}
		}

		if (t != null) {
			GatewayTaskRecord record =
					context.getPersistenceInterface().queryOne(new SQuery<GatewayTaskRecord>(GatewayTaskRecord.META).eq(GatewayTaskRecord.ID, taskId));
			if (record.isSuspended()) {
				record.setSuspended(false);
				context.getPersistenceInterface().save(record);

				// scheduleTask reuses the existing entry without resetting its state, so the state
				// is set here first.
				t.setState(TaskState.Scheduled);
				scheduleTask(record);
			} else {
				t.resume();
			}
		}

		return true;
	}

	/**
	 * The entry leaves the map before the instance is cancelled, so isTaskValid fails from then on
	 * and any later launch attempt goes to markTaskExecutionFinished instead of running.
	 */
	public boolean cancelTask(Long taskId) {

		TaskExecution t;
		synchronized (scheduledTasks) {
			t = scheduledTasks.get(taskId);
			if (t == null) {
				logger.warnf("Attempt to cancel task id '%s' failed, reason: Task not found.", taskId);
				return false;
			} else if (!t.getType().canCancel()) {
				logger.warnf("Attempt to cancel task id '%s' failed, reason: Task does not allow cancel.", taskId);
				return false;
			}

			scheduledTasks.remove(taskId);
			if (t.getScheduleId() != null)
				scheduler.deschedule(t.getScheduleId());
			// The pending delayed launch is cancelled without interrupting a launch already in
			// progress.
			t.getDelayedTaskHandle().ifPresent(future -> future.cancel(false));
		}

		logger.debugf("Attempting to cancel task id '%s'...", taskId);
		// Runs outside the map lock; a failure or timeout in the task's cancel returns false, but
		// the entry stays removed.
		try {
			t.cancel(taskCancelTimeoutMS);
			logger.debugf("Task id '%s' canceled successfully.", taskId);
			return true;
		} catch (Exception e) {
			logger.error("Unable to cancel task '" + taskId.toString() + "'", e);
			return false;
		}
	}

	public void deleteTask(Long taskId) {
		// deleteTaskRecord's delete notification also reaches recordListener, which calls
		// cancelTask for the same id.
		cancelTask(taskId);
		deleteTaskRecord(taskId);
	}

	protected String taskKey(TaskType type) {
		return taskKey(type.ownerId(), type.typeId());
	}

	protected String taskKey(String ownerId, String typeId) {
		// For example, owner "Sys" and type "Backup" give "sys_backup".
		return String.format("%s_%s", ownerId, typeId).toLowerCase();
	}

	public ExtensionPointType getExtensionPoint(String typeId) {
		// Matches typeId against each registered type's key ignoring case, and returns null when
		// none matches.
		return registeredTypes.values().stream().filter(tt -> taskKey(tt).equalsIgnoreCase(typeId)).findFirst().map(TaskExtensionPointType::new).orElse(null);
	}

	public List<? extends ExtensionPointType> getExtensionPoints() {
		return registeredTypes.values().stream().map(TaskExtensionPointType::new).collect(Collectors.toList());
	}

	/**
	 * Within one session, deletes the type's settings record (found through its foreign key to the
	 * task record), then the task record. It then notifies listeners and commits. Failures are
	 * logged, and the map entry is still removed.
	 */
	protected void deleteTaskRecord(Long id) {

		try (PersistenceSession session = context.getPersistenceInterface().getSession()) {

			GatewayTaskRecord rec = session.queryOne(new SQuery<GatewayTaskRecord>(GatewayTaskRecord.META).eq(GatewayTaskRecord.ID, id));
			TaskType tt = (rec == null ? null : getTask(rec.getOwnerId(), rec.getTaskId()));

			if (tt != null && tt.getSettingsRecordType() != null) {
				RecordMeta<? extends PersistentRecord> rm = tt.getSettingsRecordType();
				PersistentRecord child = session.queryOne(new SQuery<PersistentRecord>(rm).eq(tt.getSettingsRecordForeignKey(), rec));
				if (child != null)
					child.deleteRecord();
			}

			if (rec != null) {
				// The key is built before deleteRecord, while the record still holds its values.
				KeyValue key = new KeyValue(rec);
				rec.deleteRecord();
				context.getPersistenceInterface().notifyRecordDeleted(GatewayTaskRecord.META, key);
			}

			session.commit();

			logger.debugf("Successfully deleted task record '%s'", id);
		} catch (Exception e) {
			logger.errorf("Error deleting task record '%s'.", id, e);
		}

		// The map entry is dropped 10 seconds later, so for that time the task still appears in
		// getTaskStatus.
		context.getExecutionManager().executeOnce(() -> scheduledTasks.remove(id), 10000L);
	}

	/**
	 * Returns early in four cases: a node that is not active quarantines the record, a redundant
	 * backup skips it, an unregistered type waits for registerTaskType, and OnDemand records are
	 * never scheduled here. An existing execution is reused with the new record and has its cron
	 * entry removed before scheduling again.
	 */
	protected void scheduleTask(GatewayTaskRecord record) {

		RedundancyManager rm = context.getRedundancyManager();
		if (!rm.isActive()) {
			quarantine.add(record);
			return;
		} else if (!rm.isMaster()) {
			logger.debugf("Task '%s/%s' is not allowed to execute on a redundant backup", record.getOwnerId(), record.getTaskId());
			return;
		}

		ScheduleMode mode = record.getMode();
		String schedule = record.getSchedule();

		TaskType taskType = getTask(record.getOwnerId(), record.getTaskId());

		if (taskType == null) {
			logger.debugf("Cannot find task type '%s/%s'. Task will not be executed.", record.getOwnerId(), record.getTaskId());
			return;
		} else if (ScheduleMode.OnDemand.equals(mode)) {
			logger.debugf("Task '%s/%s' is set to On Demand. This task must be triggered manually by the user.", record.getOwnerId(), record.getTaskId());
			return;
		}

		TaskExecution te;
		if (scheduledTasks.containsKey(record.getId())) {
			logger.debugf("Task '%s/%s' already registered for execution, it will be rescheduled.", record.getOwnerId(), record.getTaskId());
			te = scheduledTasks.get(record.getId());
			te.updateRecord(record);
			if (te.getScheduleId() != null) {
				scheduler.deschedule(te.getScheduleId());
				te.setScheduleId(null);
			}
		} else {
			// Only Scheduled mode repeats; Immediate, AtDelay, AtTime and a null mode all give a
			// one-shot whose record is deleted after it finishes.
			te = new TaskExecution(taskType, mode != ScheduleMode.Scheduled, record);
			scheduledTasks.put(te.getId(), te);
		}

		// A suspended record still gets a map entry, marked Suspended, but is not launched.
		if (record.isSuspended()) {
			logger.debugf("Task '%s/%s' is currently suspended.", record.getOwnerId(), record.getTaskId());
			te.setState(TaskState.Suspended);
			return;
		}

		// A null mode or blank schedule falls back to immediate execution.
		if (mode == null || StringUtils.isBlank(schedule) || mode == ScheduleMode.Immediate) {
			logger.debugf("(id=%s) Will schedule for immediate execution", te.getId());
			te.updateExpectedStartDate(new Date());
			launchTask(te);
		} else if (mode == ScheduleMode.AtDelay || mode == ScheduleMode.AtTime) {
			long delay;

			// A known start time, such as one restored at startup, is reused. A time already past
			// still waits 1 ms; for example, a start 5000 ms ago gives a delay of 1.
			if (te.getStartTime() != null) {
				delay = Math.max(te.getStartTime().getTime() - System.currentTimeMillis(), 1);
			} else {
				Long timeValue;
				if (mode == ScheduleMode.AtDelay) {
					TaskScheduleStep.DelayModel delayModel = TaskScheduleStep.DelayModel.fromString(schedule);
					// The schedule string holds a delay and its unit; for example, 2 minutes gives
					// now plus 120000 ms.
					timeValue = System.currentTimeMillis() + delayModel.getDelayUnits().toMillis(TypeUtilities.toLong(delayModel.getDelay()));
				} else {
					// For AtTime the schedule string is an absolute time in epoch milliseconds.
					timeValue = TypeUtilities.toLong(schedule);
				}
				delay = Math.max(timeValue - System.currentTimeMillis(), 1);
				te.updateExpectedStartDate(new Date(timeValue));
			}

			logger.debugf("(id=%s) Will schedule for execution in %s ms", te.getId(), delay);
			ScheduledFuture<?> future = context.getExecutionManager().executeOnce(() -> launchTask(te), delay, TimeUnit.MILLISECONDS);
			te.setDelayedTaskHandle(future);
		} else {
			try {
				logger.debugf("(id=%s) Will schedule for execution with pattern '%s'", te.getId(), schedule);
				// The Predictor gives the next time the pattern matches, for display. If the
				// pattern is invalid, the error is logged and the execution stays in the map with
				// no schedule id.
				String sid = scheduler.schedule(schedule, te);
				te.updateExpectedStartDate(new Predictor(schedule).nextMatchingDate());
				te.setScheduleId(sid);
			} catch (Exception e) {
				Object[] args = {record.getId(), schedule, e};
				logger.errorf("Invalid pattern for task '%s'. Pattern: %s", args);
			}
		}
	}

	/**
	 * A one-shot has its record deleted, which later drops it from the map. A recurring task gets
	 * its progress reset, its next run date predicted, and is marked stale so the next execute
	 * builds a fresh instance. When the scheduler returns no pattern, the task is left as it is.
	 */
	protected void markTaskExecutionFinished(TaskExecution te) {
		logger.debugf("The task execution for task id '%s' has completed in %s. One shot? %s", te.getId(), FormatUtil.formatDurationSince(te.getStartTime().getTime()), te.isOneShot());
		if (te.isOneShot()) {
			deleteTaskRecord(te.getId());
		} else {
			SchedulingPattern p = scheduler.getSchedulingPattern(te.getScheduleId());
			if (p != null) {
				te.updateExpectedStartDate(new Predictor(p).nextMatchingDate());
				te.updateCompletionPercent(0);
				te.updateStatusMessage("");
				te.setStale(true);
				te.setState(TaskState.Scheduled);
			}
		}
	}

	/**
	 * Removal from the map by cancel or delete invalidates pending launches as well as terminal
	 * states.
	 */
	protected boolean isTaskValid(TaskExecution te) {
		return !te.getState().isTerminal() && scheduledTasks.containsKey(te.getId());
	}

	protected void launchTask(TaskExecution te) {
		if (isTaskValid(te) && scheduler != null) {
			// The scheduler runs TaskExecution.execute on its own thread.
			scheduler.launch(te);
		} else {
			markTaskExecutionFinished(te);
		}
	}

	@Override
	public void redundancyStateChanged(RedundancyState newState) {
		if (ActivityLevel.Active == newState.getActivityLevel()) {
			scheduledTasks.values().forEach(theTask -> resumeTask(theTask.getId()));
			quarantine.forEach(taskRecord -> scheduleTask(taskRecord));
			quarantine.clear();
		} else if (ActivityLevel.Undecided != newState.getActivityLevel()) {
			scheduledTasks.values().forEach(theTask -> suspendTask(theTask.getId()));
		}
	}

	@Override
	public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {
		// Connection status changes are not used here.
	}

	/**
	 * Copies the fields shutdown needs to rebuild the execution at the next startup; Optional
	 * values are copied only when present.
	 */
	private PersistentTaskExecution convertTask(TaskExecution te) {

		PersistentTaskExecution savedTask = new PersistentTaskExecution(te.getUUID(), te.getTaskType(), te.isOneShot(), te.getRecord());
		savedTask.setCompletionPercent(te.getCurrentCompletionPercent());
		savedTask.setCurrentMessage(te.getCurrentMessage());
		savedTask.setState(te.getState());
		te.getPreviousState().ifPresent(previousState -> savedTask.setPreviousState(previousState));
		savedTask.setStartTime(te.getStartTime());
		te.getSuspendState().ifPresent(suspendState -> savedTask.setSuspendState(suspendState));

		return savedTask;
	}

	/**
	 * Wraps one task record as a cron4j task. It is also the context handed to the task instance
	 * and the status object returned to callers. getId returns the record id, while getUUID
	 * returns a random id made for each execution object.
	 */
	protected class TaskExecution extends it.sauronsoftware.cron4j.Task implements TaskContext, TaskStatus {

		UUID id;
		/**
		 * Created lazily by execute or resume through the type's createInstance.
		 */
		com.garvozo.ignition.gateway.tasks.Task task;
		TaskType type;
		GatewayTaskRecord record;
		boolean oneShot;
		/**
		 * When true, the next execute discards the old instance and creates a new one.
		 */
		boolean isStale;
		/**
		 * Non-null only while a cron pattern schedule is registered with the scheduler.
		 */
		String scheduleId;
		/**
		 * This stays empty until a suspend or a restore sets it.
		 */
		Optional<com.garvozo.ignition.gateway.tasks.Task.TaskStateModel> suspendState = Optional.empty();
		Date startDate = null;
		volatile TaskState currentState = TaskState.Scheduled;
		Optional<TaskState> previousState = Optional.empty();
		/**
		 * Present only for AtDelay and AtTime launches, so suspend and cancel can stop the pending
		 * launch.
		 */
		Optional<ScheduledFuture<?>> delayedTaskHandle = Optional.empty();

		String currentMessage = "";
		double currentPct = 0;

		public TaskExecution(TaskType type, boolean oneShot, GatewayTaskRecord record) {
			this.id = UUID.randomUUID();
			this.type = type;
			this.oneShot = oneShot;
			this.record = record;
		}

		public UUID getUUID() {
			return id;
		}

		public Long getId() {
			return record.getId();
		}

		public TaskType getTaskType() {
			return type;
		}

		public String getName() {
			return record.getName();
		}

		public String getCurrentMessage() {
			return currentMessage;
		}

		public double getCurrentCompletionPercent() {
			return currentPct;
		}

		public Date getStartTime() {
			return startDate;
		}

		public void updateExpectedStartDate(Date date) {
			this.startDate = date;
		}

		@Override
		public synchronized TaskState getState() {
			return currentState;
		}

		protected synchronized void setState(TaskState state) {
			this.currentState = state;
		}

		@Override
		public synchronized Optional<TaskState> getPreviousState() {
			return previousState;
		}

		public synchronized void setPreviousState(TaskState previousState) {
			this.previousState = Optional.of(previousState);
		}

		public void setScheduleId(String scheduleId) {
			this.scheduleId = scheduleId;
		}

		public String getScheduleId() {
			return scheduleId;
		}

		public TaskType getType() {
			return type;
		}

		public com.garvozo.ignition.gateway.tasks.Task getTask() {
			return task;
		}

		public GatewayTaskRecord getRecord() {
			return record;
		}

		public void updateRecord(GatewayTaskRecord record) {
			this.record = record;
		}

		public boolean isStale() {
			return isStale;
		}

		public void setStale(boolean isStale) {
			this.isStale = isStale;
		}

		public void reportStatusEvent(TaskStatusEvent event) {
			TaskManagerImpl.this.reportStatusEvent(event);
		}

		public boolean isOneShot() {
			return oneShot;
		}

		/**
		 * The state becomes Suspended before the task is asked, so execute's final check does not
		 * overwrite it as Completed. A failure marks the task Errored and is rethrown to
		 * suspendTask.
		 */
		public void suspend(long timeout) throws Exception {
			try {
				setState(TaskState.Suspended);
				suspendState = task.suspend(timeout);
			} catch (Exception e) {
				setState(TaskState.Errored);
				throw e;
			}
		}

		/**
		 * An execution no longer in the map is marked Completed instead. An instance is created
		 * when there is none, for example after a restore from disk. It is then given its saved
		 * suspend state and relaunched.
		 */
		public void resume() {
			if (!isTaskValid(this)) {
				logger.warnf("(id=%s) Attempted to resume task that is no longer valid.", id);
				setState(TaskState.Completed);
				return;
			}

			if (task == null) {
				try {
					task = instantiateTask();
				} catch (Exception e) {
					logger.error("Could not create new task instance upon resume", e);
				}
			}
			task.resume(suspendState.orElse(null));
			setState(TaskState.Scheduled);
			launchTask(this);
		}

		/**
		 * With no instance created yet, there is nothing to stop.
		 */
		public void cancel(long timeout) throws Exception {
			if (task != null) {
				task.cancel(timeout);
			}
		}

		protected Task instantiateTask() throws Exception {
			try {
				return type.createInstance(context, record);
			} catch (Exception e) {
				throw new Exception(String.format("Unable to instantiate task type '%s/%s'.", type.ownerId(), type.typeId()), e);
			}
		}

		@Override
		public void execute(TaskExecutionContext taskExecutionContext) throws RuntimeException {

			startDate = new Date();
			long start = System.currentTimeMillis();
			logger.debugf("(id=%s) Starting/resuming task execution.", id);
			try {
				if (task == null || getState().isTerminal() || isStale()) {
					task = instantiateTask();
					setStale(false); // now it's no longer stale
				}

				setState(TaskState.Running);
				task.run(this);

				if (!(getState() == TaskState.Waiting || getState() == TaskState.Suspended || getState().isTerminal())) {
					if (!task.getErrors().isEmpty()) {
						setState(TaskState.Errored);
					} else {
						setState(TaskState.Completed);
					}
				}
			} catch (Exception e) {
				logger.errorf("Task id '%s' failed with error.", id, e);
				setState(TaskState.Errored);
			}

			logger.debugf("(id=%s) Task execution finished in %s, task state: %s", id, FormatUtil.formatDurationSince(start), getState());

			if (getState().isTerminal()) {
				markTaskExecutionFinished(this);
			}
		}

		@Override
		public void updateStatusMessage(String message) {
			this.currentMessage = message;
		}

		@Override
		public void updateCompletionPercent(double pct) {
			// Only the upper bound is enforced: 1.5 is stored as 1.0, while a negative value is
			// kept as given.
			double v = Math.min(pct, 1);
			this.currentPct = v;
		}

		public boolean supportsCompletenessTracking() {
			return true;
		}

		public boolean supportsStatusTracking() {
			return true;
		}

		public GatewayContext getGatewayContext() {
			return TaskManagerImpl.this.context;
		}

		/**
		 * Called by a Waiting task to be launched again, unless it has since been cancelled or
		 * ended.
		 */
		public void resumeTask() {
			logger.debugf("(id=%s) Task has requested that it be re-awoken.", id);
			if (isTaskValid(this)) {
				setState(TaskState.Scheduled);
				launchTask(this);
			} else {
				logger.warnf("(id=%s) Attempted to awaken task that is no longer valid.", id);
			}
		}

		public void yieldExecution() {
			logger.debugf("(id=%s) Task is yielding execution.", id);
			// Waiting makes execute skip its completion step, so the instance survives until
			// resumeTask relaunches it.
			setState(TaskState.Waiting);
		}

		public Optional<ScheduledFuture<?>> getDelayedTaskHandle() {
			return delayedTaskHandle;
		}

		public void setDelayedTaskHandle(ScheduledFuture<?> delayedTaskHandle) {
			this.delayedTaskHandle = Optional.of(delayedTaskHandle);
		}

		public Optional<Task.TaskStateModel> getSuspendState() {
			return suspendState;
		}

		public void setSuspendState(Task.TaskStateModel suspendState) {
			this.suspendState = Optional.ofNullable(suspendState);
		}
	}
}
