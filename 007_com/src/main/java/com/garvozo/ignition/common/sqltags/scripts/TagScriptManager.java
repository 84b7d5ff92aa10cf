/*
 * Compiles a tag's event scripts into Python functions and runs them on an ExecutionManager.
 * compile() turns each enabled, non-blank event script into a SourcePyObject through rawCompile,
 * wraps it in a FunctionInvokerImpl and an event script object, and gathers these in a
 * TagScriptDispatcher. Compiled functions are shared through compiledCodeCache, keyed by code and
 * event id, held by soft references and stamped with the UUID of the script manager that compiled
 * them. When that UUID changes, stale cache entries are purged and each invoker recompiles on its
 * next run. Each dispatcher keeps a bounded linked queue of Tasks and runs one task per submission
 * to the executor.
 */
package com.garvozo.ignition.common.sqltags.scripts;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts.EventDescriptor;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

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

import org.apache.commons.lang3.StringUtils;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

public class TagScriptManager {

    private static final LoggerEx LOGGER_COMPILE = LoggerEx.newBuilder().build("Tags.Scripting.Compiler");
    /**
     * Queue bound for each dispatcher, read once in the constructor from a system property, with a
     * default of 5.
     */
    private final int tagDispatchBufferLen;

    /**
     * Orders scripts by id so that TagScriptDispatcher.find can stop scanning once it passes the
     * wanted id.
     */
    private static Comparator<CompiledTagScript> TS_COMP = new Comparator<CompiledTagScript>() {
        @Override
        public int compare(CompiledTagScript o1, CompiledTagScript o2) {
            return o1.getId().compareTo(o2.getId());
        }
    };

    private ExecutionManager exec;
    private CommonContext context;
    private LoggerEx log;
    /**
     * When false, rawCompile neither reads nor writes compiledCodeCache, so every compile produces
     * a new function.
     */
    private boolean allowCompiledCodeReuse = true;

    public TagScriptManager(CommonContext context, ExecutionManager eMgr) {
        exec = eMgr;
        this.context = context;
        this.log = LogUtil.getLogger("Tags.Scripting.ScriptDispatcher");
        int maxQueue = 5;
        try {
            String prop = System.getProperty("ignition.tags.scriptqueuemaxsize", "5");
            // If the property cannot be converted to an integer, the exception is swallowed and
            // maxQueue stays at 5.
            maxQueue = TypeUtilities.toInteger(prop);
        } catch (Exception ignore) {
        }
        try {
            // Only the exact string "false" turns reuse off; "FALSE" or any other value leaves it
            // on.
            allowCompiledCodeReuse = !"false".equals(System.getProperty("ignition.tags.alloweventcodereuse", "true"));
        } catch (Exception ignore) {
        }
        tagDispatchBufferLen = maxQueue;
    }

