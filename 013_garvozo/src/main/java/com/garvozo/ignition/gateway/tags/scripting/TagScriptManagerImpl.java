/*
 * Turns a tag's event scripts into callable Jython functions and runs them off the calling thread,
 * one at a time per tag. Each script body gets a generated `def` header, is compiled and executed,
 * and the function it defines is pulled out. Compiled functions are shared through a
 * soft-referenced cache keyed by source and event id. Each function records the UUID of the script
 * manager that built it; when the manager's UUID changes, cached entries are discarded and
 * invokers recompile on their next run. Each dispatcher queues invocations in a bounded linked
 * list and schedules itself on the execution manager. Every run executes one task and then
 * schedules the next.
 */
package com.garvozo.ignition.gateway.tags.scripting;

import com.codahale.metrics.Timer;
import com.google.common.util.concurrent.Striped;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts;
import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts.EventDescriptor;
import com.garvozo.ignition.common.sqltags.scripts.FunctionInvoker;
import com.garvozo.ignition.common.sqltags.scripts.TagScriptMonitor;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.config.model.TagReferencePath;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.reference.TagSystemTagReferenceLocation;
import com.garvozo.ignition.gateway.tags.scripting.events.AlarmEventScript;
import com.garvozo.ignition.gateway.tags.scripting.events.QualifiedValueChangeTagScript;
import com.garvozo.ignition.gateway.tags.scripting.events.ValueChangeTagScript;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

/**
 * Holds the code necessary to compile as well as dispatch scripts for a given {@link TagScriptDispatcher}
 */
public class TagScriptManagerImpl implements TagScriptManager {

    private final static LoggerEx LOGGER_COMPILE = LoggerEx.newBuilder().build("tags.eventscripts.compiler");
    /**
     * These three events are all wrapped as ValueChangeTagScript, unlike the qualified-value and
     * alarm events.
     */
    private static final EventDescriptor[] VALUE_EVENTS = new EventDescriptor[]{CommonTagScripts.VALUE_CHANGE,
            CommonTagScripts.LEGACY_VALUE_CHANGE, CommonTagScripts.QUALITY_CHANGE};

    /**
     * Maximum number of pending tasks per dispatcher; when it is exceeded, the oldest tasks are
     * dropped.
     */
    private final int tagDispatchBufferLen;
    /**
     * Orders scripts by id, which lets find stop early.
     */
    private static Comparator<CompiledTagScript> TS_COMP = (o1, o2) -> o1.getId().compareTo(o2.getId());

    private final LoggerEx log = LogUtil.getLogger("tags.eventscripts.dispatcher");
    /**
     * When false, rawCompile compiles every time and never reads or writes the shared cache.
     */
    boolean allowCompiledCodeReuse = true;
    /**
     * Keyed by script source plus event id. Soft references let the garbage collector reclaim
     * unused functions. Every read and write synchronizes on the map itself, since a HashMap is
     * not thread-safe.
     */
    final Map<Multikey, SoftReference<SourcePyObject>> compiledCodeCache = new HashMap<>();
    /**
     * Keys hash onto 64 locks, so two compilations of the same key never run at once; unrelated
     * keys may also share a lock and wait on each other.
     */
    private final Striped<Lock> compilationLocks = Striped.lock(64);
    private final GatewayContext context;
    private final ExecutionManager executionManager;

    public static TagScriptManager createDefault(GatewayContext context) {
        return new TagScriptManagerImpl(context, context.createExecutionManager("TagEventScriptDispatch",
            SystemProps.TAG_EVENT_SCRIPT_THREAD_COUNT.getValue(),
            TPC.newThreadFactory("gateway-tags-eventscripts", "Tags")));
    }

    /**
     * The queue length defaults to 5, and cache reuse defaults to on; these defaults are kept if
     * reading either system property throws.
     */
    public TagScriptManagerImpl(GatewayContext context, ExecutionManager executionManager) {
        this.context = context;
        this.executionManager = executionManager;
        int maxQueue = 5;
        try {
            maxQueue = SystemProps.TAG_SCRIPT_QUEUE_MAX_SIZE.getValue();
        } catch (Exception e) {
        }
        try {
            allowCompiledCodeReuse = SystemProps.ALLOW_EVENT_CODE_REUSE.getValue();
        } catch (Exception e) {
        }
        tagDispatchBufferLen = maxQueue;
    }

