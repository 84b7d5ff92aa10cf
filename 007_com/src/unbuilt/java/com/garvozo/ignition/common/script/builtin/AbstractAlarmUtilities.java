/*
 * Exposes alarm operations to Python scripts under the system.alarm mount path and turns loosely
 * typed keyword arguments into calls to abstract operations that a subclass supplies. Each public
 * function first parses its arguments with PyArgumentMap.interpretPyArgs. It then builds either an
 * AlarmFilter through createFilter (for status and journal queries) or a list of parsed paths
 * through getPaths (for shelve and unshelve), and passes the result to the matching Impl method.
 * Exceptions from the Impl methods are rethrown to the script as Python errors via Py.JavaError.
 * The class keeps no instance state, and the static block registers a translation bundle keyed by
 * the class's simple name when the class loads.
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
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.Field;
import com.garvozo.ignition.common.alarming.query.conditions.DateTimeCondition;
import com.garvozo.ignition.common.alarming.query.conditions.DisplayThenSourceCondition;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition;
import com.garvozo.ignition.common.alarming.query.conditions.SourceOrDisplayCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringEnumCondition;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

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

/**
 * Contains functionality related to alarming. This includes querying,
 * shelving/unshelving, and cancelling alarms.
 */
@PythonBuiltinLib(mountPath = "system.alarm", scope = "A")
public abstract class AbstractAlarmUtilities {

    static {
        // inject translations
        BundleUtil.get().addBundle(AbstractAlarmUtilities.class.getSimpleName(),
                AbstractAlarmUtilities.class.getClassLoader(),
                AbstractAlarmUtilities.class.getName().replace('.', '/'));
    }

    /**
     * Left entirely to subclasses: unlike the other functions it has no keyword parsing and no
     * Impl indirection.
     */
    @ScriptFunction(docBundlePrefix = "AbstractAlarmUtilities")
    public abstract List<ShelvedPath> getShelvedPaths() throws Exception;

    /**
     * Queries for alarm statuses given individual filter parameters.
     */
    @ScriptFunction(docBundlePrefix = "AbstractAlarmUtilities")
    @KeywordArgs(names = {"priority", "state", "path", "source", "displaypath",
        "all_properties", "any_properties", "defined", "includeShelved", "provider"},
        types = {String[].class, String[].class, String[].class, String[].class,
            String[].class, Object[][].class, Object[][].class,
            String[].class, Boolean.class, String[].class})
    public List<AlarmEvent> queryStatus(PyObject[] pyArgs, String[] keywords) {
        // createFilter reads its criteria by key from this map, so the keyword names declared
        // above must match the names it looks up.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords,
                AbstractAlarmUtilities.class, "queryStatus");

