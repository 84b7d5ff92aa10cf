/*
 * Queues state update tasks for a backup node, first in a memory buffer and then as one serialized
 * file per task in a folder, with each file named by provider uid and revision. addTask only
 * appends to memory; a periodic flush registered in startup writes buffered tasks to files and
 * deletes files queued in toDelete. getNextTasks drops entries at or below the requested revision
 * and returns the next batch, or the OUT_OF_DATE sentinel when revisions do not follow on. When
 * the file footprint passes the limit, a write fails or loading fails, all tasks are discarded and
 * none are stored until updateUID switches to a new uid.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync;

import com.codahale.metrics.Gauge;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.cluster.ClusterUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.LinkedList;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DiskSyncManager implements StateSyncManager {

    private static final String DISK_FLUSH_OWNER = "Redundancy";
    private static final String DISK_FLUSH_TASK = "Sync Task Disk Writer";
    /**
     * Rate handed to the execution manager when registering the periodic executeDiskFlush.
     */
    private static final int DISK_FLUSH_RATE = 1000;
    /**
     * Soft cap on file bytes gathered by one getNextTasks call; a batch may pass it by one entry,
     * and memory tasks add nothing to the count.
     */
    private static final long DESIRED_TASK_BATCH_SIZE_BYTES = 100000;

    private GatewayContext context;
    private File parentFolder;
    private String uid = null;
    /**
     * Default of 100 MiB; the constructor and updateSettings replace it.
     */
    private long maxDiskBytes = 100 * 1024 * 1024;

    /**
     * Monitor held whenever fileEntries, toDelete or memoryBuffer are read or changed.
     */
    private Object entryLock = new Object();
    /**
     * Tasks already moved to disk, oldest revision first: sorted when loaded, then appended in the
     * order the memory buffer is flushed.
     */
    private LinkedList<FileEntry> fileEntries = new LinkedList<FileEntry>();
    /**
     * Entries whose files are removed by the next executeDiskFlush rather than by the code that
     * queued them.
     */
    private LinkedList<FileEntry> toDelete = new LinkedList<FileEntry>();
    /**
     * Tasks added since the last flush, in arrival order, so each was added after every disk
     * entry's task.
     */
    private LinkedList<StateUpdateTask> memoryBuffer = new LinkedList<StateUpdateTask>();
    /**
     * Sum of sizeBytes over fileEntries, compared with maxDiskBytes after each write.
     */
    private long currentFileFootprintBytes = 0;

    private Logger logger;
    /**
     * When true, addTask drops tasks and the flush stops taking from memory; setting it true also
     * discards every queued task.
     */
    private boolean doesntMakeSense = false;
    /**
     * When true, entries passed over by getNextTasks leave the list but their files stay on disk.
     */
    private boolean dontDeleteAfterForward = false;

    public DiskSyncManager(GatewayContext context, File folder, String uid, long maxDiskMB) {
        this.context = context;
        this.uid = uid;
        this.parentFolder = folder;
        this.logger = LogManager.getLogger("Redundancy.State.DiskSyncManager");
        // For example, 100 MB gives 104857600 bytes.
        maxDiskBytes = maxDiskMB * 1024L * 1024L;
    }

    protected GatewayContext getContext() {
        return context;
    }

    public void setDontDeleteAfterForward(boolean val) {
        this.dontDeleteAfterForward = val;
    }

    protected File getParentFolder() {
        return parentFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    protected boolean shouldRun() {
        return !doesntMakeSense;
    }

    /**
     * Setting true empties both lists and queues every file for deletion; setting false only
     * allows storing again.
     */
    protected void setDoesntMakeSense( boolean value ) {

        doesntMakeSense = value;
        if( doesntMakeSense ) {
            deleteAllTasks();
        }
    }

    /**
     * Disk entries are checked first because they were flushed from memory earlier, so their head
     * is the oldest revision; 0 means nothing is queued.
     */
    public long getNextAvailableRevision() {

        synchronized( entryLock ) {
            if( fileEntries.size() > 0 ) {
                return fileEntries.peek().getRevision();
            } else if( memoryBuffer.size() > 0 ) {
                return memoryBuffer.peek().getRevision();
            }
        }

        return 0;
    }

    /**
     * Example with revision 5, disk entries 4 to 7 under the batch size and memory tasks 8 and 9:
     * 4 and 5 are dropped, 6 and 7 are read from disk, 8 and 9 are taken from memory, and since
     * the first revision 6 equals 5 + 1 all four are returned; had the first been 8, only
     * OUT_OF_DATE would come back. Null means nothing is queued or a disk task failed to load.
     */
    @Override
    public StateUpdateTaskList getNextTasks(long revision) {
        StateUpdateTaskList toRet = new StateUpdateTaskList();
        StateUpdateTask task = null;
        FileEntry entry = null;
        // Revision of the first task added to the batch; -1 until one is added.
        long firstRev = -1;
        long currentRetBytes = 0;

        if( getLogger().isTraceEnabled() ) {
            getLogger().trace(String.format("Taking next update for given revision %d",revision));
        }

        synchronized( entryLock ) {

            //clean up
            while( fileEntries.size() > 0 && revision >= fileEntries.peek().getRevision() ) {
                if( getLogger().isTraceEnabled() ) {
                    getLogger().trace(String.format("Queuing delete of task that is no longer needed: %s",fileEntries.peek()));
                }

                // These revisions are already held by the backup; their bytes leave the footprint
                // even when dontDeleteAfterForward keeps the file.
                entry = fileEntries.poll();
                if( !dontDeleteAfterForward ) {
                    toDelete.push(entry);
                }
                currentFileFootprintBytes -= entry.getSizeBytes();
            }

            // Memory tasks at or below the revision are discarded the same way.
            while( memoryBuffer.size() > 0 && revision >= memoryBuffer.peek().getRevision() ) {
                memoryBuffer.poll();
            }

            // Disk entries are read by index and stay in fileEntries until a later call passes
            // their revision, while memory tasks are polled and leave the buffer once returned.
            int diskPos = 0;
            boolean hasFiles = true, hasMem = true;
            while( currentRetBytes < DESIRED_TASK_BATCH_SIZE_BYTES && (hasFiles || hasMem) ) {

                if( diskPos < fileEntries.size() ) { //add file
                    entry = fileEntries.get(diskPos);
                    if( firstRev < 0 ) {
                        firstRev = entry.getRevision();
                    }
                    task = entry.getTask();

                    if( task == null ) {
                        // there was an error loading the task, cancel.
                        return null;
                    }

                    toRet.add(task);
                    currentRetBytes += entry.getSizeBytes();
                    diskPos++;
                } else { //add mem buffer
                    // From here only memory is read; hasMem turns false once the buffer is empty,
                    // which ends the loop.
                    hasFiles = false;

                    task = memoryBuffer.poll();
                    if( task != null ) {
                        toRet.add(task);
                        if( firstRev < 0 ) {
                            firstRev = task.getRevision();
                        }
                    } else {
                        hasMem = false;
                    }
                }
            }
        } //end synchronized block

        if( toRet.size() == 0 ) {
            if( getLogger().isTraceEnabled() ) {
                getLogger().trace(String.format("No update task found for revision %d, system is likely up to date.",revision));
            }
            return null;
        } else if( firstRev != revision + 1 ) {
            if( getLogger().isDebugEnabled() ) {
                getLogger().debug(String.format("Next available revision (%d) is too new for requested revision (%d), returning 'out of date'",firstRev,revision));
            }

            toRet.clear();
            toRet.add(StateUpdateTask.OUT_OF_DATE);
        }


        if( getLogger().isDebugEnabled() ) {
            getLogger().debug(String.format("Returning %d tasks",toRet.size()));
        }
        return toRet;
    }

    /**
     * Only appends to memory; the task reaches disk on a later executeDiskFlush.
     */
    @Override
    public void addTask(StateUpdateTask task) {

        if( doesntMakeSense ) {
            getLogger().debug(String.format("Task [%s] will not be stored because the disk sync manager does not believe it's worth it- the "
                    + " backup node is likely too far out of date.",task.toString()));
            return;
        }

        synchronized( entryLock ) {
            if( getLogger().isTraceEnabled() ) {
                getLogger().trace(String.format("Adding task %s to memory queue.",task));
            }

            memoryBuffer.add(task);
        }
    }

    @Override
    public int getTaskCount() {
        synchronized( entryLock ) {
            return memoryBuffer.size() + fileEntries.size();
        }
    }

    @Override
    public String getUID() {
        return uid;
    }

    /**
     * Uids are compared ignoring case; a new uid discards every queued task and resumes storing,
     * while the same uid changes nothing.
     */
    @Override
    public void updateUID(String uid) {

        if( !TypeUtilities.equalsIgnoreCase(uid, this.getUID()) ) {
            synchronized( entryLock ) {
                this.uid = uid;

                deleteAllTasks();
                setDoesntMakeSense(false);
            }
        }

    }

    /**
     * Files are not deleted here; they are queued and removed by the next flush.
     */
    protected void deleteAllTasks() {
        synchronized( entryLock ) {
            toDelete.addAll(fileEntries);
            fileEntries.clear();
            memoryBuffer.clear();
            currentFileFootprintBytes = 0;
        }
    }

    private long getCurrentFootprintBytes() {
        synchronized( entryLock ) {
            return currentFileFootprintBytes;
        }
    }

    /**
     * Existing files are loaded before the periodic flush is registered, so their sorted revisions
     * sit ahead of any newly flushed entries.
     */
    @Override
    public void startup() {
        loadEntriesFromDisk();
        getContext().getExecutionManager().register(
                DISK_FLUSH_OWNER,
                DISK_FLUSH_TASK,
                new Runnable() {

                    @Override
                    public void run() {
                        executeDiskFlush();
                    }
                },
                DISK_FLUSH_RATE);

        // The history gauge tracks the file footprint; the registry gauge reports the current
        // maxDiskBytes.
        context.getMetricHistoryManager().registerGauge(() -> TypeUtilities.toDouble(getCurrentFootprintBytes()), "redundancy.sync.queue", 60000, 1440);
        Gauge<Double> maxQueueGauge = () -> TypeUtilities.toDouble(maxDiskBytes);
        context.getMetricRegistry().register("redundancy.sync.queue_max", maxQueueGauge);
    }

    @Override
    public void shutdown() {
        // The periodic flush is removed first, then one last flush writes buffered tasks and
        // deletes queued files.
        getContext().getExecutionManager().unRegister(DISK_FLUSH_OWNER, DISK_FLUSH_TASK);
        executeDiskFlush();
        context.getMetricHistoryManager().unregisterMetric("redundancy.sync.queue");
        context.getMetricRegistry().remove("redundancy.sync.queue_max");
    }

    @Override
    public void updateSettings(RedundancySettings settings) {
        // The new limit is checked at the next write; entries already on disk are kept even if
        // they exceed it.
        maxDiskBytes = settings.getMaxDiskMB() * 1024L * 1024L;
    }

    protected void loadEntriesFromDisk() {

        try {
            // listFiles may return null, which the check below treats like an empty folder.
            File[] existingFiles = getParentFolder().listFiles();
            synchronized( entryLock ) {

                int validCnt = 0;
                int badCnt = 0;
                FileEntry entry;
                if( existingFiles != null && existingFiles.length > 0 ) {
                    for( File f: existingFiles ) {
                        // The constructor throws for a name not shaped as uid_revision, which ends
                        // the whole load through the catch below.
                        entry = new FileEntry(f);
                        // Only files for the current uid, compared ignoring case, are kept; files
                        // of other uids are queued for deletion.
                        if( TypeUtilities.equalsIgnoreCase(entry.getUid(), this.getUID()) ) {
                            fileEntries.add(entry);
                            currentFileFootprintBytes += entry.getSizeBytes();
                            validCnt++;
                        } else {
                            toDelete.add(entry);
                            badCnt++;
                        }
                    }
                }

                if( getLogger().isDebugEnabled() ) {
                    getLogger().debug(String.format("Loaded %d valid entries from disk. Loaded %d entries from old system revisions that will be deleted.",validCnt,badCnt));
                }
                // Sorting by revision puts the oldest task at the head, which getNextTasks and
                // getNextAvailableRevision rely on.
                Collections.sort(fileEntries);
            }
        } catch (Exception e) {
            getLogger().error("Error loading synchronization task entries from disk.",e);
            // Any load error discards all tasks and stops storing new ones.
            setDoesntMakeSense(true);
        }

    }

    protected void executeDiskFlush() {

        StateUpdateTask task = null;
        FileEntry entry = null;
        int cnt = 0;
        // At most 250 tasks are written per call; the rest wait for a later run.
        int flushLimit = 250;

        if( getLogger().isTraceEnabled() ) {
            getLogger().trace("Executing disk flush of sync tasks.");
        }

        try {
            //Write new entries, up to flushLimit per cycle.
            do {
                entry = null;
                synchronized( entryLock ) {
                    // Each task is polled and its entry appended under the lock but written
                    // outside it, so addTask and getNextTasks are not held up by file I/O; until
                    // written, the entry serves its task from memory.
                    task = shouldRun() ? memoryBuffer.poll() : null;
                    if( task != null ) {
                        entry = new FileEntry(getParentFolder(),getUID(),task.getRevision(), task);
                        fileEntries.add(entry);
                    }
                }

                if( entry != null ) {
                    entry.write();
                    currentFileFootprintBytes += entry.getSizeBytes();
                    // For example, with a 100 MB limit, storing stops once the summed file sizes
                    // pass 104857600 bytes, and every queued file is marked for deletion.
                    if( currentFileFootprintBytes > maxDiskBytes ) {
                        getLogger().warn("Size of synchronization tasks on disk has exceeded the allowed maximum. "
                                + "Further tasks will not be stored, and the backup will need to perform a full restore.");
                        setDoesntMakeSense(true);
                    }
                }

                cnt++;
            } while( task != null && cnt < flushLimit ); //don't sit too long in this loop

            //Delete expired/old entries
            synchronized( entryLock ) {
                // Deletion runs after writing, so files queued by an overflow in this run are
                // removed in the same call.
                do {
                    entry = toDelete.poll();
                    if( entry != null ) {
                        if( getLogger().isTraceEnabled() ) {
                            getLogger().trace(String.format("Deleting sync task '%s'",entry.getFile().toString() ) );
                        }

                        if( entry.getFile().exists() ) {
                            entry.getFile().delete();
                        }
                    }
                } while( entry != null );
            }

        } catch( Exception e ) {
            getLogger().error("Error executing disk flush.",e);
        }
    }

    /**
     * Ties one task file to its uid, revision and size; before write the task is kept in memory,
     * after it the file holds the only copy.
     */
    protected class FileEntry implements Comparable<FileEntry> {
        protected File file;
        protected long revision;
        protected String uid;
        protected long sizeBytes;
        protected StateUpdateTask task;

        public FileEntry(File parent, String uid, long revision, StateUpdateTask task) {
            this.uid = uid;
            this.revision = revision;
            this.task = task;

            // For example, uid abc and revision 42 give abc_42.tsk.
            String fileName = String.format("%s_%d.tsk",uid,revision);
            this.file = GatewayUtils.getSubFile(parent, fileName);
        }

        public FileEntry(File file) {

            // Splitting on underscores must give exactly two parts, so abc_42.tsk yields uid abc
            // and revision 42, while a uid containing an underscore is rejected.
            String[] parts = file.getName().split("_");
            if( parts != null && parts.length == 2 ) {
                this.uid = parts[0];
                if( parts[1].endsWith(".tsk") ) {
                    parts[1] = parts[1].substring(0,parts[1].indexOf("."));
                }
                try {
                    this.revision = Long.parseLong(parts[1]);
                } catch( NumberFormatException e ) {
                    throw new IllegalArgumentException("Cannot parse revision from filename \"" + file.getName() + "\"",e);
                }

                this.file = file;
                // Size comes from the file itself, so the footprint total matches what is on disk.
                this.sizeBytes = file.length();
            } else {
                throw new IllegalArgumentException("Invalid file name, expected \"UID_REVISION.tsk\", received \"" + file.getName() + "\"");
            }
        }

        public File getFile() { return file; }
        public String getUid() { return uid; }
        public long getRevision() { return revision; }
        public long getSizeBytes(){ return sizeBytes; }

        public void write() {
            ObjectOutputStream oos = null;
            long start = System.currentTimeMillis();
            boolean failed = false;
            // The entry's monitor is shared with getTask, so a read never sees the task cleared
            // partway through a write.
            synchronized( this ) {
                try {
                    oos = new ObjectOutputStream(new BufferedOutputStream( new FileOutputStream(getFile())) );
                    oos.writeObject(task);
                    oos.flush();

                    if( getLogger().isTraceEnabled() ) {
                        getLogger().trace(String.format("Wrote revision %d to disk in %s.", revision, FormatUtil.formatDurationSince(start)));
                    }
                } catch (Exception e) {
                    getLogger().error("Error writing synchronization task to disk.",e);
                    failed = true;
                } finally {
                    IOUtils.closeQuietly(oos);
                    // The task is dropped whether or not the write worked; later getTask calls
                    // deserialize from the file.
                    task = null;
                }

                // Size is read even after a failed write, giving whatever length the file has.
                sizeBytes = getFile().length();
            }
            if( failed ) {
                // Called after leaving the entry's monitor, so the entry lock is never taken while
                // that monitor is held.
                setDoesntMakeSense(true);
            }
        }

        public StateUpdateTask getTask() {
            synchronized( this ) {
                // Tasks not yet written are returned directly.
                if( task != null ) {
                    return task;
                }

                try {
                    // Any read or deserialization error is logged and gives null, which makes
                    // getNextTasks return null.
                    return (StateUpdateTask)ClusterUtil.deserializeObject(getContext(), new BufferedInputStream( new FileInputStream(getFile()) ) );
                } catch (Exception e) {
                    getLogger().error("Error reading synchronization task from disk.",e);
                    return null;
                }
            }
        }

        @Override
        public int compareTo(FileEntry o) {
            // Orders entries by ascending revision for the sort in loadEntriesFromDisk.
            return (int)(this.getRevision() - o.getRevision());
        }

        @Override
        public String toString() {
            return file == null ? String.format("%s_%s", uid, revision) : file.toString();
        }
    }
}
