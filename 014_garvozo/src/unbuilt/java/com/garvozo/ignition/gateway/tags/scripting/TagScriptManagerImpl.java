/*
 * Compiles a tag's event scripts into Python functions and runs them on a background executor when
 * tag events fire. compile turns each enabled event's source into a callable through compileCode
 * and rawCompile, caching results by source and event id under soft references, and groups the
 * callables in a TagScriptDispatcher. The dispatcher queues invocations per tag in a bounded
 * linked list and runs them one at a time through the ExecutionManager. FunctionInvokerImpl
 * recompiles a function on its next call once the script manager's UUID differs from the one it
 * was compiled under.
 */
package com.garvozo.ignition.gateway.tags.scripting;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts;
import com.garvozo.ignition.common.sqltags.scripts.FunctionInvoker;
import com.garvozo.ignition.common.sqltags.scripts.TagScriptMonitor;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.scripting.events.AlarmEventScript;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

public class TagScriptManagerImpl implements TagScriptManager {

    /**
     * Compile-time messages go to this logger; dispatch and execution messages use the instance
     * logger below.
     */
    private static final LoggerEx LOGGER_COMPILE = LoggerEx.newBuilder().build("tags.eventscripts.compiler");

    /**
     * Maximum number of queued tasks per dispatcher, read once from a system property; 5 stays in
     * place if reading or parsing the property throws.
     */
    private final int tagDispatchBufferLen;
    /**
     * Orders scripts by event id so TagScriptDispatcher.find can stop scanning as soon as it
     * passes the wanted id.
     */
    private static Comparator<CompiledTagScript> TS_COMP = (o1, o2) -> o1.getId().compareTo(o2.getId());

    private final LoggerEx log = LogUtil.getLogger("tags.eventscripts.dispatcher");
    private final GatewayContext context;
    private final ExecutionManager executionManager;
    /**
     * Only the exact string "false" in the system property turns caching off; any other value, or
     * no value, keeps it on.
     */
    private boolean allowCompiledCodeReuse = true;

    /**
     * Keyed by source code plus event id, so identical scripts for the same event share one
     * compiled function across tags; soft references let the garbage collector drop entries, which
     * are then recompiled on demand. All access synchronizes on this map.
     */
    private final Map<Multikey, SoftReference<SourcePyObject>> compiledCodeCache = new HashMap<>();


    /**
     * Reads both system properties at construction, so changing them later has no effect on this
     * instance.
     */
    public TagScriptManagerImpl(GatewayContext context, ExecutionManager executionManager) {
        this.context = context;
        this.executionManager = executionManager;

        int maxQueue = 5;
        try {
            String prop = System.getProperty("ignition.tags.scriptqueuemaxsize", "5");
            maxQueue = TypeUtilities.toInteger(prop);
        } catch (Exception ignored) {
        }

        try {
            allowCompiledCodeReuse = !"false".equals(System.getProperty("ignition.tags.alloweventcodereuse", "true"));
        } catch (Exception ignore) {
        }

        this.tagDispatchBufferLen = maxQueue;
    }

    @Override
    public TagScriptEvaluator compile(TagEventScripts scripts, TagScriptMonitor status) {

        TagScriptDispatcher ret = new TagScriptDispatcher();
        ScriptManager sm = getScriptManager();
        SourcePyObject method;

        // ----------
        // value changed
        // ----------
        method = compileCode(sm, CommonTagScripts.VALUE_CHANGE, scripts, status);
        if (method != null) {
            ret.addScript(new ValueChangeTagScript(CommonTagScripts.VALUE_CHANGE.getId(), new FunctionInvokerImpl(method)));
        }

        method = compileCode(sm, CommonTagScripts.LEGACY_VALUE_CHANGE, scripts, status);
        if (method != null) {
            ret.addScript(new ValueChangeTagScript(CommonTagScripts.LEGACY_VALUE_CHANGE.getId(), new FunctionInvokerImpl(method)));
        }

        method = compileCode(sm, CommonTagScripts.QUALITY_CHANGE, scripts, status);
        if (method != null) {
            ret.addScript(new ValueChangeTagScript(CommonTagScripts.QUALITY_CHANGE.getId(), new FunctionInvokerImpl(method)));
        }

        // ----------
        // alarm events
        // ----------

        for (CommonTagScripts.EventDescriptor ed : CommonTagScripts.ALARM_EVENTS) {
            method = compileCode(sm, ed, scripts, status);
            if (method != null) {
                ret.addScript(new AlarmEventScript(ed.getId(), new FunctionInvokerImpl(method)));
            }
        }


        // A null result tells the caller that this tag has no runnable event scripts.
        return ret.size() == 0 ? null : ret;

    }