        try {
            // history is false here, so the filter gets no event time window and none of the
            // journal-only flags; only priority, state, path, provider, property and shelved
            // criteria apply.
            return queryStatusImpl(createFilter(args, false));
        } catch (Exception e) {
            // Any failure, including one thrown while building the filter, reaches the script as a
            // Python exception.
            throw Py.JavaError(e);
        }
    }

    /**
     * Queries for alarm journal entries given individual filter parameters.
     */
    @ScriptFunction(docBundlePrefix = "AbstractAlarmUtilities")
    @KeywordArgs(names = {"startDate", "endDate", "journalName",
        "priority", "state", "path", "source",
        "displaypath", "all_properties", "any_properties",
        "defined", "includeData", "includeSystem", "isSystem", "provider"},
        types = {Date.class, Date.class, String.class,
            String[].class, String[].class, String[].class,
            String[].class, String[].class, Object[][].class,
            Object[][].class, String[].class, Boolean.class,
            Boolean.class, Boolean.class, String[].class})
    public List<AlarmEvent> queryJournal(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractAlarmUtilities.class, "queryJournal");

        try {
            // An absent journalName is passed as an empty string rather than null, and the filter
            // is built with history true, which adds the event time window and journal flags.
            return queryJournalImpl(args.getStringArg("journalName", ""), createFilter(args, true));
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    /**
     * Shelves the alarms at the given paths for the given timeout.
     */
    @ScriptFunction(docBundlePrefix = "AbstractAlarmUtilities")
    @KeywordArgs(names = {"path", "timeoutSeconds", "timeoutMinutes"},
        types = {String[].class, Integer.class, Integer.class})
    public void shelve(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractAlarmUtilities.class, "shelve");

        // timeoutMinutes takes precedence whenever it is present and is converted to seconds, so
        // timeoutMinutes=5 gives 300. With neither argument the default is 900 seconds, which is
        // 15 minutes.
        Integer timeoutSec = (args.containsKey("timeoutMinutes") ? (args
            .getIntArg("timeoutMinutes", 15) * 60) : (args.getIntArg(
            "timeoutSeconds", 900)));

        // Falls back to 900 seconds if the lookup produced null.
        if (timeoutSec == null) {
            timeoutSec = 900;
        }

        List<Path> qPaths = getPaths(args.getStringArray("path"));

        // getPaths drops blank and unparsable entries, so this check also rejects input in which
        // every path was invalid, before any shelving is attempted.
        if (qPaths.isEmpty()) {
            throw Py.JavaError(new IllegalArgumentException("No paths were provided for the shelving operation."));
        }

        try {
            shelveImpl(qPaths, timeoutSec);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @ScriptFunction(docBundlePrefix = "AbstractAlarmUtilities")
    @KeywordArgs(names = {"path"}, types = {String[].class})
    public void unshelve(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractAlarmUtilities.class, "unshelve");

        List<Path> qPaths = getPaths(args.getStringArray("path"));

        if (qPaths.isEmpty()) {
            throw Py.JavaError(new IllegalArgumentException("No paths were provided for the unshelving operation."));
        }

        try {
            // Unshelving reuses shelveImpl with a timeout of zero; that zero is how an unshelve
            // request reaches implementations.
            shelveImpl(qPaths, 0);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    /**  Cancels the alarms with the given ids.
     */
    @ScriptFunction(docBundlePrefix = "AbstractAlarmUtilities")
    public void cancel(@ScriptArg(value = "alarmIds") String[] alarmIds) throws Exception {
        // The set collapses duplicate ids. A null array yields an empty set, which is still passed
        // to cancelImpl.
        Set<UUID> almIds = new HashSet<>();

        if (alarmIds != null) {
            for (String id : alarmIds) {
                // UUID.fromString throws IllegalArgumentException for a malformed id. This happens
                // outside the try below, so the exception propagates unwrapped and nothing is
                // cancelled.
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
     * Parses raw strings into qualified paths in input order. Null input gives an empty list,
     * blank entries are skipped, the rest are trimmed, and any entry for which
     * QualifiedPath.parseSafe returns null is silently dropped.
     */
    protected List<Path> getPaths(String[] paths) {
        List<Path> qPaths = new ArrayList<>();
        for (int i = 0; paths != null && i < paths.length; i++) {
            String rawPath = paths[i];
            if (StringUtils.isBlank(rawPath)) {
                continue;
            }

            rawPath = rawPath.trim();
            QualifiedPath p = QualifiedPath.parseSafe(rawPath);
            if (p != null) {
                qPaths.add(p);
            }
        }
        return qPaths;
    }

    /**
     * Reads one property tuple. A pair (name, value) compares with Equal, while (name, operator,
     * value) parses the operator from its string form. Elements past the third are ignored, and
     * tuples shorter than two are skipped. Required tuples come from all_properties and optional
     * ones from any_properties.
     */
    protected void addPropSubCondition(AlarmFilter filter, PropertyCondition cond, Object[] tuple, boolean required) {
        if (tuple.length > 1) {
            String prop = TypeUtilities.toString(tuple[0]);
            ComparisonOperator op = ComparisonOperator.Equal;
            Object v;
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
                // An optional tuple such as ("isShelved", True) sets the same filter flag 64 that
                // includeShelved=True sets in createFilter; the property name is matched
                // case-insensitively.
                if ("isshelved".equalsIgnoreCase(prop) && op == ComparisonOperator.Equal && TypeUtilities.toBool(v)) {
                    filter.getFlags().setFlag(64, true);
                }
            }
        }
    }

    /**
     * Builds one AlarmFilter by and-ing a condition for each criterion the caller supplied, and
     * absent or empty arguments add nothing. The history parameter selects the journal-only parts:
     * the event time window and flags 256, 512 and 1024.
     */
    protected AlarmFilter createFilter(PyArgumentMap args, boolean history) {
        AlarmFilter filter = new AlarmFilter();

        if (history) {
            // With no startDate the window starts 8 hours before now, and with no endDate it ends
            // now. For example, a call at 18:00 with neither date covers 10:00 to 18:00.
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

            filter.and(AlarmFilter.EVENTTIME, new DateTimeCondition(startDate, endDate, false, true));

            // includeData=True sets flag 256, includeSystem=False sets flag 512, and isSystem=True
            // sets flag 1024. A null or opposite value leaves the flag clear.
            Boolean includeData = args.getBooleanArg("includeData");
            if (includeData != null && Boolean.TRUE.equals(includeData)) {
                filter.getFlags().setFlag(256, true);
            }

            Boolean includeSystem = args.getBooleanArg("includeSystem");
            if (includeSystem != null && Boolean.FALSE.equals(includeSystem)) {
                filter.getFlags().setFlag(512, true);
            }

            Boolean onlySystem = args.getBooleanArg("isSystem");
            if (onlySystem != null && Boolean.TRUE.equals(onlySystem)) {
                filter.getFlags().setFlag(1024, true);
            }
        }

        String[] rawPrio = args.getStringArray("priority");
        if (rawPrio != null && rawPrio.length > 0) {
            AlarmPriority[] prio = new AlarmPriority[rawPrio.length];

            for (int i = 0; i < rawPrio.length; i++) {
                // Each string is coerced to the enum, and all entries become alternatives within
                // one EnumCondition.
                prio[i] = TypeUtilities.coerceGeneric(rawPrio[i], AlarmPriority.class);
            }

            filter.and(AlarmFilter.PRIORITY, new EnumCondition<>(prio));
        }

        String[] rawState = args.getStringArray("state");
        if (rawState != null && rawState.length > 0) {
            AlarmState[] states = new AlarmState[rawState.length];

            for (int i = 0; i < rawState.length; i++) {
                states[i] = TypeUtilities.coerceGeneric(rawState[i], AlarmState.class);
            }

            filter.and(AlarmFilter.STATE, new EnumCondition<>(states));
        }
        String[] source = null;
        // path takes precedence over source; source is read only when path is absent.
        if (args.containsKey("path")) {
            source = args.getStringArray("path");
        } else {
            source = args.getStringArray("source");
        }

        processPathCondition(source, filter, AlarmFilter.SOURCE);

        processPathCondition(args.getStringArray("displaypath"), filter, AlarmFilter.DISPPATH);

        processStringEnumCondition(args.getStringArray("provider"), filter, AlarmFilter.PROVIDER);

        // all_properties, any_properties and defined share one PropertyCondition. Whichever of
        // them is present first creates it, and it is added under PROPS once at the end.
        PropertyCondition propCond = null;
        Object[][] rawAllProps = (Object[][]) args.getArg("all_properties");
        if (rawAllProps != null && rawAllProps.length > 0) {
            propCond = new PropertyCondition();
            for (int i = 0; i < rawAllProps.length; i++) {
                addPropSubCondition(filter, propCond, rawAllProps[i], true);
            }
        }


        Object[][] rawAnyProps = (Object[][]) args.getArg("any_properties");
        if (rawAnyProps != null && rawAnyProps.length > 0) {
            if (propCond == null) {
                propCond = new PropertyCondition();
            }

            for (int i = 0; i < rawAnyProps.length; i++) {
                Object[] tuple = rawAnyProps[i];
                addPropSubCondition(filter, propCond, tuple, false);
            }

        }

        String[] rawDefined = args.getStringArray("defined");
        if (rawDefined != null && rawDefined.length > 0) {
            if (propCond == null) {
                propCond = new PropertyCondition();
            }

            for (int i = 0; i < rawDefined.length; i++) {
                // Each name in defined is added as a defined-property test with no value or
                // operator.
                propCond.defined(rawDefined[i]);
            }
        }

        if (propCond != null) {
            filter.and(AlarmFilter.PROPS, propCond);
        }

        // Defaults to false when absent. True sets flag 64, the same flag an optional isShelved
        // tuple sets.
        Boolean incShelved = args.getBooleanArg("includeShelved", Boolean.FALSE);
        if (incShelved) {
            filter.getFlags().setFlag(64, true);
        }

        return filter;
    }

    /**
     * Adds a StringEnumCondition holding all the values on the given field, or does nothing for
     * null or empty input.
     */
    @NoHint
    public static void processStringEnumCondition(String[] values, AlarmFilter target, Field field) {
        if (values == null || values.length == 0) {
            return;
        }

        target.and(field, new StringEnumCondition(values));
    }

    /**
     * Parses the strings into paths and and-s one path condition onto target for the given field.
     * The display-path fields parse with StringPath and SOURCE parses with
     * QualifiedPath.parseSafe. Any other field throws IllegalArgumentException before the strings
     * are read.
     */
    @NoHint
    public static void processPathCondition(String[] raw, AlarmFilter target, Field field) {
        if (raw == null || raw.length == 0) {
            return;
        }

        PathCondition cond;
        boolean isStrPath = true;

        if (field == AlarmFilter.DISPPATH) {
            cond = new PathCondition<>();
        } else if (field == AlarmFilter.SOURCE_OR_DISPPATH || field == AlarmFilter.DISPPATH_THEN_SOURCE) {
            cond = new PathCondition<>();
        } else if (field == AlarmFilter.SOURCE) {
            cond = new PathCondition<>();
            isStrPath = false;
        } else {
            throw new IllegalArgumentException("The field \"" + field.getName() + "\" is not valid as a path filter parameter.");
        }

        Path p;
        String rawPath;
        boolean hasCond = false;
        for (int i = 0; i < raw.length; i++) {
            rawPath = raw[i];
            if (StringUtils.isBlank(rawPath)) {
                continue;
            }
            rawPath = rawPath.trim();

            if (isStrPath) {
                p = StringPath.parse(rawPath);
            } else {
                p = QualifiedPath.parseSafe(rawPath);
            }

            // Only successfully parsed paths count. If none parse, hasCond stays false and the
            // filter is left unchanged.
            if (p != null) {
                cond.addPath(p);
                hasCond = true;
            }
        }

        if (hasCond) {
            // The two combined fields wrap the condition in SourceOrDisplayCondition or
            // DisplayThenSourceCondition, while DISPPATH and SOURCE use it as is.
            if (field == AlarmFilter.SOURCE_OR_DISPPATH) {
                target.and(field, new SourceOrDisplayCondition(cond));
            } else if (field == AlarmFilter.DISPPATH_THEN_SOURCE) {
                target.and(field, new DisplayThenSourceCondition(cond));
            } else {
                target.and(field, cond);
            }
        }
    }

    /**
     * Receives the filter built with history false.
     */
    protected abstract List<AlarmEvent> queryStatusImpl(AlarmFilter filter) throws Exception;

    /**
     * Receives the journal name, which is empty when none was given, and a filter built with
     * history true.
     */
    protected abstract List<AlarmEvent> queryJournalImpl(String journalName, AlarmFilter filter) throws Exception;

    /**
     * Always receives a non-empty path list; timeoutSeconds is zero when called from unshelve.
     */
    protected abstract void shelveImpl(Collection<Path> paths, int timeoutSeconds) throws Exception;

    /**
     * Receives the parsed ids, which may be an empty set.
     */
    protected abstract void cancelImpl(Set<UUID> almIds) throws Exception;
}
