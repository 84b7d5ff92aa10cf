/*
 * Exposes alarm status queries, journal queries and shelving to Jython scripts under the
 * system.alarm mount. Each script function turns the call's positional and keyword values into a
 * PyArgumentMap, builds its inputs, then hands them to an abstract *Impl method that a subclass
 * supplies. queryStatus and queryJournal share createFilter, which ANDs priority, state, path and
 * property conditions into one AlarmFilter; only the journal call adds an event-time range and
 * flags. shelve and unshelve both resolve paths through getPaths and call shelveImpl, and unshelve
 * passes a timeout of zero. Exceptions from the subclass are rethrown to Python through
 * Py.JavaError.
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
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition;
import com.garvozo.ignition.common.alarming.query.conditions.SourceOrDisplayCondition;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyObject;

@PythonBuiltinLib(mountPath = "system.alarm", scope = "A")
public abstract class AbstractAlarmUtilities {
    static {
        // Registers a resource bundle under the class's simple name, the same value used as
        // docBundlePrefix below, located by the package path with dots turned into slashes.
        BundleUtil.get().addBundle(
            AbstractAlarmUtilities.class.getSimpleName(),
            AbstractAlarmUtilities.class.getClassLoader(),
            AbstractAlarmUtilities.class.getName().replace('.', '/')
        );
    }

    /**
     * Left wholly to subclasses; no argument handling or error wrapping is done here, unlike the
     * script functions below.
     */
    @ScriptFunction(docBundlePrefix = "AbstractAlarmUtilities")
    public abstract List<ShelvedPath> getShelvedPaths() throws Exception;

    @ScriptFunction(docBundlePrefix = "AbstractAlarmUtilities")
    @KeywordArgs(
        names = {"priority", "state", "path", "source", "displaypath", "all_properties", "any_properties", "defined"},
        types = {String[].class, String[].class, String[].class, String[].class, String[].class, Object[][].class, Object[][].class, String[].class})
    public List<AlarmEvent> queryStatus(PyObject[] pyArgs, String[] keywords) {
        // Resolves the call's arguments against this method, looked up by class and method name.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractAlarmUtilities.class, "queryStatus");
        try {
            // Passing false keeps the filter free of any time range or journal flags, so only the
            // shared conditions apply.
            return queryStatusImpl(createFilter(args, false));
        } catch (Exception e) {
            // Wraps the Java exception so the calling script receives it as a Python-side error.
            throw Py.JavaError(e);
        }
    }

    @ScriptFunction(docBundlePrefix = "AbstractAlarmUtilities")
    @KeywordArgs(names = {"startDate", "endDate", "journalName", "priority", "state", "path", "source", "displaypath", "all_properties", "any_properties", "defined", "includeData", "includeSystem", "isSystem"},
        types = {Date.class, Date.class, String.class, String[].class, String[].class, String[].class, String[].class, String[].class, Object[][].class, Object[][].class, String[].class, Boolean.class, Boolean.class, Boolean.class})
    public List<AlarmEvent> queryJournal(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractAlarmUtilities.class, "queryJournal");
        try {
            // journalName falls back to an empty string when absent; the true flag makes
            // createFilter add the event-time range and journal flags.
            return queryJournalImpl(args.getStringArg("journalName", ""), createFilter(args, true));
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @ScriptFunction(docBundlePrefix = "AbstractAlarmUtilities")
    @KeywordArgs(names = {"path", "timeoutSeconds", "timeoutMinutes"},
        types = {String[].class, Integer.class, Integer.class})
    public void shelve(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractAlarmUtilities.class, "shelve");

        // default to 15 min
        Integer timeoutSec = args.containsKey("timeoutMinutes") ? args.getIntArg("timeoutMinutes", 15) * 60 : args.getIntArg("timeoutSeconds", 15 * 60);
        // default to 15 min
        if (timeoutSec == null) {
            // With timeoutMinutes present it wins over timeoutSeconds, so timeoutMinutes=5 gives
            // 300 seconds; with neither given the value is 15*60 = 900. This branch covers a null
            // lookup result.
            timeoutSec = 15 * 60;
        }

        // Blank or unparseable entries are dropped by getPaths, so the list may be shorter than
        // the array given.
        List<Path> qPaths = getPaths(args.getStringArray("path"));

        // The check runs after filtering, so an array holding only blank or invalid strings is
        // rejected as well.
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

        // Uses the same parsing and filtering as shelve.
        List<Path> qPaths = getPaths(args.getStringArray("path"));

        if (qPaths.isEmpty()) {
            throw Py.JavaError(new IllegalArgumentException("No paths were provided for the unshelving operation."));
        }

        try {
            // a timeout of 0 unshelves the given paths
            shelveImpl(qPaths, 0);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    /**
     * A null array yields an empty list; each non-blank entry is trimmed and parsed with
     * QualifiedPath.parseSafe, and entries it returns null for are skipped. Surviving paths keep
     * their order, and duplicates are not removed.
     */
    protected List<Path> getPaths(String[] paths) {
        List<Path> qPaths = new ArrayList<>();

        for (int i = 0; paths != null && i < paths.length; i++) {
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
     * Accepts a tuple of (name, value), compared with Equal, or (name, operator, value), with the
     * operator parsed from text; elements past index 2 are ignored. For example ("area", "Boiler")
     * adds area Equal Boiler. required selects requiredProperty, otherwise optionalProperty.
     */
    protected void addPropSubCondition(PropertyCondition cond, Object[] tuple, boolean required) {

        // length of 1 = just the name of the property, and implicitly "defined" == true; ignore those
        // they have to use PropertyCondition.defined() directly to specify those
        if (tuple.length > 1) {
            String prop = TypeUtilities.toString(tuple[0]); // name
            ComparisonOperator op = ComparisonOperator.Equal; // default
            Object v;
            if (tuple.length > 2) {
                // The operator text is converted through TypeUtilities.toString first, so
                // non-string operator values are accepted as long as their text form parses.
                op = ComparisonOperator.fromString(TypeUtilities.toString(tuple[1]));
                v = tuple[2];
            } else {
                v = tuple[1];
            }

            if (required) {
                cond.requiredProperty(prop, v, op);
            } else {
                cond.optionalProperty(prop, v, op);
            }
        }
    }

    /**
     * In history mode a time range and up to three flags are added first; every shared argument is
     * then ANDed in only when present and non-empty, so a call with no arguments yields a filter
     * with no shared conditions.
     */
    protected AlarmFilter createFilter(PyArgumentMap args, boolean history) {

        AlarmFilter filter = new AlarmFilter();

        if (history) {
            Date startDate = args.getDateArg("startDate");
            // A missing start defaults to eight hours before now: called at 16:00, the range
            // starts at 08:00 the same day.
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

            // Each of the three options sets its flag only when given explicitly with the
            // triggering value; absent (null) options leave the flags untouched.
            Boolean includeData = args.getBooleanArg("includeData");
            if (includeData != null && Boolean.TRUE.equals(includeData)) {
                filter.getFlags().setFlag(256, true);
            }

            Boolean includeSystem = args.getBooleanArg("includeSystem");
            // Unlike the other two options, includeSystem acts only when it is explicitly False;
            // True or absent sets nothing.
            if (includeSystem != null && Boolean.FALSE.equals(includeSystem)) {
                filter.getFlags().setFlag(512, true);
            }

            Boolean onlySystem = args.getBooleanArg("isSystem");
            if (onlySystem != null && Boolean.TRUE.equals(onlySystem)) {
                filter.getFlags().setFlag(1024, true);
            }
        }

        // Arguments below are shared with status query

        String[] rawPriorities = args.getStringArray("priority");
        // All given priorities go into one EnumCondition, so the filter holds a single priority
        // condition listing every value rather than one condition per value.
        if (rawPriorities != null && rawPriorities.length > 0) {
            AlarmPriority[] prio = new AlarmPriority[rawPriorities.length];
            for (int i = 0; i < rawPriorities.length; i++) {
                prio[i] = TypeUtilities.coerceGeneric(rawPriorities[i], AlarmPriority.class);
            }
            filter.and(AlarmFilter.PRIORITY,new EnumCondition<>(prio));
        }

        String[] rawStates = args.getStringArray("state");
        if (rawStates != null && rawStates.length > 0) {
            AlarmState[] states = new AlarmState[rawStates.length];
            for (int i = 0; i < rawStates.length; i++) {
                states[i] = TypeUtilities.coerceGeneric(rawStates[i], AlarmState.class);
            }
            filter.and(AlarmFilter.STATE, new EnumCondition<>(states));
        }

        String[] source = null;
        // When the "path" key is present, "source" is ignored entirely, even if "path" holds null
        // and so adds no condition.
        if (args.containsKey("path")) {
            source = args.getStringArray("path");
        } else {
            source = args.getStringArray("source");
        }
        processPathCondition(source,filter,AlarmFilter.SOURCE);
        processPathCondition(args.getStringArray("displaypath"),filter,AlarmFilter.DISPPATH);

        // One PropertyCondition is shared by all_properties, any_properties and defined, created
        // lazily by whichever of them is non-empty first, so all three end up under a single PROPS
        // condition.
        PropertyCondition propCond = null;

        Object[][] allProperties = (Object[][]) (Object[][]) args.getArg("all_properties");
        if (allProperties != null && allProperties.length > 0) {
            propCond = new PropertyCondition();
            for (int i = 0; i < allProperties.length; i++) {
                addPropSubCondition(propCond, allProperties[i], true);
            }
        }

        Object[][] anyProperties = (Object[][]) (Object[][]) args.getArg("any_properties");
        if (anyProperties != null && anyProperties.length > 0) {
            if (propCond == null) {
                propCond = new PropertyCondition();
            }
            for (int i = 0; i < anyProperties.length; i++) {
                addPropSubCondition(propCond, anyProperties[i], false);
            }
        }

        String[] definedProps = args.getStringArray("defined");
        if (definedProps != null && definedProps.length > 0) {
            if (propCond == null) {
                propCond = new PropertyCondition();
            }
            for (int i = 0; i < definedProps.length; i++) {
                propCond.defined(definedProps[i]);
            }
        }

        // Stays null, and no PROPS condition is added, when all three property arguments are
        // absent or empty.
        if (propCond != null) {
            filter.and(AlarmFilter.PROPS, propCond);
        }

        return filter;
    }

    /**
     * Public and static so it can be used apart from an instance. Display and combined fields
     * parse entries as StringPath, the source field as QualifiedPath via parseSafe.
     */
    @NoHint
    public static void processPathCondition(String[] rawPaths, AlarmFilter target, Field field) {

        if (rawPaths == null || rawPaths.length == 0) return;  // nothing to filter on

        boolean isStrPath = true;
        PathCondition cond;
        if (field == AlarmFilter.DISPPATH) {
            cond = new PathCondition<StringPath>();            // "Display" paths always type StringPath
        } else
        if (field == AlarmFilter.SOURCE_OR_DISPPATH) {
            cond = new PathCondition<StringPath>();            // "Display" paths always type StringPath
        } else
        if (field == AlarmFilter.SOURCE) {
            cond = new PathCondition<QualifiedPath>();         // "Source" paths always type QualifiedPath
            isStrPath = false;
        } else {
            // Only reached with a non-empty array, since the early return above happens before the
            // field is checked; a null or empty array with any field returns without error.
            throw new IllegalArgumentException("The field \"" + field.getName() + "\" is not valid as a path filter parameter.");
        }

        // Keeps an empty condition out of the filter when every entry is blank or fails to parse.
        boolean hasCond = false;
        for (int i = 0; i < rawPaths.length; i++) {
            String rawPath = rawPaths[i];
            if (!StringUtils.isBlank(rawPath)) {
                rawPath = rawPath.trim();
                Path p;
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
        if (hasCond == true) {
            // The combined source-or-display field is wrapped in SourceOrDisplayCondition; the
            // other two fields take the bare PathCondition.
            target.and(field,(field == AlarmFilter.SOURCE_OR_DISPPATH ? new SourceOrDisplayCondition(cond) : cond));
        }
    }

    protected abstract List<AlarmEvent> queryStatusImpl(AlarmFilter filter) throws Exception;
    protected abstract List<AlarmEvent> queryJournalImpl(String journalName, AlarmFilter filter) throws Exception;
    /**
     * timeout arrives in seconds as computed by shelve, or 0 from unshelve.
     */
    protected abstract void shelveImpl(Collection<Path> path, int timeout) throws Exception;

}
