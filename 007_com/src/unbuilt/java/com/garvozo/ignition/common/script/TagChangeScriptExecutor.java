/*
 * Compiles one tag change script and runs it when any of its tag paths changes. The script is
 * compiled once when the object is built. If that fails, no listeners are created and the queue
 * gets a no-op callback. Each distinct path that parses gets its own filtered listener. That
 * listener pushes events into one serial queue, which runs on the manager's shared executor. The
 * callback runs the code with fresh locals, counts runs per path and property, and passes a
 * ScriptExecutionReport back to the manager. subscribe and unsubscribe send the same path and
 * listener lists to the TagManager.
 */
package com.garvozo.ignition.common.script;

import com.google.common.collect.Maps;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.FilteredTagChangeListener;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SerialExecutionQueue;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.python.core.PyInteger;
import org.python.core.PyJavaType;
import org.python.core.PyLong;
import org.python.core.PyStringMap;

class TagChangeScriptExecutor {
    private final LoggerEx log = LogUtil.getLogger(getClass().getSimpleName());
    private final SerialExecutionQueue<FilteredTagChangeListener.FilteredTagChangeEvent> queue;
    /**
     * Insertion order keeps the lists from currentPaths and currentListeners aligned by index. If
     * two strings parse to equal TagPaths, the later listener replaces the earlier one.
     */
    private final Map<TagPath, TagChangeListener> listenerMap = new LinkedHashMap<>();
    private final TagChangeScript tagChangeScript;
    private final TagChangeScriptManager tagChangeScriptManager;

    TagChangeScriptExecutor(TagChangeScript tagChangeScript, TagChangeScriptManager tagChangeScriptManager) {
        this.tagChangeScript = tagChangeScript;
        this.tagChangeScriptManager = tagChangeScriptManager;

        PyCode compiledCode = compiledCode();
        // The initial event is marked as suppressed whenever the global scope is anything other
        // than 1.
        boolean suppressInitialEvent = ApplicationScope.getGlobalScope() != 1;

        SerialExecutionQueue.ExecutionCallback<FilteredTagChangeListener.FilteredTagChangeEvent> executionCallback =
                compiledCode != null
                        ? new TagChangeExecutionCallback(compiledCode)
                        : SerialExecutionQueue.noOpCallback();

        // The queue is created before the listeners, because each listener submits to it when an
        // event arrives.
        queue = new SerialExecutionQueue<>(executionCallback, tagChangeScriptManager.getExecutorService());

        // When compilation failed, the map stays empty, so subscribe and unsubscribe pass empty
        // lists.
        if (compiledCode != null) {
            for (TagPath path : parsedTagPaths()) {
                TagChangeListener listener = new FilteredTagChangeListener(path, tagChangeScript.getChangeTypes(),
                        suppressInitialEvent) {
                    @Override
                    protected void onFilteredTagChange(FilteredTagChangeListener.FilteredTagChangeEvent event) {
                        queue.submit(event);
                    }

                    @Override
                    public SecurityContext getSecurityContext() {
                        return SecurityContext.systemContext();
                    }
                };

                listenerMap.put(path, listener);
            }
        }
    }

    /**
     * A copy is returned so the TagManager receives a snapshot rather than the live key set.
     */
    private List<TagPath> currentPaths() {
        return new ArrayList<>(listenerMap.keySet());
    }

    private List<TagChangeListener> currentListeners() {
        return new ArrayList<>(listenerMap.values());
    }

    public void subscribe(TagManager manager) {
        manager.subscribeAsync(currentPaths(), currentListeners());
    }

    public void unsubscribe(TagManager manager) {
        manager.unsubscribeAsync(currentPaths(), currentListeners());
    }

    private PyCode compiledCode() {
        String projectName = tagChangeScriptManager.getProjectName();

        try {
            // This name appears in tracebacks, for example "<TagChangeScript:Plant/onLevel>" for
            // project "Plant" and script "onLevel".
            String scriptFileName = String.format("<TagChangeScript:%s/%s>", projectName, tagChangeScript.getName());

            // The source is compiled in exec mode with the default compiler flags plus the UTF-8
            // source flag.
            return Py.compile_flags(
                    tagChangeScript.getScript(),
                    scriptFileName,
                    CompileMode.exec,
                    CompilerFlags.getCompilerFlags().combine(CompilerFlags.PyCF_SOURCE_IS_UTF8)
            );
        } catch (Throwable t) {
            log.warnf("Error compiling tag change script: %s/%s", projectName, tagChangeScript.getName(), t);
            // A null result is how the constructor knows to build no listeners and use the no-op
            // callback.
            return null;
        }
    }

    private List<TagPath> parsedTagPaths() {
        //noinspection ConstantConditions
        return tagChangeScript.getPaths().stream()
                .distinct()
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
        return String.format("[%s:%s]", tagChangeScript.getName(), Arrays.toString(tagChangeScript.getPaths().toArray()));
    }

