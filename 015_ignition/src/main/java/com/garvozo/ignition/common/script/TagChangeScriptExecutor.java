/*
 * Turns one configured tag change script into tag subscriptions and serial script runs. The
 * constructor compiles the script either as legacy top-level code or as an extension function,
 * picks the matching callback, and creates one filtering listener per parsed tag path. Every event
 * a listener accepts goes into a SerialExecutionQueue that runs the callback on the manager's
 * executor. Each callback builds an ExecutionContext from its own per-path counters, runs the
 * script inside a pushed ScriptContext, and hands a ScriptExecutionReport back to the manager;
 * subscribe and unsubscribe pass the listener map to a TagManager.
 */
package com.garvozo.ignition.common.script;

import com.codahale.metrics.Timer;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.FilteredTagChangeListener;
import com.garvozo.ignition.common.util.FilteredTagChangeListener.FilteredTagChangeEvent;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SerialExecutionQueue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyJavaType;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

/** Wrapper for evaluating our extension points. */
@SuppressWarnings("PackageVisibleField")
class TagChangeScriptExecutor {
    private final LoggerEx log = LogUtil.getLogger(getClass().getSimpleName());
    /**
     * Runs events one at a time through the chosen callback; it is built in the constructor before
     * any listener exists, because every listener submits into it.
     */
    private final SerialExecutionQueue<FilteredTagChangeEvent> queue;

    /**
     * Insertion-ordered so that currentPaths and currentListeners yield lists in matching order,
     * pairing the i-th path with the i-th listener. It stays empty when compilation failed.
     */
    private final Map<TagPath, TagChangeListener> listenerMap = new LinkedHashMap<>();
    private final TagChangeScript tagChangeScript;
    private final TagChangeScriptManager tagChangeScriptManager;

    /**
     * @param tagChangeScript          the script configuration
     * @param tagChangeScriptManager   this manager for this script
     * @param legacy                   whether this is a legacy style script
     */
    TagChangeScriptExecutor(TagChangeScript tagChangeScript, TagChangeScriptManager tagChangeScriptManager, boolean legacy) {
        this.tagChangeScript = tagChangeScript;
        this.tagChangeScriptManager = tagChangeScriptManager;

        SerialExecutionQueue.ExecutionCallback<FilteredTagChangeEvent> executionCallback;
        // Exactly one of these is set when compilation succeeds; both stay null when it fails,
        // which selects the noOpCallback fallback and later skips creating listeners.
        PyCode compiledCode = null;
        ScriptFunction compiledExtensionFunction = null;
        if (legacy) {
            compiledCode = compiledCode();
            executionCallback = compiledCode != null ?
                    new TagChangeExecutionCallback(compiledCode) :
                    SerialExecutionQueue.noOpCallback();
        } else {
            compiledExtensionFunction = compiledExtensionFunctionCode();
            executionCallback = compiledExtensionFunction != null ?
                    new ExtensionFunctionExecutionCallback(compiledExtensionFunction) :
                    SerialExecutionQueue.noOpCallback();
        }

        boolean suppressInitialEvent = ApplicationScope.getGlobalScope() != 1;

        queue = new SerialExecutionQueue<>(executionCallback, tagChangeScriptManager.getExecutorService());

        // With nothing compiled no listeners are built, so subscribe and unsubscribe hand the
        // TagManager empty lists.
        if (compiledCode != null || compiledExtensionFunction != null) {
            for (TagPath path : parsedTagPaths()) {
                // Each listener filters by the script's configured change types and the
                // suppressInitialEvent flag; only events it accepts reach onFilteredTagChange.
                TagChangeListener listener = new FilteredTagChangeListener(path, tagChangeScript.getChangeTypes(), suppressInitialEvent) {
                    @Override
                    protected void onFilteredTagChange(FilteredTagChangeEvent event) {
                        // Only queues the event; the script runs later on the manager's executor,
                        // one event at a time for this script.
                        queue.submit(event);
                    }

                    @Override
                    public SecurityContext getSecurityContext() {
                        // Legacy scripts are referenced under the root script resource with method
                        // tag-change and the script name; newer ones under a per-script child path
                        // with method onTagChange and no name. The callbacks push the same
                        // location into their ScriptContext.
                        ResourcePath resourcePath = legacy ?
                                ScriptConfig.RESOURCE_TYPE.rootPath() :
                                ScriptConfig.TagChangeScriptEvent.RESOURCE_TYPE.childPath(tagChangeScript.getName());
                        String method = legacy ?
                                "tag-change" :
                                "onTagChange";
                        return SecurityContext.systemContext()
                                .addTagReferencePath(
                                        ScriptingTagReferenceLocation.gatewayEvents(
                                                tagChangeScriptManager.getProjectName(),
                                                resourcePath,
                                                method,
                                                legacy ? tagChangeScript.getName() : null
                                        )
                                );
                    }
                };

                // If two configured strings parse to equal TagPaths, the later listener replaces
                // the earlier one in this map.
                listenerMap.put(path, listener);
            }
        }
    }

