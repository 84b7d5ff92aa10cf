/*
 * Exposes alarm scripting functions that each parse Python positional and keyword arguments into a
 * PyArgumentMap and hand the result to an abstract implementation method that a subclass supplies.
 * The status and journal queries share createFilter, which turns the arguments into an
 * AlarmFilter: time range and flags for journal queries only, then priority, state, path, provider
 * and property conditions for both. Shelve and unshelve both resolve paths through getPaths and
 * call shelveImpl, with unshelve passing a timeout of zero. Any exception from an implementation
 * is rethrown as a Python Java error. The static initializer registers the resource bundle and the
 * AlarmEvent adapter when the class is first initialized, before any function runs.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.PyAlarmEventImpl;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.Field;
import com.garvozo.ignition.common.alarming.query.conditions.DateTimeCondition;
import com.garvozo.ignition.common.alarming.query.conditions.DisplayThenSourceCondition;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition;
import com.garvozo.ignition.common.alarming.query.conditions.SourceOrDisplayCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringEnumCondition;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.adapter.PyObjectAdapter;

@SystemLibrary(mountPath = "system.alarm")
public abstract class AbstractAlarmUtilities {

    static {
        // The bundle path is the class name with dots turned into slashes, for example
        // com/garvozo/ignition/common/script/builtin/AbstractAlarmUtilities.
        BundleUtil.get().addBundle(
            AbstractAlarmUtilities.class.getSimpleName(),
            AbstractAlarmUtilities.class.getClassLoader(),
            AbstractAlarmUtilities.class.getName().replace('.', '/')
        );

        // Adapt alarm events to their Python wrapper.
        Py.getAdapter().addPreClass(new PyAlarmEventAdapter());
    }

    @JythonElement(docBundlePrefix = "AbstractAlarmUtilities")
    public abstract List<ShelvedPath> getShelvedPaths() throws Exception;

    /**
     * Returns current alarms matching the filter. Because createFilter is called with history
     * false, no time range and no journal-only flags are applied, and the journal-only keywords
     * are not declared here.
     */
    @JythonElement(docBundlePrefix = "AbstractAlarmUtilities")
    @KeywordArgs(
        names = { "priority", "state", "path", "source", "displaypath", "all_properties", "any_properties", "defined", "includeShelved", "provider" },
        types = { String[].class, String[].class, String[].class, String[].class, String[].class, Object[][].class, Object[][].class, String[].class, Boolean.class, String[].class })
    public List<AlarmEvent> queryStatus(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractAlarmUtilities.class, "queryStatus");
        try {
            return queryStatusImpl(createFilter(args, false));
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    /**
     * Returns journal events matching the filter. A missing journalName reaches queryJournalImpl
     * as an empty string rather than null.
     */
    @JythonElement(docBundlePrefix = "AbstractAlarmUtilities")
    @KeywordArgs(
        names = { "startDate", "endDate", "journalName", "priority", "state", "path", "source", "displaypath", "all_properties", "any_properties", "defined", "includeData", "includeSystem", "includeShelved", "isSystem", "provider", "orderByEventTimeAsc" },
        types = { Date.class, Date.class, String.class, String[].class, String[].class, String[].class, String[].class, String[].class, Object[][].class, Object[][].class, String[].class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, String[].class, Boolean.class })
    public List<AlarmEvent> queryJournal(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractAlarmUtilities.class, "queryJournal");
        try {
            return queryJournalImpl(args.getStringArg("journalName", ""), createFilter(args, true));
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @JythonElement(docBundlePrefix = "AbstractAlarmUtilities")
    @KeywordArgs(
        names = { "path", "timeoutSeconds", "timeoutMinutes" },
        types = { String[].class, Integer.class, Integer.class })
    public void shelve(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractAlarmUtilities.class, "shelve");

        Integer timeoutSec;
        // timeoutMinutes wins whenever it is present, and its value is converted to seconds. For
        // example, timeoutMinutes=2 gives 120 seconds, and timeoutSeconds is then ignored. With
        // neither argument the timeout defaults to 900 seconds, which is 15 minutes.
        if (args.containsKey("timeoutMinutes")) {
            timeoutSec = args.getIntArg("timeoutMinutes", 15) * 60;
        } else {
            timeoutSec = args.getIntArg("timeoutSeconds", 15 * 60);
        }
        if (timeoutSec == null) {
            timeoutSec = 15 * 60;
        }

        List<Path> qPaths = getPaths(args.getStringArray("path"));
        // Blank or unparseable entries are dropped by getPaths, so a list made only of such
        // entries is rejected here just like a missing one.
        if (qPaths.isEmpty()) {
            throw Py.JavaError(new IllegalArgumentException("No paths were provided for the shelving operation."));
        }

        try {
            shelveImpl(qPaths, timeoutSec);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @JythonElement(docBundlePrefix = "AbstractAlarmUtilities")
    @KeywordArgs(names = { "path" }, types = { String[].class })
    public void unshelve(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractAlarmUtilities.class, "unshelve");

        List<Path> qPaths = getPaths(args.getStringArray("path"));
        if (qPaths.isEmpty()) {
            throw Py.JavaError(new IllegalArgumentException("No paths were provided for the unshelving operation."));
        }

        try {
            // Unshelving reuses the shelve implementation with a timeout of zero seconds.
            shelveImpl(qPaths, 0);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @JythonElement(docBundlePrefix = "AbstractAlarmUtilities")
    public void cancel(@ScriptArg("alarmIds") String[] alarmIds) throws Exception {

        // A HashSet removes duplicate IDs, and a null array gives an empty set that is still
        // passed to cancelImpl.
        Set<UUID> almIds = new HashSet<>();
        if (alarmIds != null) {
            for (String id : alarmIds) {
                // A string that is not a valid UUID makes UUID.fromString throw
                // IllegalArgumentException here, outside the try block, so that exception is not
                // wrapped by Py.JavaError.
                almIds.add(UUID.fromString(id));
            }
        }

        try {
            cancelImpl(almIds);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    /**
     * Turns raw strings into qualified paths and never returns null. A null array yields an empty
     * list. Each entry is trimmed, and blank entries or entries that QualifiedPath.parseSafe
     * rejects with null are skipped without an error.
     */
    protected List<Path> getPaths(String[] paths) {
        List<Path> qPaths = new ArrayList<>();
        for (int i = 0; (paths != null) && (i < paths.length); i++) {

            String rawPath = paths[i];
            if (!StringUtils.isBlank(rawPath)) {
                rawPath = rawPath.trim();
                QualifiedPath p = QualifiedPath.parseSafe(rawPath);
                if (p != null) {
                    qPaths.add(p);
                }
            }
        }
        return qPaths;
    }

    /**
     * Accepts a tuple of the form (property, value) or (property, operator, value). The
     * two-element form compares with Equal, elements past the third are ignored, and a tuple
     * shorter than two elements adds nothing. With required true the property goes in as required
     * (all_properties); otherwise it goes in as optional (any_properties).
     */
    protected void addPropSubCondition(AlarmFilter filter, PropertyCondition cond, Object[] tuple, boolean required) {

        if (tuple.length > 1) {
            String prop = TypeUtilities.toString(tuple[0]);

            ComparisonOperator op = ComparisonOperator.Equal;
            final Object v;
            if (tuple.length > 2) {
                op = ComparisonOperator.fromString(TypeUtilities.toString(tuple[1]));
                v = tuple[2];
            } else {
                v = tuple[1];
            }

            if (required) {
                cond.requiredProperty(prop, v, op);
            } else {
                cond.optionalProperty(prop, v, op);
                // Only an optional condition can do this. An any_properties tuple such as
                // ("isShelved", True) sets flag 64, the same flag that includeShelved sets, so
                // shelved alarms are not excluded by the flag while the condition checks them.
                if ("isshelved".equalsIgnoreCase(prop) && op == ComparisonOperator.Equal && TypeUtilities.toBool(v)) {
                    // include shelved
                    filter.getFlags().setFlag(64, true);
                }
            }

        }

    }

    /**
     * Builds the filter by and-ing one condition per supplied argument. Arguments that are absent,
     * null or empty add nothing, so a call with no arguments returns a filter with no conditions.
     */
    protected AlarmFilter createFilter(PyArgumentMap args, boolean history) {

        AlarmFilter filter = new AlarmFilter();

        // Journal queries default to the last eight hours. For example, a call at 16:00 with no
        // dates covers 08:00 to 16:00.
        if (history) {
            Date startDate = args.getDateArg("startDate");
            if (startDate == null) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.HOUR_OF_DAY, -8);
                startDate = cal.getTime();
            }

            Date endDate = args.getDateArg("endDate");
            if (endDate == null) {
                endDate = new Date();
            }

            filter.and(
                AlarmFilter.EVENTTIME,
                new DateTimeCondition(startDate, endDate, false, true));

            // <Include Data>
            Boolean includeData = args.getBooleanArg("includeData");
            if (Boolean.TRUE.equals(includeData)) {
                filter.getFlags().setFlag(256, true);
            }

            // <Include System Events>
            Boolean includeSystem = args.getBooleanArg("includeSystem");
            // The flag is set only when includeSystem is explicitly False. Leaving the argument
            // out leaves the flag unset.
            if (Boolean.FALSE.equals(includeSystem)) {
                filter.getFlags().setFlag(512, true);
            }

            // <Only System Events>
            Boolean onlySystem = args.getBooleanArg("isSystem");
            if (Boolean.TRUE.equals(onlySystem)) {
                filter.getFlags().setFlag(1024, true);
            }

            // Order by
            Boolean orderByEventTimeAsc = args.getBooleanArg("orderByEventTimeAsc", true);
            // Because the default is true, this flag is set unless orderByEventTimeAsc is
            // explicitly False.
            if (Boolean.TRUE.equals(orderByEventTimeAsc)) {
                filter.getFlags().setFlag(16384, true);
            }
        }

        // <Priority>
        String[] rawPrio = args.getStringArray("priority");
        if (rawPrio != null && rawPrio.length > 0) {
            AlarmPriority[] prio = new AlarmPriority[rawPrio.length];
            for (int i = 0; i < rawPrio.length; i++) {
                // Each string is coerced one by one into an AlarmPriority, and the array is then
                // matched as a set of allowed values.
                prio[i] = TypeUtilities.coerceGeneric(rawPrio[i], AlarmPriority.class);
            }
            filter.and(AlarmFilter.PRIORITY, new EnumCondition<>(prio));
        }

        // <State>
        String[] rawState = args.getStringArray("state");
        if (rawState != null && rawState.length > 0) {
            AlarmState[] states = new AlarmState[rawState.length];
            for (int i = 0; i < rawState.length; i++) {
                states[i] = TypeUtilities.coerceGeneric(rawState[i], AlarmState.class);
            }
            filter.and(AlarmFilter.STATE, new EnumCondition<>(states));
        }

        // <Source>
        // "path" takes precedence over "source"
        String[] source;
        // The check uses containsKey, so a present "path" key makes "source" ignored even when its
        // array turns out to be null.
        if (args.containsKey("path")) {
            source = args.getStringArray("path");
        } else {
            source = args.getStringArray("source");
        }
        processPathCondition(source, filter, AlarmFilter.SOURCE);

        // <Display Path>
        processPathCondition(args.getStringArray("displaypath"), filter, AlarmFilter.DISPPATH);

        // <Provider>
        processStringEnumCondition(args.getStringArray("provider"), filter, AlarmFilter.PROVIDER);

        // all_properties, any_properties and defined all feed this single PropertyCondition, which
        // is created lazily and added to the filter only once, at the end.
        PropertyCondition propCond = null;

        // <All Properties>
        Object[][] rawAllProps = (Object[][]) args.getArg("all_properties");
        if (rawAllProps != null && rawAllProps.length > 0) {

            propCond = new PropertyCondition();

            for (Object[] rawAllProp : rawAllProps) {
                addPropSubCondition(filter, propCond, rawAllProp, true);
            }
        }

        // <Any Property>
        Object[][] rawAnyProps = (Object[][]) args.getArg("any_properties");
        if (rawAnyProps != null && rawAnyProps.length > 0) {

            if (propCond == null) {
                propCond = new PropertyCondition();
            }

            for (Object[] tuple : rawAnyProps) {
                addPropSubCondition(filter, propCond, tuple, false);
            }
        }

        // <Defined Property>
        String[] rawDefined = args.getStringArray("defined");
        if (rawDefined != null && rawDefined.length > 0) {

            if (propCond == null) {
                propCond = new PropertyCondition();
            }

            for (String s : rawDefined) {
                propCond.defined(s);
            }
        }

        if (propCond != null) {
            filter.and(AlarmFilter.PROPS, propCond);
        }

        // <Include Shelved>
        Boolean incShelved = args.getBooleanArg("includeShelved", false);
        // Applies to both status and journal queries. The flag may already be set by an isShelved
        // tuple in any_properties, and setting it again has the same effect.
        if (Boolean.TRUE.equals(incShelved)) {
            filter.getFlags().setFlag(64, true);
        }

        return filter;
    }

    @NoHint
    public static void processStringEnumCondition(String[] values, AlarmFilter target, Field field) {
        // A null or empty array adds no condition, so the field is left unrestricted.
        if (values != null && values.length != 0) {
            target.and(field, new StringEnumCondition(values));
        }
    }

    @NoHint
    public static void processPathCondition(String[] raw, AlarmFilter target, Field field) {
        // The field decides how each entry is parsed. The display-path field and the two combined
        // fields parse entries with StringPath.parse, while only SOURCE uses
        // QualifiedPath.parseSafe. Any other field throws IllegalArgumentException, even when
        // every entry is blank.
        if (raw != null && raw.length != 0) {

            boolean isStrPath = true;

            final PathCondition cond;

            if (field == AlarmFilter.DISPPATH) {
                cond = new PathCondition<StringPath>();

            } else if (field == AlarmFilter.SOURCE_OR_DISPPATH || field == AlarmFilter.DISPPATH_THEN_SOURCE) {
                cond = new PathCondition<QualifiedPath>();

            } else if (field == AlarmFilter.SOURCE) {
                cond = new PathCondition<QualifiedPath>();
                isStrPath = false;

            } else {
                throw new IllegalArgumentException("The field \"" + field.getName() + "\" is not valid as a path filter parameter.");
            }

            boolean hasCond = false;
            for (int i = 0; i < raw.length; i++) {

                String rawPath = raw[i];
                if (!StringUtils.isBlank(rawPath)) {
                    rawPath = rawPath.trim();
                    final Path p;

                    if (isStrPath) {
                        p = StringPath.parse(rawPath);
                    } else {
                        p = QualifiedPath.parseSafe(rawPath);
                    }

                    if (p != null) {
                        cond.addPath(p);
                        hasCond = true;
                    }
                }
            }

            // The condition is added only if at least one entry parsed. If every entry is blank or
            // rejected, the filter stays unrestricted on this field instead of matching nothing.
            if (hasCond) {
                if (field == AlarmFilter.SOURCE_OR_DISPPATH) {
                    target.and(field, new SourceOrDisplayCondition(cond));
                } else if (field == AlarmFilter.DISPPATH_THEN_SOURCE) {
                    target.and(field, new DisplayThenSourceCondition(cond));
                } else {
                    target.and(field, cond);
                }
            }

        }
    }

    /**
     * Subclasses run the query against the given filter. Any exception they throw is wrapped by
     * queryStatus.
     */
    protected abstract List<AlarmEvent> queryStatusImpl(AlarmFilter filter) throws Exception;

    protected abstract List<AlarmEvent> queryJournalImpl(String journalName, AlarmFilter filter) throws Exception;

    /**
     * Subclasses receive a non-empty path list. A timeout of zero comes from unshelve, and any
     * positive value comes from shelve.
     */
    protected abstract void shelveImpl(Collection<Path> paths, int timeoutSeconds) throws Exception;

    protected abstract void cancelImpl(Set<UUID> alarmIds) throws Exception;

    /**
     * Registered as a pre-class adapter in the static initializer, so every AlarmEvent handed to
     * Jython is wrapped in a PyAlarmEventImpl.
     */
    protected static class PyAlarmEventAdapter implements PyObjectAdapter {
        @Override
        public boolean canAdapt(Object o) {
            return o instanceof AlarmEvent;
        }

        @Override
        public PyObject adapt(Object o) {
            return new PyAlarmEventImpl((AlarmEvent) o);
        }
    }

}