    /**
     * Compiles the value-change script, then the quality-change script, then each alarm event;
     * events that are missing, disabled, blank or fail to compile are skipped. Quality-change
     * scripts are also wrapped in ValueChangeTagScript, so they get the same six arguments. The
     * result is null rather than an empty dispatcher when nothing compiled.
     */
    public TagScriptEvaluator compile(TagEventScripts scripts, TagScriptMonitor status) {
        TagScriptDispatcher ret = new TagScriptDispatcher();
        ScriptManager sm = context.getScriptManager();

        SourcePyObject method = compileCode(sm, CommonTagScripts.VALUE_CHANGE, scripts, status);
        if (method != null) {
            ret.addScript(
                    new ValueChangeTagScript(CommonTagScripts.VALUE_CHANGE.getId(), new FunctionInvokerImpl(method)));
        }

        method = compileCode(sm, CommonTagScripts.QUALITY_CHANGE, scripts, status);
        if (method != null) {
            ret.addScript(
                    new ValueChangeTagScript(CommonTagScripts.QUALITY_CHANGE.getId(),
                            new FunctionInvokerImpl(method)));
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
     * UUID of the script manager the last purge ran for; it is read and written only while holding
     * the compiledCodeCache lock.
     */
    UUID lastKnownCacheID = null;

    /**
     * Purges the cache only the first time a new manager UUID is seen. It removes entries whose
     * soft reference was cleared and entries compiled under a different UUID, so calling it again
     * with the same id does nothing.
     */
    protected void maybeRunCompiledCacheMaintenance(UUID cacheId) {
        synchronized (compiledCodeCache) {
            if (lastKnownCacheID == null || !lastKnownCacheID.equals(cacheId)) {
                LOGGER_COMPILE.debugf("Running cleanup for shared compliations. New manager id: %s", cacheId);
                lastKnownCacheID = cacheId;
                // drop compiled methods that were collected or belong to another script manager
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
     * Compiles the event code wrapped in a function definition, reusing a shared compilation when allowed.
     *
     * @param code code
     * @param eventDesc event descriptor
     */
    protected SourcePyObject rawCompile(ScriptManager sm, String code, EventDescriptor eventDesc,
                                        boolean forceUpdate) throws Exception {
        SourcePyObject ret = null;
        // The key pairs the cleaned code with the event id, so identical code for different events
        // is compiled separately. Both must be non-null for Multikey's hash.
        Multikey key = allowCompiledCodeReuse ? new Multikey(code, eventDesc.getId()) : null;
        // With forceUpdate the lookup is skipped, but the new result is still stored below and
        // replaces any existing entry for the key.
        if (allowCompiledCodeReuse && !forceUpdate) {
            SoftReference<SourcePyObject> sr;
            synchronized (compiledCodeCache) {
                sr = compiledCodeCache.get(key);
            }
            // The soft reference may have been cleared under memory pressure, which gives null and
            // forces a fresh compile.
            ret = sr == null ? null : sr.get();
            // A cached function from an older script manager is discarded, and the purge sweeps
            // out other stale entries before recompiling.
            if (ret != null && ret.isObsolete(sm.getUUID())) {
                maybeRunCompiledCacheMaintenance(sm.getUUID());
                ret = null;
            }
        }

        if (ret == null) {

            PyObject compPyObj = null;
            PyCode pycode = null;
            // The event code becomes the body of a function, so its lines must be indented. For id
            // "x" with params {"a","b"}, the source is "def x(a,b):\n" followed by the code.
            String fullCode = buildSignature(eventDesc) + code;
            // The pseudo filename "<tagevent:id>" identifies the event in Python tracebacks.
            pycode = Py.compile_flags(fullCode, "<tagevent:" + eventDesc.getId() + ">",
                    CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));

            PyStringMap locals = sm.createLocalsMap();

            // Running the module only executes the def statement, which binds the function under
            // the event id in the fresh locals map. The function is then read back by that name.
            sm.runCode(pycode, locals, locals);
            compPyObj = locals.get(Py.newStringOrUnicode(eventDesc.getId()));
            if (compPyObj == null || !compPyObj.isCallable()) {
                throw new Exception("Could not retrieve callable object for method '" + eventDesc.getId() + "'");
            }

            // Stamps the result with the current manager UUID so that isObsolete can later detect
            // a script manager change.
            ret = new SourcePyObject(compPyObj, code, eventDesc, sm.getUUID());
            if (key != null) {
                synchronized (compiledCodeCache) {
                    compiledCodeCache.put(key, new SoftReference<>(ret));
                }
                LOGGER_COMPILE.tracef("SHARED function successfully compiled for eventId=%s, code=%s",
                        eventDesc.getId(), code);
            }
        } else {
            LOGGER_COMPILE.tracef("SHARED compilation found for for event id '%s'", eventDesc.getId());
        }

        return ret;
    }

    /**
     * Returns null without notifying status when the event is absent, disabled or blank. A compile
     * failure is logged at debug level and reported to status, and null is returned so compile
     * leaves that event out.
     */
    protected SourcePyObject compileCode(ScriptManager sm, EventDescriptor prop, TagEventScripts scripts,
                                         TagScriptMonitor status) {
        SourcePyObject source = null;
        String code = cleanupCode(
                scripts.contains(prop.getId()) && scripts.isEventEnabled(prop.getId()) ? scripts.get(prop.getId()) :
                        null);

        if (!StringUtils.isBlank(code)) {
            try {
                source = rawCompile(sm, code, prop, false);
                status.onScriptSuccess(prop.getId());
            } catch (Exception e) {
                String msg = String.format("Error compiling event script for event id '%s'.", prop.getId());
                LOGGER_COMPILE.debug(msg, e);
                status.onScriptError(prop.getId(), msg, e);
            }
        }

        return source;
    }

    /**
     * Removes a leading triple-quoted docstring, plus one newline right after it. For
     * "\"\"\"doc\"\"\"\n  x=1", the closing quotes start at 6, the character at 9 is '\n', and
     * substring(10) gives "  x=1". Without a closing quote the code is returned unchanged.
     */
    protected static String cleanupCode(String code) {
        if (StringUtils.isBlank(code)) {
            return code;
        }
        if (code.trim().startsWith("\"\"\"")) {
            int docstringStart = code.indexOf("\"\"\"");
            if (docstringStart >= 0) {
                int docstringEnd = code.indexOf("\"\"\"", docstringStart + 3);
                if (docstringEnd > 0) {
                    int extra = 3;
                    if (code.length() > (docstringEnd + 3) && code.charAt(docstringEnd + 3) == '\n') {
                        ++extra;
                    }
                    return code.substring(docstringEnd + extra);
                }
            }
        }
        return code;
    }

    /**
     * Builds the def header from the event id and its parameter names. With no parameters it
     * yields "def id():\n".
     */
    protected static String buildSignature(EventDescriptor prop) {
        StringBuilder sb = new StringBuilder();

        sb.append("def ").append(prop.getId()).append("(");
        if (prop.getParams() != null && prop.getParams().length > 0) {
            for (String p : prop.getParams()) {
                sb.append(p).append(",");
            }
            // Drops the trailing comma left by the loop.
            sb.setLength(sb.length() - 1);
        }
        sb.append("):\n");
        return sb.toString();
    }

    /**
     * Factory hook, so that a subclass can supply a Task subclass that overrides
     * configureScriptContext.
     */
    protected Task createTask() {
        return new Task();
    }

    /**
     * One queued script call and also a node of the dispatcher's singly linked queue through next.
     * overflow is set on the task that becomes the head after older tasks are dropped.
     */
    protected class Task {
        public CompiledTagScript ts;
        public Tag source;
        public TagPath sourcePath;
        public TagScriptMonitor status;
        public Object[] params;
        public Task next;
        public boolean overflow = false;

        protected void configureScriptContext(ScriptContext.ContextBuilder builder) {
            // stub for more task specific configuration
        }

        public void invoke() {
            // The context frame is pushed for the script and popped when the try ends, even when
            // the script throws, so no script context is left behind after the task.
            try (ScriptContext.ContextCloseable context = ScriptContext.push(this::configureScriptContext)) {
                ts.invoke(source, sourcePath, params, overflow);
                if (status != null) {
                    status.onScriptSuccess(ts.getId());
                }
            } catch (Exception e) {
                // After a script's first failure, later failures are logged only when debug
                // logging is on. status is still notified of every failure.
                if (!ts.isErrored() || log.isDebugEnabled()) {
                    log.error(
                            String.format("(%s, %s) Error executing tag event script: %s", sourcePath, ts.getId(),
                                    e.getMessage()), e);
                    ts.setErrored(true);
                }
                if (status != null) {
                    status.onScriptError(ts.getId(), "Error executing script.", e);
                }
            }
        }
    }

    /**
     * Serializes the calls for one set of compiled scripts. The scheduled flag lets at most one
     * run be submitted or active at a time, so tasks execute one by one in queue order.
     */
    protected class TagScriptDispatcher implements Runnable, TagScriptEvaluator {

        private ArrayList<CompiledTagScript> scripts = new ArrayList<>();
        private Task nextTask = null;
        /**
         * Number of queued tasks; it and nextTask are guarded by this.
         */
        int size = 0;
        boolean scheduled = false;

        public TagScriptDispatcher() {
        }

        public void addScript(CompiledTagScript s) {
            scripts.add(s);
            // The list is re-sorted after every add to keep the order that find depends on.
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
         * Linear scan over the sorted list that stops at the first id greater than the target. A
         * null id returns null.
         */
        protected CompiledTagScript find(String id) {
            if (id == null) {
                return null;
            }
            for (int i = 0; i < scripts.size(); i++) {
                int cmp = scripts.get(i).getId().compareTo(id);
                if (cmp == 0) {
                    return scripts.get(i);
                } else if (cmp > 0) {
                    break;
                }
            }
            return null;
        }

        /**
         * Ids without a compiled script are ignored, with only a trace log.
         */
        @Override
        public void invoke(String id, Tag source, TagPath sourcePath, TagScriptMonitor status, Object... params) {
            CompiledTagScript s = find(id);
            if (s != null) {
                Task t = createTask();
                t.ts = s;
                t.source = source;
                t.sourcePath = sourcePath;
                t.status = status;
                t.params = params;
                push(t);
            } else if (log.isTraceEnabled()) {
                log.tracef("(%s) Script not defined for event '%s'", sourcePath, id);
            }
        }

        /**
         * Appends t and drops tasks from the head while size reaches the bound. With bound 5 and
         * queue A,B,C,D, pushing E makes size 5, so A is dropped and B becomes the head with
         * overflow set. The queue ends as B,C,D,E with size 4.
         */
        protected void push(Task t) {
            synchronized (this) {
                size++;
                if (nextTask == null) {
                    nextTask = t;
                } else {
                    // if queue exceeds max len, track down and remove oldest task
                    Task tail = nextTask;
                    while (size >= tagDispatchBufferLen) {
                        tail = tail.next;
                        nextTask = tail;
                        nextTask.overflow = true;
                        size--;
                        if (log.isDebugEnabled()) {
                            log.debugf(
                                    "(%s , %s) Event dispatch queue overflow. Oldest task will be removed. Queue size: %d",
                                    t.sourcePath, t.ts.getId(), size);
                        }
                    }
                    while (tail.next != null) {
                        tail = tail.next;
                    }
                    tail.next = t;
                }
                if (log.isDebugEnabled()) {
                    log.debugf("(%s , %s) Event dispatch task registered. Queue size: %d", t.sourcePath, t.ts.getId(),
                            size);
                }
                // Called while still holding the lock, so the size check and the scheduling
                // decision see the same state.
                maybeSchedule();
            }
        }

        /**
         * Returns the head task, or null when size is 0.
         */
        protected Task pop() {
            synchronized (this) {
                if (size == 0) {
                    return null;
                }
                Task t = nextTask;
                if (t != null) {
                    nextTask = t.next;
                }
                size--;
                if (log.isDebugEnabled()) {
                    log.debugf("(%s , %s) Event dispatch task retrieved for execution. Queue size: %d", t.sourcePath,
                            t.ts.getId(), size);
                }
                return t;
            }
        }

        /**
         * Submits this dispatcher only when tasks are waiting and no run is pending, which keeps
         * one executor submission per dispatcher at a time.
         */
        protected void maybeSchedule() {
            synchronized (this) {
                if (size > 0 && !scheduled) {
                    scheduled = true;
                    exec.executeOnce(this);
                }
            }
        }


        /**
         * Executes exactly one task. The finally block clears scheduled and resubmits if tasks
         * remain, so each task runs as its own executeOnce submission. Throwables are caught so
         * that the flag is always reset.
         */
        @Override
        public void run() {
            try {
                Task t = pop();
                if (t != null) {
                    long start = System.nanoTime();
                    t.invoke();
                    if (log.isTraceEnabled()) {
                        log.tracef("(%s, %s) Event execution took %s", t.sourcePath, t.ts.getId(),
                                FormatUtil.formatDurationSinceNano(start));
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
     * Runs a compiled event function and recompiles it lazily when the script manager's UUID no
     * longer matches the one it was compiled under.
     */
    protected class FunctionInvokerImpl implements FunctionInvoker {

        private SourcePyObject srcPy;
        private volatile String recompileError = null;

        public FunctionInvokerImpl(SourcePyObject srcPy) {
            this.srcPy = srcPy;
        }

        @Override
        public void run(PyObject[] arguments) throws Exception {
            if (context == null || srcPy == null || srcPy.getMethod() == null) {
                if(recompileError != null) {
                    // a previous recompile attempt has failed, pass along its error
                    throw new Exception(recompileError);
                }
                return;
            }
            ScriptManager sm = context.getScriptManager();
            // Recompiles with forceUpdate so the cache lookup is bypassed and the fresh function
            // replaces the cache entry. If compiling throws, srcPy keeps the old object, so the
            // next run tries again.
            if (srcPy.isObsolete(sm.getUUID())) {
                LOGGER_COMPILE.debug("Script Manager has been updated, event script will be recompiled");
                recompileError = null;
                try {
                    srcPy = rawCompile(sm, srcPy.getCode(), srcPy.getEventDescriptor(), true);
                } catch (Exception e) {
                    recompileError = String.format(
                            "Error recompiling event script for event id '%s': %s",
                            srcPy.getEventDescriptor().getId(),
                            e.getMessage());
                    throw new Exception(recompileError, e);
                }
            }
            if (srcPy != null && srcPy.getMethod() != null) {
                // The function runs through the current script manager, fetched again from
                // context.
                context.getScriptManager().runFunction(srcPy.getMethod(), arguments);
            }
        }
    }


    /**
     * Ties a compiled callable to its source code, its event descriptor and the UUID of the script
     * manager that compiled it.
     */
    private static class SourcePyObject {
        private final PyObject pyObject;
        private final String sourceCode;
        private final EventDescriptor eventDesc;
        private final UUID scriptMgrUuid;

        public SourcePyObject(PyObject pyObject, String sourceCode, EventDescriptor ed, UUID scriptMgrUuid) {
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
         * A null manager id never makes an object obsolete.
         */
        public boolean isObsolete(UUID mgrId) {
            return mgrId != null && !mgrId.equals(scriptMgrUuid);
        }
    }


    /**
     * Composite cache key. The hash is the XOR of the element hashes, and equality compares the
     * elements in order, so ("a","b") and ("b","a") share a hash but are not equal. It needs at
     * least one element, and every element must be non-null.
     */
    protected static class Multikey {
        private int hashCode;
        private Object[] keys;

        public Multikey(Object... keys) {
            this.keys = keys;
            this.hashCode = keys[0].hashCode();
            for (int i = 1; i < keys.length; i++) {
                hashCode ^= keys[i].hashCode();
            }
        }

        @Override
        public int hashCode() {
            return this.hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Multikey) {
                Object[] other = ((Multikey) obj).keys;
                boolean eq = keys.length == other.length;
                if (eq) {
                    int i = 0;
                    while (eq && i < keys.length) {
                        eq = keys[i].equals(other[i]);
                        i++;
                    }
                }
                return eq;
            }
            return false;
        }
    }
    
    /**
     * Shared by all dispatchers and invokers of this manager instance and guarded by synchronizing
     * on the map itself. Its soft-reference values let the JVM reclaim compiled functions under
     * memory pressure.
     */
    private final Map<Multikey, SoftReference<SourcePyObject>> compiledCodeCache = new HashMap<>();

}
