/*
 * Runs one owner's tag change scripts. The constructor builds a handler for each enabled script,
 * and each handler subscribes one listener per tag path. A change event becomes a Runner that the
 * handler queues and drains on a cached thread pool, so runs of one script stay in order while
 * different scripts can run at the same time. Each Runner compiles its script once, runs it with
 * event, initialChange and newValue locals, and stores a timing report that
 * getScriptExecutionReports returns. shutdown unsubscribes all listeners and stops the pool.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.TagSubscriptionManager;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.annotations.GuardedBy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyInteger;
import org.python.core.PyJavaType;
import org.python.core.PyStringMap;

/**
 * A tag change script manager is tied to a project (or other owner) and completely represents all the TagChangeScripts
 * that are mounted for that owner.
 */
public class TagChangeScriptManager
{
    /**
     * Guards reports, which finished runs write from pool threads and getScriptExecutionReports
     * reads.
     */
    private final Object REPORTS_LOCK = new Object();

    /**
     * Keeps only the latest report per handler, keyed by handler identity; registration and each
     * finished run replace the previous entry.
     */
    private @GuardedBy("REPORTS_LOCK")
    Map<TagChangeScriptHandler, ScriptExecutionReport> reports =
        new IdentityHashMap<TagChangeScriptHandler, ScriptExecutionReport>();

    private String projectName;
    private ScriptManager scriptManager;
    private TagSubscriptionManager tagManager;
    private IScriptsEnabled scriptsEnabled;

    private List<TagChangeScriptHandler> handlers;
    private ExecutorService executor;
    private LoggerEx log = LogUtil.getLogger("Scripting.TagChangeScriptManager");
    /**
     * True only while the constructor subscribes handlers; listeners drop any change that arrives
     * in that window, and their first flag stays set for the next accepted change.
     */
    private boolean _starting = false;