    /**
     * Copies the keys so the caller gets a list independent of the map.
     */
    private List<TagPath> currentPaths() {
        return new ArrayList<>(listenerMap.keySet());
    }

    private List<TagChangeListener> currentListeners() {
        return new ArrayList<>(listenerMap.values());
    }

    /**
     * Both lists come from the same LinkedHashMap, so their order lines up entry by entry; the map
     * is only filled in the constructor, so it is complete by the time this runs.
     */
    public void subscribe(TagManager manager) {
        manager.subscribeAsync(currentPaths(), currentListeners());
    }

    /**
     * Passes the same listener instances that subscribe passed, since nothing changes the map
     * after construction.
     */
    public void unsubscribe(TagManager manager) {
        manager.unsubscribeAsync(currentPaths(), currentListeners());
    }

    private PyCode compilePyCode(String projectName, String scriptName, String scriptContent) {
        // The compile timer is closed by try-with-resources whether compilation succeeds or
        // throws.
        try (Timer.Context ignored = tagChangeScriptManager.getScriptManager().beginCompileTimer()) {
            // For project P and script S the code is labelled <TagChangeScript:P/S>, the filename
            // Python attaches to this compiled code.
            String scriptFileName = String.format("<TagChangeScript:%s/%s>", projectName, scriptName);
            return Py.compile_flags(
                    scriptContent,
                    scriptFileName,
                    CompileMode.exec,
                    CompilerFlags.getCompilerFlags().combine(256)
            );
        } catch (Throwable t) {
            // Any Throwable, errors included, is logged and turned into null, which makes the
            // constructor fall back to the noOpCallback and create no listeners.
            log.warnf("Error compiling tag change script: %s/%s", projectName, scriptName, t);
            return null;
        }
    }

    private ScriptFunction compileScriptFunction(
            String projectName,
            String scriptName,
            String method,
            String scriptContent
    ) {
        try {
            ScriptManager manager = tagChangeScriptManager.getScriptManager();
            // Only the listed compile exceptions are caught and mapped to null; the function is
            // looked up by the descriptor's method name.
            return manager.compileFunction(String.format("TagChangeScript:%s/%s", projectName, scriptName), method, scriptContent);
        } catch (PyException | JythonExecException | ScriptManager.UndefinedFunctionException e) {
            log.warnf("Error compiling tag change script: %s/%s", projectName, scriptName, e);
            return null;
        }
    }

    /**
     * Compile the script for execution.
     *
     * @return the compiled python code
     */
    private PyCode compiledCode() {
        String projectName = tagChangeScriptManager.getProjectName();
        String scriptName = tagChangeScript.getName();
        String scriptContent = tagChangeScript.getScript();

        return compilePyCode(projectName, scriptName, scriptContent);
    }