    /*
     * Shared Script code can be used in many places, and needs to be recompiled when the script manager is updated.
     * Because shared scripts are stored as part of the config resource hierarchies, so it's theoretically possible to have an infinite number of
     * scripts stored in the resource tree while only a small subset are actually referenced and in use and compiled.
     *
     * Because of this it would be impossible to track all compiled code and monitor it. So we have this hack, which, when an obsolete
     * compilation is found in the cache, checks whether the script manager id has changed since the last cleanup. If so, all cached
     * compilations that are obsolete or have been collected are discarded from the cache.
     */
    UUID lastKnownCacheID = null;

    /**
     * Sweeps at most once per distinct manager UUID: the first call with a new UUID records it and
     * removes every entry whose referent was collected or was compiled under another UUID, and
     * later calls with the same UUID do nothing.
     */
    protected void maybeRunCompiledCacheMaintenance(UUID cacheId) {
        synchronized (compiledCodeCache) {
            if (lastKnownCacheID == null || (!lastKnownCacheID.equals(cacheId))) {
                LOGGER_COMPILE.debugf("Running cleanup for shared compliations. New manager id: %s", cacheId);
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
    }


    /**
     * Prepends a def line to the body, executes it in a fresh locals map so the def binds only
     * there, and takes the resulting callable from that map by event id. With forceUpdate the
     * cache is not read but the fresh result is still stored, replacing a stale entry. Throws if
     * the code does not compile or does not yield a callable.
     */
    protected SourcePyObject rawCompile(ScriptManager sm, String code, CommonTagScripts.EventDescriptor ed, boolean forceUpdate) throws Exception {
        SourcePyObject ret = null;

        // With caching off, key stays null, which later skips the cache write.
        Multikey key = allowCompiledCodeReuse ? new Multikey(code, ed.getId()) : null;

        if (allowCompiledCodeReuse && !forceUpdate) {
            SoftReference<SourcePyObject> sr;
            synchronized (compiledCodeCache) {
                sr = compiledCodeCache.get(key);
            }
            // A cleared soft reference reads as null and is handled as a miss.
            ret = (sr == null ? null : sr.get());
            // A cached function built under an older script manager is treated as a miss; the
            // sweep also removes other stale entries now that a new UUID is known.
            if (ret != null && ret.isObsolete(sm.getUUID())) {
                maybeRunCompiledCacheMaintenance(sm.getUUID());
                ret = null;
            }
        }

        if (ret == null) {
            // function has never been compiled or has been updated.  Recompile:

            PyObject compPyObj = null;
            PyCode pycode = null;
            // The stored code is the body alone; the def header is rebuilt on every compile so the
            // cache key does not include it.
            String fullCode = TagScriptManagerImpl.buildSignature(ed) + code;

            pycode = Py.compile_flags(fullCode, "<tagevent:" + ed.getId() + ">", CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));

            // run the file, scoped as we want it to not collide with other scripts. 
            // Running the compiled python script brings it into "local" scope of the map. 
            PyStringMap locals = sm.createLocalsMap();
            sm.runCode(pycode, locals, locals);

            // The local variable map should now have our method in it. Pull the script object from the map by its event name, which we of course 
            // know is the method name.  
            compPyObj = locals.get(Py.newStringOrUnicode(ed.getId()));
            // A body that ends up rebinding the event id to something that is not callable is
            // reported as an error rather than cached.
            if (compPyObj == null || !compPyObj.isCallable()) {
                throw new Exception("Could not retrieve callable object for method '" + ed.getId() + "'");
            }

            // cache the new function and use it. 

            ret = new SourcePyObject(compPyObj, code, ed, sm.getUUID());

            if (key != null) {
                // caching is allowed
                synchronized (compiledCodeCache) {
                    compiledCodeCache.put(key, new SoftReference<>(ret));
                }
                LOGGER_COMPILE.tracef("SHARED function successfully compiled for eventId=%s, code=%s", ed.getId(), code);
            }
        } else {
            LOGGER_COMPILE.tracef("SHARED compilation found for for event id '%s'", ed.getId());
        }
        return ret;
    }


    /**
     * The code is taken only when the event is present and enabled; otherwise, or if the body is
     * blank after docstring removal, null is returned and status is not called at all.
     */
    protected SourcePyObject compileCode(ScriptManager sm, CommonTagScripts.EventDescriptor ed, TagEventScripts scripts, TagScriptMonitor status) {
        SourcePyObject source = null;

        String code = cleanupCode(scripts.contains(ed.getId()) && scripts.isEventEnabled(ed.getId()) ? scripts.get(ed.getId()) : null);
        if (!StringUtils.isBlank(code)) {
            try {
                source = rawCompile(sm, code, ed, false);
                status.onScriptSuccess(ed.getId());
            } catch (Exception e) {
                String msg = String.format("Error compiling event script for event id '%s'.", ed.getId());
                LOGGER_COMPILE.debug(msg, e);
                status.onScriptError(ed.getId(), msg, e);
            }
        }

        return source;
    }

    /**
     * Drops a leading triple-quoted docstring plus one newline right after it. Example: for text
     * made of a docstring spanning indexes 0 to 8, a newline at 9 and "print 1" from 10,
     * docstringEnd is 6, the newline makes extra 4, and substring(10) returns "print 1". Without a
     * closing triple quote the text is returned unchanged.
     */
    protected static String cleanupCode(String code) {
        if (StringUtils.isBlank(code)) return code;
        if (code.trim().startsWith("\"\"\"")) {
            // The search runs on the untrimmed text, so leading whitespace before the docstring is
            // discarded along with it.
            int docstringStart = code.indexOf("\"\"\"");
            if (docstringStart >= 0) {
                int docstringEnd = code.indexOf("\"\"\"", docstringStart + 3);
                if (docstringEnd > 0) {
                    int extra = 3;
                    if (code.length() > (docstringEnd + 3)) {
                        if (code.charAt(docstringEnd + 3) == '\n') {
                            extra++;
                        }
                    }
                    return code.substring(docstringEnd + extra);
                }
            }
        }
        return code;
    }


    /**
     * For an id onX with params a and b this yields "def onX(a,b):\n"; with null or no params it
     * yields "def onX():\n".
     */
    protected static String buildSignature(CommonTagScripts.EventDescriptor ed) {
        StringBuilder sb = new StringBuilder();
        sb.append("def ").append(ed.getId()).append("(");
        if (ed.getParams() != null && ed.getParams().length > 0) {
            for (String p : ed.getParams())
                sb.append(p).append(",");
            // Removes the trailing comma left after the last parameter.
            sb.setLength(sb.length() - 1);
        }
        sb.append("):\n");
        return sb.toString();
    }


    /**
     * Holds one tag's compiled scripts and a FIFO queue of pending invocations. The scheduled flag
     * ensures at most one run is handed to the executor at a time, so a tag's events execute one
     * after another in arrival order, apart from those dropped on overflow.
     */
    protected class TagScriptDispatcher implements Runnable, TagScriptEvaluator {
        /**
         * Kept sorted by id on every add; find relies on this order.
         */
        private ArrayList<CompiledTagScript> scripts = new ArrayList<CompiledTagScript>();
        /**
         * Head of a singly linked queue of tasks chained through Task.next; size counts its
         * length.
         */
        private Task nextTask = null;
        int size = 0;
        boolean scheduled = false;

        public TagScriptDispatcher() {
        }

        /**
         * Sorting on every add is acceptable because scripts are added only while compiling,
         * before any dispatch.
         */
        public void addScript(CompiledTagScript s) {
            this.scripts.add(s);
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
         * Linear scan over the sorted list that stops at the first id greater than the target, so
         * a missing id costs only the scripts up to where it would sit.
         */
        protected CompiledTagScript find(String id) {
            if (id == null)
                return null;

            for (int i = 0; i < scripts.size(); i++) {
                int cmp = scripts.get(i).getId().compareTo(id);
                if (cmp == 0)
                    return scripts.get(i);
                if (cmp > 0)
                    break; // we've traversed the list far enough
            }
            return null;
        }

        @Override
        public void invoke(String id, Object source, TagPath sourcePath, TagScriptMonitor status, Object... params) {
            CompiledTagScript s = find(id);
            if (s != null) {
                Task t = createTask();
                t.ts = s;
                t.source = source;
                t.sourcePath = sourcePath;
                t.status = status;
                t.params = params;
                push(t);
            } else {
                if (log.isTraceEnabled())
                    log.tracef("(%s) Script not defined for event '%s'", sourcePath, id);
            }
        }

        /**
         * Appends by walking from the head to the tail, which is cheap because the queue never
         * grows past tagDispatchBufferLen.
         */
        protected void push(Task t) {
            synchronized (this) {

                size++;
                if (nextTask == null) {
                    nextTask = t;
                } else {
                    Task tail = nextTask;
                    while (tail.next != null) tail = tail.next;
                    tail.next = t;

                    // Overflow drops the oldest queued tasks: the head advances until the count is
                    // within tagDispatchBufferLen, and the new head is flagged overflow so the
                    // script can tell events were skipped. With the default limit of 5 and five
                    // tasks queued, size becomes 6 on entry, one task is dropped, and the new task
                    // is the fifth. A limit of 1 drops tasks until only the new task remains.
                    while (size > tagDispatchBufferLen) {
                        nextTask = nextTask.next;
                        nextTask.overflow = true;
                        size--;

                        if (log.isDebugEnabled())
                            log.debugf("(%s , %s) Event dispatch queue overflow. Oldest task will be removed. Queue size: %d", t.sourcePath, t.ts.getId(), size);
                    }
                }

                if (log.isDebugEnabled())
                    log.debugf("(%s , %s) Event dispatch task registered. Queue size: %d", t.sourcePath, t.ts.getId(), size);

                maybeSchedule();
            }
        }

        /**
         * Returns the head and advances the queue, or null when the queue is empty.
         */
        protected Task pop() {
            synchronized (this) {
                if (size == 0)
                    return null;

                Task t = nextTask;
                if (t != null)
                    nextTask = t.next;

                size--;

                if (t != null) {
                    if (log.isDebugEnabled()) {
                        log.debugf("(%s , %s) Event dispatch task retrieved for execution. Queue size: %d", t.sourcePath, t.ts.getId(), size);
                    }
                }
                return t;
            }
        }


        /**
         * Hands this dispatcher to the executor only when work is queued and no run is pending.
         * While the project manager is not running, it retries itself every two seconds without
         * setting scheduled, so later pushes can also start retries.
         */
        protected void maybeSchedule() {
            synchronized (this) {
                if (size > 0 && !scheduled) {
                    if (IgnitionGateway.get().getProjectManager().isRunning()) {
                        // Setting the flag before submitting keeps a concurrent push from
                        // submitting a second run.
                        scheduled = true;
                        executionManager.executeOnce(this, 10);
                    } else {
                        LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, "ProjectManager not yet running, rescheduling for +2 seconds");
                        executionManager.executeOnce(this::maybeSchedule, 2, TimeUnit.SECONDS);
                    }
                }
            }
        }


        @Override
        public void run() {
            try {

                Task t = pop();

                if (t != null) {
                    long start = System.nanoTime();

                    t.invoke();

                    if (log.isTraceEnabled()) {
                        log.tracef("(%s, %s) Event execution took %s", t.sourcePath, t.ts.getId(), FormatUtil.formatDurationSinceNano(start));
                    }
                }

            } catch (Throwable err) {
                log.error("Unexpected error executing tag event script.", err);

            } finally {
                synchronized (this) {
                    scheduled = false;
                }
                maybeSchedule();
            }
        }

    }

    /**
     * One queued invocation: the script, its arguments and the tag it came from, plus the link to
     * the next task and the overflow flag set when older tasks were dropped ahead of it.
     */
    protected class Task {
        public CompiledTagScript ts;
        public Object source;
        public TagPath sourcePath;
        public TagScriptMonitor status;
        public Object[] params;
        public Task next;
        public boolean overflow = false;

        /**
         * Sets up the script context from the tag path before calling the script and always clears
         * it afterwards, so context never carries over into the next task that runs on the same
         * thread.
         */
        public void invoke() {
            try {

                ScriptContext.setDefaultTagProvider(sourcePath.getSource());
                ScriptContext.setRelativeTagPathRoot(sourcePath.getParentPath());
                ScriptContext.setDescription(String.format("Tag - %s.%s", sourcePath, ts.getId()));

                ts.invoke(source, sourcePath, params, overflow);

                if (status != null) {
                    status.onScriptSuccess(ts.getId());
                }

            } catch (Exception e) {
                // Logs only the first failure of a script unless debug logging is on, then marks
                // the script as errored so repeated failures of the same script do not flood the
                // log.
                if (!ts.isErrored() || log.isDebugEnabled()) {
                    log.error(String.format("(%s, %s) Error executing tag event script: %s", sourcePath, ts.getId(), e.getMessage()), e);
                    ts.setErrored(true);
                }

                if (status != null) {
                    status.onScriptError(ts.getId(), "Error executing script.", e);
                }
            } finally {
                ScriptContext.clear();
            }

        }
    }

    /**
     * Runs a compiled event function, recompiling it first if the script manager has been updated since it was compiled.
     */
    protected class FunctionInvokerImpl implements FunctionInvoker {

        /**
         * Replaced by the recompiled result when the script manager changes, so each later call
         * uses the new function.
         */
        private SourcePyObject srcPy;
        /**
         * Volatile so a message recorded on one executor thread is visible to a later call on
         * another.
         */
        private volatile String recompileError = null;

        public FunctionInvokerImpl(SourcePyObject srcPy) {
            this.srcPy = srcPy;
        }

        @Override
        public void run(PyObject[] arguments) throws Exception {
            if (context != null && srcPy != null && srcPy.getMethod() != null) {
                ScriptManager sm = getScriptManager();
                if (srcPy.isObsolete(sm.getUUID())) {
                    LOGGER_COMPILE.debug("Script Manager has been updated, event script will be recompiled");
                    recompileError = null;
                    try {
                        srcPy = rawCompile(sm, srcPy.getCode(), srcPy.getEventDescriptor(), true);
                    } catch (Exception e) {
                        recompileError = String.format("Error recompiling event script for event id '%s': %s", srcPy.getEventDescriptor().getId(), e.getMessage());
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
     * Tasks are created through this method rather than directly in invoke.
     */
    protected Task createTask() {
        return new Task();
    }


    /**
     * Simple struct-like class that holds information related to specific states of a function.  When a script is recompiled, instances of
     * SourcePyObject are discarded or replaced. SourcePyObject captures the source code, method reference, and the UUID of the script manager
     * that was used to create it. 
     */
    private static class SourcePyObject {
        private final PyObject method;
        private final String sourceCode;
        private final CommonTagScripts.EventDescriptor eventDesc;
        private final UUID scriptMgrUuid;

        public SourcePyObject(PyObject method, String sourceCode, CommonTagScripts.EventDescriptor ed, UUID scriptMgrUuid) {
            this.method = method;
            this.sourceCode = sourceCode;
            this.eventDesc = ed;
            this.scriptMgrUuid = scriptMgrUuid;
        }

        public PyObject getMethod() {
            return method;
        }

        public String getCode() {
            return sourceCode;
        }

        public CommonTagScripts.EventDescriptor getEventDescriptor() {
            return eventDesc;
        }

        /**
         * A null manager UUID never counts as obsolete; any other UUID does unless it equals the
         * one recorded at compile time.
         */
        public boolean isObsolete(UUID mgrId) {
            return mgrId != null && !mgrId.equals(scriptMgrUuid);
        }

    }


    /**
     * General purpose multi-key for use as a HashMap key
     */
    protected static class Multikey {
        private int hashCode;
        private Object[] keys;

        public Multikey(Object... keys) {
            this.keys = keys;
            // Every key's hashCode is called here, so a key array with a null element or no
            // elements throws at construction.
            this.hashCode = keys[0].hashCode();
            for (int i = 1; i < keys.length; i++) {
                this.hashCode ^= keys[i].hashCode();
            }
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Multikey) {
                Object[] other = ((Multikey) obj).keys;
                boolean eq = this.keys.length == other.length;
                for (int i = 0; eq && i < this.keys.length; i++) {
                    eq = this.keys[i].equals(other[i]);
                }
                return eq;
            }
            return false;
        }
    }


}