    /**
     * Keys are equal when source and partial path match ignoring case and the property is the same
     * instance. The hash uses only the lowercased partial path, so keys that differ only in source
     * share a hash but stay distinct.
     */
    private static class ExecutionStatsKey {
        private TagPath path;
        private Property<?> prop;

        public ExecutionStatsKey(TagPath path) {
            this.path = path;
            prop = TagPathUtils.valuePropIfNull(path);
        }

        public ExecutionStatsKey(TagPath path, Property<?> prop) {
            this.path = path;
            // A null property defaults to Value, so a key made with no property equals one made
            // with Value.
            this.prop = prop == null ? WellKnownTagProps.Value : prop;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ExecutionStatsKey that = (ExecutionStatsKey) o;

            if ((path == null) != (that.path == null)) {
                return false;
            }

            if (path != null) {
                if (!path.getSource().equalsIgnoreCase(that.path.getSource()) ||
                        !path.toStringPartial().equalsIgnoreCase(that.path.toStringPartial())) {
                    return false;
                }
            } else if (that.path != null) {
                return false;
            }

            return prop == that.prop;
        }

        @Override
        public int hashCode() {
            int result = path != null ? path.toStringPartial().toLowerCase().hashCode() : 0;
            result = 31 * result + (prop != null ? prop.hashCode() : 0);
            return result;
        }
    }

    private static class ExecutionStats {
        private final AtomicLong executionCount;

        private ExecutionStats() {
            executionCount = new AtomicLong(0L);
        }
    }

    private class TagChangeExecutionCallback
            implements SerialExecutionQueue.ExecutionCallback<FilteredTagChangeListener.FilteredTagChangeEvent> {
        /**
         * The counts belong to this callback, so they start again from zero whenever a new
         * executor is built.
         */
        private final Map<ExecutionStatsKey, ExecutionStats> stats = Maps.newConcurrentMap();
        private final PyCode compiledCode;

        private TagChangeExecutionCallback(PyCode compiledCode) {
            this.compiledCode = compiledCode;
        }

        @Override
        public void execute(FilteredTagChangeListener.FilteredTagChangeEvent event) {
            // The enabled check happens at run time. Events queued while scripts are disabled are
            // dropped, and no report is made for them.
            if (!tagChangeScriptManager.isScriptsEnabled()) {
                // Scripts are no longer enabled - do nothing
                return;
            }

            final long startTime = System.currentTimeMillis();
            String errorMessage = null;

            // Gives, for example, "[onLevel:[[default]Tank/Level]]".
            final String description = TagChangeScriptExecutor.this.toString();
            final QualifiedValue currentValue = event.getCurrentValue();
            final QualifiedValue previousValue = event.getPreviousValue();

            Property<?> eventProp = TagPathUtils.valuePropIfNull(event.getTagPath());
            ExecutionStats execStats = stats.computeIfAbsent(new ExecutionStatsKey(event.getTagPath(), eventProp),
                    k -> new ExecutionStats());

            // Each path and property key counts on its own. For two paths, the first event on each
            // one sees a count of 1, so both get initialChange true. The count goes up even if the
            // script later fails.
            long executionCount = execStats.executionCount.incrementAndGet();
            boolean initialChange = executionCount == 1L;

            try {
                ScriptManager scriptManager = tagChangeScriptManager.getScriptManager();

                // Create a new locals map, populate it with all the necessary contexts
                PyStringMap locals = scriptManager.createLocalsMap();

                // initialChange is passed as a Python int, 1 or 0, rather than a boolean.
                locals.__setitem__("initialChange", (initialChange) ? new PyInteger(1) : new PyInteger(0));
                locals.__setitem__("event", PyJavaType.wrapJavaObject(event));
                locals.__setitem__("newValue", PyJavaType.wrapJavaObject(currentValue));
                // newValue and currentValue are bound to the same wrapped value.
                locals.__setitem__("currentValue", PyJavaType.wrapJavaObject(currentValue));
                locals.__setitem__("previousValue", previousValue != null ? PyJavaType.wrapJavaObject(previousValue) : Py.None);
                locals.__setitem__("executionCount", new PyLong(executionCount));

                // The description is set before runCode so that work done inside the run can be
                // traced to this script.
                ScriptContext.setDescription(String.format("TagChangeScript - project:%s script:%s",
                        tagChangeScriptManager.getProjectName(), tagChangeScript.getName()));

                scriptManager.runCode(compiledCode, locals);
            } catch (JythonExecException e) {
                errorMessage = String.format("Error executing tag change script: %s/%s",
                        tagChangeScriptManager.getProjectName(), tagChangeScript.getName());

                log.error(errorMessage, e);
            }

            final long endTime = System.currentTimeMillis();

            // The report replaces whatever report the manager held for this executor.
            tagChangeScriptManager.reportExecution(
                    TagChangeScriptExecutor.this,
                    new ScriptExecutionReport(startTime, endTime, errorMessage, description)
            );
        }
    }
}