    /**
     * Compiles the value events, the qualified-value event and each alarm event, in that order. An
     * event whose compile fails is reported to the monitor and skipped. The result is null when no
     * script compiled.
     */
    @Override
    public TagScriptEvaluator compile(TagEventScripts scripts, TagScriptMonitor status) {
        TagScriptDispatcher ret = new TagScriptDispatcher();
        ScriptManager sm = getScriptManager();
        SourcePyObject method;

        for (EventDescriptor ed : VALUE_EVENTS) {
            method = compileCode(sm, ed, scripts, status);
            if (method != null) {
                ret.addScript(new ValueChangeTagScript(ed.getId(), new FunctionInvokerImpl(method)));
            }
        }

        method = compileCode(sm, CommonTagScripts.QUALIFIED_VALUE_CHANGE, scripts, status);
        if (method != null) {
            ret.addScript(new QualifiedValueChangeTagScript(new FunctionInvokerImpl(method)));
        }

        for (EventDescriptor ed : CommonTagScripts.ALARM_EVENTS) {
            method = compileCode(sm, ed, scripts, status);
            if (method != null) {
                ret.addScript(new AlarmEventScript(ed.getId(), new FunctionInvokerImpl(method)));
            }
        }
        return ret.size() == 0 ? null : ret;
    }

    /**
     * UUID seen at the last cache sweep; a sweep runs only when a different UUID shows up. It is
     * read and written under the map's monitor.
     */
    UUID lastKnownCacheID = null;

    /**
     * Removes entries whose reference was cleared or that were compiled under a different manager
     * UUID. It is called from getCached while the map's monitor is held, so it is safe to iterate.
     */
    protected void maybeRunCompiledCacheMaintenance(UUID cacheId) {
        if (lastKnownCacheID == null || !lastKnownCacheID.equals(cacheId)) {
            LOGGER_COMPILE.debugf("Running cleanup for shared compilations. New manager id: %s", cacheId);
            lastKnownCacheID = cacheId;
            Iterator<Map.Entry<Multikey, SoftReference<SourcePyObject>>> itr = compiledCodeCache.entrySet().iterator();
            while (itr.hasNext()) {
                SoftReference<SourcePyObject> sr = itr.next().getValue();
                SourcePyObject po = sr.get();
                if (po == null || po.isObsolete(cacheId)) {
                    itr.remove();
                }
            }
        }
    }