    /**
     * Compile the script for execution as an extension function.
     *
     * @return the compiled python code
     */
    private ScriptFunction compiledExtensionFunctionCode() {
        String projectName = tagChangeScriptManager.getProjectName();
        String scriptName = tagChangeScript.getName();
        String method = ScriptConfig.TagChangeScriptEvent.DESCRIPTOR.getName();
        // A copy of the event descriptor gains an extra currentValue parameter, and buildMethod
        // wraps the configured script body in that signature before it is compiled.
        ExtensionFunctionDescriptor withCurrentValue = ScriptConfig.TagChangeScriptEvent.DESCRIPTOR.toBuilder()
                .param("currentValue", null)
                .build();
        String scriptContent = withCurrentValue.buildMethod(tagChangeScript.getScript());

        return compileScriptFunction(projectName, scriptName, method, scriptContent);
    }

    private List<TagPath> parsedTagPaths() {
        // Raw strings are de-duplicated first, so identical entries are parsed once; the result
        // follows HashSet order rather than configuration order, and any string that fails to
        // parse is logged and dropped.
        return new HashSet<>(tagChangeScript.getPaths()).stream()
                .map(path -> {
                    try {
                        return TagPathParser.parse(path);
                    } catch (Throwable t) {
                        log.warnf("Invalid TagPath: %s", path);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public String toString() {
        // For script Alarm with paths a and b this gives [Alarm:[a, b]]; prepareExecutionContext
        // uses it as the report description.
        return String.format("[%s:[%s]]", tagChangeScript.getName(), String.join(", ", tagChangeScript.getPaths()));
    }

    /**
     * Identifies one tag path and property within a callback's execution counters.
     */
    private record ExecutionStatsKey(TagPath path, Property<?> prop) {
        private ExecutionStatsKey(TagPath path, Property<?> prop) {
            this.path = path;
            // A null property is stored as the Value property, so a key built with null and one
            // built with Value compare equal.
            this.prop = prop != null ? prop : WellKnownTagProps.Value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            ExecutionStatsKey that = (ExecutionStatsKey) o;

            // Keys match when both paths are null, or when source and partial path agree ignoring
            // case; the property must be the same instance.
            if (path == null ^ that.path == null)
                return false;
            if (path != null && (!path.getSource().equalsIgnoreCase(that.path.getSource()) ||
                    !path.toStringPartial().equalsIgnoreCase(that.path.toStringPartial())))
                return false;
            return prop == that.prop;
        }

        @Override
        public int hashCode() {
            // Hashes only the lower-cased partial path and the property, so keys that equals
            // treats as the same always hash alike; keys differing only in source share a hash but
            // still compare unequal.
            int result = path != null ? path.toStringPartial().toLowerCase().hashCode() : 0;
            result = 31 * result + prop.hashCode();
            return result;
        }
    }

    /**
     * Per-key counter held in a callback's stats map; AtomicLong keeps each increment atomic.
     */
    private static class ExecutionStats {
        private final AtomicLong executionCount;

        private ExecutionStats() {
            executionCount = new AtomicLong(0);
        }
    }

    /**
     * Returns null when scripts are disabled, and the callbacks then return without running or
     * reporting. Otherwise it counts this event against its tag path and property: events for path
     * A, A, then B give counts 1, 2, 1, marking the first A and the B as initial changes. Counts
     * live in the callback's map, so they are kept per executor and never reset here.
     */
    private ExecutionContext prepareExecutionContext(FilteredTagChangeEvent event, Map<ExecutionStatsKey, ExecutionStats> stats) {
        if (!tagChangeScriptManager.isScriptsEnabled()) {
            return null;
        }

        // Taken before the script runs, so the reported duration covers context setup as well as
        // the script.
        long startTime = System.currentTimeMillis();
        String description = toString();

        QualifiedValue currentValue = event.getCurrentValue();
        QualifiedValue previousValue = event.getPreviousValue();

        // get the property for this config, if it was accidentally null
        Property<?> eventProp = TagPathUtils.valuePropIfNull(event.getTagPath());
        // computeIfAbsent creates the counter once per key; the following incrementAndGet makes
        // the first event for that key return 1.
        ExecutionStats execStats = stats.computeIfAbsent(new ExecutionStatsKey(event.getTagPath(), eventProp), k -> new ExecutionStats());
        long executionCount = execStats.executionCount.incrementAndGet();

        // the first execution for a tag path and property counts as the initial change
        boolean initialChange = executionCount == 1;

        return new ExecutionContext(startTime, description, currentValue, previousValue, executionCount, initialChange);
    }

    /**
     * Runs legacy scripts: the compiled module-level code executes with the event values bound as
     * local names.
     */
    private class TagChangeExecutionCallback implements SerialExecutionQueue.ExecutionCallback<FilteredTagChangeEvent> {
        /**
         * Counts per tag path and property for this callback only; see prepareExecutionContext.
         */
        private final Map<ExecutionStatsKey, ExecutionStats> stats = Maps.newConcurrentMap();
        private final PyCode compiledCode;

        private TagChangeExecutionCallback(PyCode compiledCode) {
            this.compiledCode = compiledCode;
        }

        @Override
        public void execute(FilteredTagChangeEvent event) {
            String errorMessage = null;
            StackTraceElement[] stacktrace = null;

            ExecutionContext executionContext = prepareExecutionContext(event, stats);

            if (executionContext == null) {
                return;
            }

            // The pushed context is closed when the try block ends, including when the script
            // throws; relative tag paths in the script resolve against the event path's parent and
            // its provider.
            try (ScriptContext.ContextCloseable ignored = ScriptContext.push(it -> it
                    .description(String.format(
                            "TagChangeScript - project:%s script:%s",
                            tagChangeScriptManager.getProjectName(),
                            tagChangeScript.getName()
                    ))
                    .tagReferenceLocation(
                            ScriptingTagReferenceLocation.gatewayEvents(
                                    tagChangeScriptManager.getProjectName(),
                                    ScriptConfig.RESOURCE_TYPE.rootPath(),
                                    "tag-change",
                                    tagChangeScript.getName()
                            )
                    )
                    .tagProvider(event.getTagPath().getSource())
                    .relativePathRoot(event.getTagPath().getParentPath())
            )) {
                ScriptManager scriptManager = tagChangeScriptManager.getScriptManager();

                // expose the current tag value to the script
                PyStringMap locals = scriptManager.createLocalsMap();
                // initialChange is passed as integer 1 or 0, newValue and currentValue name the
                // same value, and previousValue becomes None when the event has none.
                locals.__setitem__("initialChange", Py.newInteger(executionContext.initialChange() ? 1 : 0));
                locals.__setitem__("event", PyJavaType.wrapJavaObject(event));
                locals.__setitem__("newValue", PyJavaType.wrapJavaObject(executionContext.currentValue()));
                locals.__setitem__("currentValue", PyJavaType.wrapJavaObject(executionContext.currentValue()));
                locals.__setitem__("previousValue", executionContext.previousValue() != null ? PyJavaType.wrapJavaObject(executionContext.previousValue()) : Py.None);
                locals.__setitem__("executionCount", new PyLong(executionContext.executionCount()));

                // Runs the compiled code with these locals; a JythonExecException is logged and
                // recorded in the report below.
                scriptManager.runCode(compiledCode, locals);
            } catch (JythonExecException e) {
                errorMessage = String.format(
                        "Error executing tag change script: %s/%s",
                        tagChangeScriptManager.getProjectName(),
                        tagChangeScript.getName()
                );
                stacktrace = e.getStackTrace();
                log.error(errorMessage, e);
            }

            // and report the execution back to the manager
            long endTime = System.currentTimeMillis();

            // Every run that got past the enabled check ends here, replacing the report stored
            // earlier for this executor; a successful run reports null for both the error and the
            // stack trace.
            tagChangeScriptManager.reportExecution(
                    TagChangeScriptExecutor.this,
                    new ScriptExecutionReport(
                            executionContext.startTime(),
                            endTime,
                            errorMessage,
                            stacktrace,
                            executionContext.description()
                    )
            );
        }
    }

    /**
     * Runs newer scripts compiled as a function, passing the event values as positional arguments.
     */
    private class ExtensionFunctionExecutionCallback implements SerialExecutionQueue.ExecutionCallback<FilteredTagChangeEvent> {
        private final Map<ExecutionStatsKey, ExecutionStats> stats = Maps.newConcurrentMap();
        private final ScriptFunction compiledExtensionFunction;

        public ExtensionFunctionExecutionCallback(ScriptFunction compiledExtensionFunction) {
            this.compiledExtensionFunction = compiledExtensionFunction;
        }

        @Override
        public void execute(FilteredTagChangeEvent event) {
            String errorMessage = null;
            StackTraceElement[] stacktrace = null;

            ExecutionContext executionContext = prepareExecutionContext(event, stats);

            if (executionContext == null) {
                return;
            }

            try (ScriptContext.ContextCloseable ignored = ScriptContext.push(it -> it
                    .description(String.format(
                            "TagChangeScript - project:%s script:%s",
                            tagChangeScriptManager.getProjectName(),
                            tagChangeScript.getName()
                    ))
                    .tagReferenceLocation(
                            ScriptingTagReferenceLocation.gatewayEvents(
                                    tagChangeScriptManager.getProjectName(),
                                    ScriptConfig.TagChangeScriptEvent.RESOURCE_TYPE.childPath(tagChangeScript.getName()),
                                    "onTagChange",
                                    null
                            )
                    )
                    .tagProvider(event.getTagPath().getSource())
                    .relativePathRoot(event.getTagPath().getParentPath())
            )) {
                // expose the current tag value to the script
                PyObject[] arguments = new PyObject[] {
                        Py.newInteger(executionContext.initialChange() ? 1 : 0),
                        PyJavaType.wrapJavaObject(executionContext.currentValue()),
                        executionContext.previousValue() != null ? PyJavaType.wrapJavaObject(executionContext.previousValue()) : Py.None,
                        PyJavaType.wrapJavaObject(event),
                        new PyLong(executionContext.executionCount()),
                        PyJavaType.wrapJavaObject(executionContext.currentValue())
                };
                // Arguments are positional, so their order must match the parameter list compiled
                // in compiledExtensionFunctionCode; the last entry repeats the current value.
                compiledExtensionFunction.invoke(arguments);
            } catch (JythonExecException e) {
                errorMessage = String.format(
                        "Error executing tag change script: %s/%s",
                        tagChangeScriptManager.getProjectName(),
                        tagChangeScript.getName()
                );
                stacktrace = e.getStackTrace();
                log.error(errorMessage, e);
                // The report carries the exception's own message, while the log line above keeps
                // the project and script text.
                errorMessage = e.getMessage();
            }

            // and report the execution back to the manager
            long endTime = System.currentTimeMillis();

            // As in the legacy callback, this replaces the manager's stored report for this
            // executor, with null error fields after a successful run.
            tagChangeScriptManager.reportExecution(
                    TagChangeScriptExecutor.this,
                    new ScriptExecutionReport(
                            executionContext.startTime(),
                            endTime,
                            errorMessage,
                            stacktrace,
                            executionContext.description()
                    )
            );
        }
    }

    /**
     * Snapshot of one event taken by prepareExecutionContext and read by both callbacks when
     * building script inputs and the report.
     */
    private record ExecutionContext(
            long startTime,
            String description,
            QualifiedValue currentValue,
            QualifiedValue previousValue,
            long executionCount,
            boolean initialChange) {
    }
}