    public TagChangeScriptManager(String _projectName,
                                  ScriptManager _scriptManager,
                                  TagSubscriptionManager _tagManager,
                                  IScriptsEnabled _scriptsEnabled,
                                  List<TagChangeScript> scripts)
    {
        this.projectName = _projectName;
        this.scriptManager = _scriptManager;
        this.tagManager = _tagManager;
        this.scriptsEnabled = _scriptsEnabled;
        this.handlers = new ArrayList<TagChangeScriptHandler>(scripts.size());
        // A cached pool starts threads on demand, so different scripts can run at the same time;
        // each handler queues its own runs, so one script runs its tag changes in order.
        this.executor = Executors.newCachedThreadPool(new NamedThreadFactory("TagChangeScripts:" + _projectName, true));

        _starting = true;
        try {
            for (TagChangeScript tcs : scripts) {
                // Disabled scripts get no handler and no subscription, so they never run and never
                // report.
                if (tcs.isEnabled()) {
                    // An IllegalArgumentException while parsing paths, building or subscribing one
                    // script is logged and skips only that script; the loop goes on with the rest.
                    try {
                        List<TagPath> paths = tcs.parsePaths();
                        TagChangeScriptHandler handler = new TagChangeScriptHandler(tcs.getName(), paths, tcs.getScript());
                        handler.subscribe(_tagManager);
                        handlers.add(handler);
                    }
                    catch (IllegalArgumentException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        } finally {
            // Cleared once every handler is subscribed, so changes are accepted from then on.
            _starting = false;
        }
    }

    public void shutdown() {
        for (TagChangeScriptHandler handler : handlers) {
            handler.unsubscribe(tagManager);
        }

        // shutdown stops the pool from taking new tasks but lets drains already handed to it
        // finish their queued runs.
        executor.shutdown();
    }

    public void reportExecution(TagChangeScriptHandler handler, ScriptExecutionReport report) {
        synchronized (REPORTS_LOCK) {
            reports.put(handler, report);
        }
    }

    public List<ScriptExecutionReport> getScriptExecutionReports() {
        List<ScriptExecutionReport> l = new ArrayList<ScriptExecutionReport>();
        // Copies the values under the lock, so the caller gets a snapshot it can iterate while
        // runs keep reporting.
        synchronized (REPORTS_LOCK) {
            l.addAll(reports.values());
        }
        return l;
    }

    /**
     * One mounted script: its name, its tag paths with one listener each, its lazily compiled code
     * and a queue that keeps its runs in order. The compile state is only touched inside
     * Runner.run while holding this handler's monitor.
     */
    private class TagChangeScriptHandler
    {
        String name;
        List<TagPath> tagPaths;
        List<TagChangeListener> listeners;
        String script;
        PyCode compiledJyCode;
        /**
         * Set after a parse error; from then on compiledJyCode stays null and every run returns
         * without executing or reporting.
         */
        boolean dontCompile = false;
        /**
         * Runs waiting for this script, oldest first; only one drain of them is on the pool at a
         * time, so a newer value never runs before an older one.
         */
        private final Deque<Runnable> pending = new ArrayDeque<Runnable>();
        /**
         * True from the moment a drain is handed to the pool until that drain finds the queue
         * empty; guarded by pending.
         */
        private boolean draining = false;

        public TagChangeScriptHandler(String name, List<TagPath> tagPaths, String script)
        {
            this.name = name;
            this.tagPaths = tagPaths;
            this.script = script;

            listeners = new ArrayList<TagChangeListener>(tagPaths.size());
            for (TagPath tp : tagPaths) {
                listeners.add(new TCSListener(tp));
            }
        }

        public void subscribe(TagSubscriptionManager manager)
        {
            long now = System.currentTimeMillis();
            // Records a zero-length report marked as registered, so the script shows in the
            // reports even if it never fires.
            reportExecution(this, new ScriptExecutionReport(now, now, null, toString() + " (registered)"));

            log.tracef("Subscribing tag change scriptw \"%s\" to %s tag path(s)", name,
                    tagPaths.size());
            manager.subscribe(tagPaths, listeners);
        }

        public void unsubscribe(TagSubscriptionManager manager)
        {
            log.tracef("Unsubscribing tag change script \"%s\" to %s tag path(s)", name,
                    tagPaths.size());

            manager.unsubscribe(tagPaths, listeners);
        }

        public String toString() {
            return String.format("[%s:%s]", name, Arrays.toString(tagPaths.toArray()));
        }

        /**
         * Appends under the lock and schedules a drain only when none is active. Example: changes
         * A and B arrive together; A sets draining and schedules a drain, B is only appended, and
         * that drain runs A then B before clearing the flag.
         */
        void submit(Runnable run) {
            synchronized (pending) {
                pending.addLast(run);
                if (draining) {
                    return;
                }
                draining = true;
            }
            // execute is called outside the lock, so other submits to this handler are not held up
            // while the pool hands over a thread.
            executor.execute(new Runnable() {
                public void run() {
                    drain();
                }
            });
        }

        /**
         * Takes runs one at a time under the lock but runs them outside it, so submit can keep
         * queueing during a long script.
         */
        private void drain() {
            while (true) {
                Runnable next;
                synchronized (pending) {
                    next = pending.pollFirst();
                    // Clearing the flag under the same lock as the empty check means a run
                    // appended right after is either picked up by this loop or starts a new drain.
                    if (next == null) {
                        draining = false;
                        return;
                    }
                }
                try {
                    next.run();
                } catch (RuntimeException e) {
                    log.error(String.format("Error executing tag change script: %s/%s", projectName, name), e);
                }
            }
        }

        /**
         * Tag change listener that runs the handler's script for one tag path.
         */
        private class TCSListener implements TagChangeListener
        {
            TagPath path;
            /**
             * True until this path's first accepted change, so initialChange is 1 once per tag
             * path: a script on two paths sees it set once for each.
             */
            boolean first = true;

            public TCSListener(TagPath path)
            {
                this.path = path;
            }

            public void tagChanged(TagChangeEvent evt)
            {
                // Changes during construction or while scripts are disabled are dropped rather
                // than queued, and first is not cleared for them.
                if (!_starting && scriptsEnabled.isScriptsEnabled()) {
                    log.tracef("Tag changed, executing script. [%s]", toString());
                    // The Runner reads the tag's value here on the listener's thread, so a queued
                    // run gets the value of its own event even if the tag has changed again since.
                    submit(new Runner(evt, getTagProperty(), first));
                    first = false;
                }
            }

            public TagProp getTagProperty()
            {
                // This path's property picks which tag attribute becomes newValue.
                return path.getProperty();
            }

            public String toString()
            {
                return String.format("TagChangeScriptListener(scriptName=%s, path=%s)",
                        TagChangeScriptHandler.this.name, path);
            }
        }

        private class Runner implements Runnable
        {
            TagChangeEvent evt;
            Object newValue;
            boolean initialChange;

            private Runner(TagChangeEvent evt, TagProp listenerProperty, boolean initialChange)
            {
                this.evt = evt;

                Tag tag = evt.getTag();
                // With no tag on the event, newValue stays null.
                if (tag != null) {
                    newValue = tag.getAttribute(listenerProperty);
                }
                this.initialChange = initialChange;
            }

            public void run()
            {
                // Locks on the handler so compilation and execution of one script never overlap.
                synchronized (TagChangeScriptHandler.this) {

                    /* First, check to make sure that all necessary prerequisites for executing the script
                     * are good, if so, compile it if necessary */
                    if (!dontCompile && compiledJyCode == null) {
                        // Compiles on the first run in exec mode, with the current compiler flags
                        // combined with 256; later runs reuse compiledJyCode.
                        try {
                            String scriptName = String.format("<TagChangeScript:%s/%s>",
                                    projectName, name);
                            compiledJyCode = Py.compile_flags(script,
                                    scriptName, CompileMode.exec,
                                    CompilerFlags.getCompilerFlags().combine(256));
                        }
                        catch (PyException e) {
                            String errorMessage = String.format("Parse error in tag change script: %s/%s", projectName, name);
                            log.error(errorMessage, e);
                            dontCompile = true;
                            return;
                        }
                    }

                    if (compiledJyCode != null) {
                        long startTime = System.currentTimeMillis();
                        String description = TagChangeScriptHandler.this.toString();
                        String errorMessage = null;

                        try {
                            // Locals are built for each run: the wrapped event, initialChange as 1
                            // or 0, and the wrapped newValue.
                            PyStringMap locals = scriptManager.createLocalsMap();
                            locals.__setitem__("event", PyJavaType.wrapJavaObject(evt));
                            locals.__setitem__("initialChange", initialChange
                                    ? new PyInteger(1) : new PyInteger(0));
                            locals.__setitem__("newValue", PyJavaType.wrapJavaObject(newValue));

                            scriptManager.runCode(compiledJyCode, locals);
                        } catch (JythonExecException e) {
                            errorMessage = String.format("Error executing tag change script: %s/%s", projectName, name);
                            log.error(errorMessage, e);
                        }

                        long endTime = System.currentTimeMillis();
                        // The report carries start and end times in milliseconds and a null error
                        // on success.
                        reportExecution(TagChangeScriptHandler.this,
                                new ScriptExecutionReport(startTime, endTime, errorMessage, description));
                    }
                }
            }
        }
    }
}