    /**
     * Uses a double-checked lookup. First the cache is read without the striped lock; forceUpdate
     * skips this step. Then, under the lock, the cache is checked again, so that callers racing on
     * the same key compile only once. A cached entry that is current for the manager is still
     * returned under the lock, even with forceUpdate.
     */
    protected SourcePyObject rawCompile(ScriptManager sm, String code, EventDescriptor ed, boolean forceUpdate) throws Exception {
        if (!allowCompiledCodeReuse)
            return doCompile(sm, code, ed);

        Multikey key = new Multikey(code, ed.getId());
        // first attempt to look for existing and valid compiled function
        if (!forceUpdate) {
            SourcePyObject cached = getCached(key, sm.getUUID());
            if (cached != null) {
                LOGGER_COMPILE.tracef("SHARED compilation found for event id '%s'", ed.getId());
                return cached;
            }
        }

        Lock lock = compilationLocks.get(key);
        lock.lock();
        try {
            // second, check again if a compilation has occurred while the lock was being acquired
            SourcePyObject ret = getCached(key, sm.getUUID());
            if (ret == null) {
                ret = doCompile(sm, code, ed);
                // The map's monitor is needed here as well, because readers in getCached do not
                // hold the striped lock.
                synchronized (compiledCodeCache) {
                    compiledCodeCache.put(key, new SoftReference<>(ret));
                    LOGGER_COMPILE.tracef("SHARED function successfully compiled for eventId=%s, code=%s", ed.getId(), code);
                }
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null on a missing key, a cleared reference, or an entry built under another manager
     * UUID. An obsolete hit also triggers a full sweep.
     */
    private SourcePyObject getCached(Multikey key, UUID smUuid) {
        synchronized (compiledCodeCache) {
            SoftReference<SourcePyObject> sr = compiledCodeCache.get(key);
            SourcePyObject ret = sr == null ? null : sr.get();
            if (ret != null && ret.isObsolete(smUuid)) {
                maybeRunCompiledCacheMaintenance(smUuid);
                return null;
            }
            return ret;
        }
    }

    /**
     * The generated header plus the body form a module whose execution binds a function named
     * after the event id in a fresh locals map; that binding is then fetched. Anything other than
     * a callable under that name is an error.
     */
    SourcePyObject doCompile(ScriptManager sm, String code, EventDescriptor ed) throws Exception {
        // For example, id "ev" with params {"a","b"} gives "def ev(a,b):\n" followed by the script
        // body.
        String fullCode = buildSignature(ed) + code; // note: no newline, this was done by buildSignature
        PyCode pycode;
        try (Timer.Context ignored = sm.beginCompileTimer()) {
            // The pseudo file name carries the event id, so compile errors and tracebacks show
            // which event failed.
            pycode = Py.compile_flags(fullCode, "<tagevent:" + ed.getId() + ">", CompileMode.exec,
                    CompilerFlags.getCompilerFlags().combine(256));
        }
        PyStringMap locals = sm.createLocalsMap();
        sm.runCode(pycode, locals, locals);

        PyObject compPyObj = locals.get(Py.newStringOrUnicode(ed.getId()));
        if (compPyObj != null && compPyObj.isCallable()) {
            return new SourcePyObject(compPyObj, code, ed, sm.getUUID());
        } else {
            throw new Exception("Could not retrieve callable object for method '" + ed.getId() + "'");
        }
    }

    /**
     * Missing or disabled events produce null code. Blank code is neither compiled nor reported to
     * the monitor, so those events are simply absent from the dispatcher.
     */
    private SourcePyObject compileCode(ScriptManager sm, EventDescriptor ed, TagEventScripts scripts,
                                       TagScriptMonitor status) {
        SourcePyObject source = null;
        String code = cleanupCode(scripts.contains(ed.getId()) && scripts.isEventEnabled(ed.getId()) ? scripts.get(ed.getId()) : null);
        if (!StringUtils.isBlank(code)) {
            try {
                source = rawCompile(sm, code, ed, false);
                status.onScriptSuccess(ed.getId());
            } catch (Exception e) {
                String msg = String.format("Error compiling event script for event id '%s'.", ed.getId());
                LOGGER_COMPILE.debug(msg,e);
                status.onScriptError(ed.getId(), msg, e);
            }
        }
        return source;
    }

    /**
     * Strips a leading triple-quoted block and at most one newline after it; text without a
     * closing triple quote is returned unchanged. For "\"\"\"doc\"\"\"\nprint 1", the start is 0
     * and the end is 6. The character at 9 is '\n', so extra becomes 4 and the result is
     * substring(10), which is "print 1". Any whitespace before the opening quotes is dropped as
     * well.
     */
    protected static String cleanupCode(String code) {
        if (StringUtils.isBlank(code)) {
            return code;
        }

        if (code.trim().startsWith("\"\"\"")) {
            // check for multi-line comment
            int docstringStart = code.indexOf("\"\"\"");
            if (docstringStart < 0) {
                return code;
            }
            int docstringEnd = code.indexOf("\"\"\"", docstringStart + 3);
            if (docstringEnd > 0) {
                int extra = 3;
                if (code.length() > docstringEnd + 3 && code.charAt(docstringEnd + 3) == '\n') {
                    extra++;
                }

                return code.substring(docstringEnd + extra);
            }
        }

        return code;
    }

    /**
     * The trailing comma is removed by shortening the builder by one. Null or empty params give
     * "def ev():\n".
     */
    protected static String buildSignature(EventDescriptor ed) {
        StringBuilder sb = new StringBuilder();
        sb.append("def ").append(ed.getId()).append("(");
        if (ed.getParams() != null && ed.getParams().length > 0) {
            for (String p : ed.getParams()) {
                sb.append(p).append(",");
            }
            sb.setLength(sb.length() - 1);
        }
        sb.append("):\n");
        return sb.toString();
    }

    /**
     * Holds this tag's compiled scripts and a FIFO of pending invocations, guarded by its own
     * monitor. The scheduled flag allows at most one pending or running execution, so tasks for
     * one dispatcher run serially in arrival order.
     */
    protected class TagScriptDispatcher implements Runnable, TagScriptEvaluator {
        private ArrayList<CompiledTagScript> scripts = new ArrayList<>();
        private Task nextTask = null;
        int size = 0;
        boolean scheduled = false;

        public TagScriptDispatcher() {
            super();
        }

        /**
         * Re-sorts after each add, keeping the ordering that find relies on.
         */
        public void addScript(CompiledTagScript s) {
            scripts.add(s);
            Collections.sort(scripts, TS_COMP);
            scripts.trimToSize();
        }

        @Override
        public Set<String> getDefinedIds() {
            Set<String> ret = new HashSet<>();
            for (CompiledTagScript cs : scripts) {
                ret.add(cs.getId());
            }
            return ret;
        }

        public int size() {
            return scripts.size();
        }

        /**
         * Performs a linear scan over the sorted list that stops at the first id greater than the
         * target; a null id never matches.
         */
        protected CompiledTagScript find(String id) {
            if (id == null)
                return null;
            for (int i = 0; i < scripts.size(); i++) {
                int cmp = scripts.get(i).getId().compareTo(id);
                if (cmp == 0)
                    return scripts.get(i);
                else if (cmp > 0)
                    break; // sorted list so if we went past the value it isn't in there      
            }
            return null;
        }

        /**
         * An id with no compiled script is only traced and dropped. Each task runs with the system
         * security context, narrowed to a reference path that names the tag and the event.
         */
        @Override
        public void invoke(String id, Object source, TagPath sourcePath, TagScriptMonitor status, Object... params) {
            CompiledTagScript s = find(id);

            if (s != null) {
                TagReferenceLocation location = TagSystemTagReferenceLocation.scripting(sourcePath.getSource(),
                    sourcePath.toStringPartial(), s.getId());
                Task t = createTask();
                t.ts = s;
                t.source = source;
                t.sourcePath = sourcePath;
                t.status = status;
                t.params = params;
                t.securityContext = SecurityContext.systemContext().replaceTagReferencePath(TagReferencePath.from(location));
                push(t);
            } else {
                TagScriptManagerImpl.this.log.tracef("(%s) Script not defined for event '%s'", sourcePath, id);
            }
        }

        /**
         * Appends at the tail. If the count then exceeds the buffer length, the head is advanced
         * and the new head is marked overflow, so the script can tell that earlier events were
         * lost. For example, with a buffer of 5 and 5 queued tasks, the sixth push drops the
         * oldest task and flags the next one. Size returns to 5.
         */
        protected void push(Task t) {
            synchronized (this) {
                size++;
                if (nextTask == null)
                    nextTask = t;
                else {
                    Task tail = nextTask;
                    while (tail.next != null)
                        tail = tail.next;
                    tail.next = t;
                    // drop the oldest tasks until the queue fits within the buffer length
                    while (size > tagDispatchBufferLen) {
                        nextTask = nextTask.next;
                        nextTask.overflow = true;
                        size--;
                        if (log.isDebugEnabled())
                            log.debugf("(%s , %s) Event dispatch queue overflow. Oldest task will be removed. Queue size: %d",
                                    t.sourcePath, t.ts.getId(), size);
                    }
                }

                if (log.isDebugEnabled())
                    log.debugf("(%s , %s) Event dispatch task registered. Queue size: %d", t.sourcePath, t.ts.getId(), size);
                maybeSchedule();
            }
        }

        /**
         * Takes from the head, and returns null when the queue is empty.
         */
        protected Task pop() {
            synchronized (this) {
                if (size == 0)
                    return null;

                Task t = nextTask;
                if (t != null)
                    nextTask = t.next;
                size--;
                if (t != null && log.isDebugEnabled())
                    log.debugf("(%s , %s) Event dispatch task retrieved for execution. Queue size: %d", t.sourcePath, t.ts.getId(), size);
                return t;
            }
        }

        /**
         * Submits this dispatcher for a single run when there is work and nothing is already
         * scheduled. If the project manager is not ready, scheduled stays false and another check
         * is set for two seconds later.
         */
        protected void maybeSchedule() {
            synchronized (this) {
                if (size > 0 && !scheduled) {
                    if (IgnitionGateway.get().getProjectManager().isReadyForScheduling()) {
                        scheduled = true;
                        executionManager.executeOnce(this, 10);
                    } else {
                        LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, "ProjectManager not yet running, rescheduling for +2 seconds");
                        executionManager.executeOnce(this::maybeSchedule, 2, TimeUnit.SECONDS);
                    }
                }
            }
        }

        /**
         * Runs one task per execution. The finally block clears the flag and calls maybeSchedule,
         * so remaining tasks get another run; any Throwable is caught, so one bad task cannot stop
         * the chain.
         */
        @Override
        public void run() {
            try {
                Task t = pop();
                if (t != null) {
                    final long start = System.nanoTime();
                    t.invoke();
                    if (log.isTraceEnabled())
                        log.tracef("(%s, %s) Event execution took %s", t.sourcePath, t.ts.getId(), FormatUtil.formatDurationSinceNano(start));
                }
            } catch (Throwable err) {
                TagScriptManagerImpl.this.log.error("Unexpected error executing tag event script.", err);
            } finally {
                synchronized (this) {
                    scheduled = false;
                }
                maybeSchedule();
            }
        }

    }

    /**
     * Creates each task that invoke enqueues; subclasses can return their own Task.
     */
    protected Task createTask() {
        return new Task();
    }

    /**
     * One queued invocation and also the link node of the dispatcher's queue; next points toward
     * newer tasks.
     */
    protected class Task {

        public CompiledTagScript ts;
        public Object source;
        public TagPath sourcePath;
        public TagScriptMonitor status;
        public Object[] params;
        public Task next;
        public SecurityContext securityContext;
        public boolean overflow = false;

        /**
         * The script context, with its description, relative path root and tag provider, is active
         * only while the function runs. It is closed by try-with-resources.
         */
        public void invoke() {
            try {
                // set a script context before invoking
                try (ScriptContext.ContextCloseable ignored = ScriptContext.push(ctx -> ctx
                        .description(String.format("Tag - %s.%s", sourcePath, ts.getId()))
                        .relativePathRoot(sourcePath.getParentPath())
                        .tagProvider(sourcePath.getSource()))) {

                    // The thread-local security context is always removed in finally, so a pooled
                    // thread does not carry it into the next task.
                    SecurityContext.THREAD_LOCAL.set(securityContext);
                    ts.invoke(source, sourcePath, params, overflow);

                    if (status != null)
                        status.onScriptSuccess(ts.getId());
                }
            } catch (Exception e) {
                String errorMessage = "(%s, %s) Error executing tag event script: %s".formatted(sourcePath, ts.getId(), e.getMessage());
                // The first failure of a script is logged in full and marks the script as errored;
                // later failures are limited to one log per minute.
                if (!ts.isErrored()) {
                    log.error(errorMessage, e);
                    ts.setErrored(true);
                } else {
                    LogUtil.logOncePerMinute(log, Level.ERROR, Level.DEBUG, errorMessage, e);
                }

                if (status != null)
                    status.onScriptError(ts.getId(), "Error executing script.", e);
            } finally {
                SecurityContext.THREAD_LOCAL.remove();
            }
        }
    }

    /**
     * Wraps a compiled function. If the current script manager's UUID differs from the one the
     * function was built under, it recompiles from the stored source before calling.
     */
    protected class FunctionInvokerImpl implements FunctionInvoker {

        private SourcePyObject srcPy;
        /**
         * Holds the message of the last failed recompile; it is rethrown only when the context,
         * the wrapped object or its function is missing.
         */
        private volatile String recompileError = null;

        public FunctionInvokerImpl(SourcePyObject srcPy) {
            super();
            this.srcPy = srcPy;
        }

        @Override
        public void run(PyObject[] arguments) throws Exception {
            if (context != null && srcPy != null && srcPy.getMethod() != null) {
                ScriptManager sm = getScriptManager();
                if (srcPy.isObsolete(sm.getUUID())) {
                    LOGGER_COMPILE.debug("Script Manager has been updated, event script will be recompiled");
                    // script manager has been updated, we need to recompile
                    recompileError = null;
                    try {
                        // forceUpdate skips the unlocked cache read. After a failure, srcPy stays
                        // obsolete, so the next run tries to recompile again.
                        srcPy = rawCompile(sm, srcPy.getCode(), srcPy.getEventDescriptor(), true);
                    } catch (Exception e) {
                        recompileError = String.format("Error recompiling event script for event id '%s': %s",
                                srcPy.getEventDescriptor().getId(), e.getMessage());
                        throw new Exception(recompileError, e);
                    }
                }

                if (srcPy != null && srcPy.getMethod() != null) {
                    sm.runFunction(srcPy.getMethod(), arguments);
                }
            } else if (recompileError != null) {
                throw new Exception(recompileError);
            }
        }
    }

    private ScriptManager getScriptManager() {
        return context.getScriptManager();
    }

    /**
     * Pairs a compiled function with its source, its event and the UUID of the script manager that
     * produced it; that UUID allows recompiling from the source.
     */
    protected static class SourcePyObject {
        private final PyObject pyObject;
        private final String sourceCode;
        private final EventDescriptor eventDesc;
        private final UUID scriptMgrUuid;

        public SourcePyObject(PyObject pyObject, String sourceCode, EventDescriptor ed, UUID scriptMgrUuid) {
            super();
            this.pyObject = pyObject;
            this.sourceCode = sourceCode;
            this.eventDesc = ed;
            this.scriptMgrUuid = scriptMgrUuid;
        }

        public PyObject getMethod() {
            return pyObject;
        }

        public String getCode() {
            return sourceCode;
        }

        public EventDescriptor getEventDescriptor() {
            return eventDesc;
        }

        /**
         * A null manager UUID is never treated as obsolete.
         */
        public boolean isObsolete(UUID mgrId) {
            return mgrId != null && !mgrId.equals(scriptMgrUuid);
        }
    }

    /**
     * Record equality on code and event id lets identical scripts on different tags share one
     * compiled function.
     */
    protected record Multikey(String code, String eventId) {

    }
}
