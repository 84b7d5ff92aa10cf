/*
 * Provides the alert scripting functions, which parse Python keyword arguments, call abstract
 * query methods that a subclass implements, and turn the returned AlertEvent list into a Dataset
 * with toDataset. The status and history queries differ in their defaults: status includes only
 * active unacknowledged alerts unless told otherwise, while history includes all four
 * active/cleared and acked/unacked combinations and requires a storage profile. Every failure
 * during a query is rethrown as a Python Java error.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.common.script.hints.SystemLibrary;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyObject;

/**
 * Provides access to the internal alert subsystem.
 */
@SystemLibrary(mountPath = "system.alert")
public abstract class AbstractAlertUtilities {

    static {
        BundleUtil.get().addBundle(
            AbstractAlertUtilities.class.getSimpleName(),
            AbstractAlertUtilities.class.getClassLoader(),
            AbstractAlertUtilities.class.getName().replace('.', '/')
        );
    }

    @KeywordArgs(
        names = { "system", "path", "stateName", "minSeverity", "maxSeverity", "activeAndUnacked", "activeAndAcked", "clearAndUnacked", "clearAndAcked", "flatten", "displayPath" },
        types = { String.class, String.class, String.class, Integer.class, Integer.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, String.class })
    public Dataset queryAlertStatus(PyObject[] pyArgs, String[] keywords) {

        // Only activeAndUnacked defaults to true here, and flatten also defaults to true. Unset
        // string and severity arguments reach the implementation as null.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractAlertUtilities.class, "queryAlertStatus");
        try {
            List<AlertEvent> ret = queryAlertStatusImpl(
                args.getStringArg("system"),
                args.getStringArg("path"),
                args.getStringArg("displayPath"),
                args.getStringArg("stateName"),
                args.getIntArg("minSeverity"),
                args.getIntArg("maxSeverity"),
                args.getBooleanArg("activeAndUnacked", true),
                args.getBooleanArg("activeAndAcked", false),
                args.getBooleanArg("clearAndUnacked", false),
                args.getBooleanArg("clearAndAcked", false),
                args.getBooleanArg("flatten", true));

            return toDataset(ret);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @KeywordArgs(
        names = { "storageProfile", "startDate", "endDate", "system", "path", "stateName", "minSeverity", "maxSeverity", "activeAndUnacked", "activeAndAcked", "clearAndUnacked", "clearAndAcked", "sortOrder", "displayPath" },
        types = { String.class, Date.class, Date.class, String.class, String.class, String.class, Integer.class, Integer.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, String.class, String.class })
    public Dataset queryAlertHistory(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractAlertUtilities.class, "queryAlertHistory");
        try {
            String storageProfile = args.getStringArg("storageProfile");

            // Raised inside the try block, so this error also passes through the catch below.
            if (storageProfile == null) {
                throw Py.TypeError("Function argument 'storageProfile' missing.");
            }

            Date startDate = args.getDateArg("startDate");
            // startDate defaults to eight hours before now, but endDate is passed through
            // unchanged and may be null.
            if (startDate == null) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.HOUR_OF_DAY, -8);
                startDate = cal.getTime();
            }

            // The sort order defaults to "d" when it is missing or blank, and is lowercased, so
            // "D" becomes "d".
            String sort = args.getStringArg("sortOrder", "d");
            if (StringUtils.isBlank(sort)) {
                sort = "d";
            }
            sort = sort.toLowerCase();

            List<AlertEvent> ret = queryAlertHistoryImpl(
                storageProfile,
                startDate,
                args.getDateArg("endDate"),
                args.getStringArg("system"),
                args.getStringArg("path"),
                args.getStringArg("displayPath"),
                args.getStringArg("stateName"),
                args.getIntArg("minSeverity"),
                args.getIntArg("maxSeverity"),
                args.getBooleanArg("activeAndUnacked", true),
                args.getBooleanArg("activeAndAcked", true),
                args.getBooleanArg("clearAndUnacked", true),
                args.getBooleanArg("clearAndAcked", true),
                sort);

            return toDataset(ret);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    /**
     * A subclass instance such as java.sql.Timestamp is copied into a plain Date with the same
     * millisecond value. Null values and plain Date values are returned as they are.
     */
    private static Date _toDate(Date d) {
        if (d != null && d.getClass() != Date.class) {
            // May have come back as a Timestamp or some other derived class.
            // Make it a plain Date so that there are no weird class cast errors on the server.
            return new Date(d.getTime());
        } else {
            return d;
        }
    }

    /**
     * Builds a 17-column Dataset with one row per event, so an empty list gives the columns with
     * zero rows. The columns and types arrays must stay the same length and in the same order as
     * the writes in the loop.
     */
    public static Dataset toDataset(List<AlertEvent> list) {
        String[] columns = {
            "System",
            "Path",
            "Display Path",
            "State Name",
            "Severity",
            "Severity Code",
            "Active",
            "Active Timestamp",
            "Active Value",
            "Cleared",
            "Cleared Timestamp",
            "Cleared Value",
            "Acked",
            "Ack Timestamp",
            "Ack User",
            "Notes",
            "Flags",
        };

        @SuppressWarnings("unchecked")
        Class<?>[] types = new Class[]{
            String.class, // system
            String.class, // path
            String.class, // Display Path
            String.class, // state name
            String.class, // severity (name)
            Integer.class, // severity (ordinal)
            Boolean.class, // active
            Date.class, // active timestamp
            Double.class, // active val
            Boolean.class, // cleared
            Date.class, // cleared timestamp
            Double.class, // cleared val
            Boolean.class, // acked
            Date.class, // ack timestamp
            String.class, // ack user
            String.class, // notes
            Integer.class // flags.
        };

        // The data array is column-major, indexed as data[column][row].
        Object[][] data = new Object[columns.length][list.size()];

        for (int r = 0; r < list.size(); r++) {
            AlertEvent evt = list.get(r);

            // c moves forward one column per write, so inserting or reordering a write shifts
            // every column after it.
            int c = 0;
            data[c++][r] = evt.getSystem();
            data[c++][r] = evt.getPath();

            // A blank display path falls back to the source path, so this column is never left
            // empty while a path exists.
            if (StringUtils.isBlank(evt.getDisplayPath())) {
                data[c++][r] = evt.getPath();
            } else {
                data[c++][r] = evt.getDisplayPath();
            }

            data[c++][r] = evt.getStateName();
            data[c++][r] = evt.getStateSeverity().name();
            data[c++][r] = evt.getStateSeverity().ordinal();

            // An alert counts as active only while it has an active timestamp and no cleared
            // timestamp. Once cleared, Active is false even though the active timestamp is kept.
            boolean active = (evt.getActiveTimestamp() != null) && (evt.getClearedTimestamp() == null);

            data[c++][r] = active;
            data[c++][r] = _toDate(evt.getActiveTimestamp()); // If this is a Timestamp, make it a Date.
            data[c++][r] = evt.getActiveValue();

            data[c++][r] = (evt.getClearedTimestamp() != null);
            data[c++][r] = _toDate(evt.getClearedTimestamp());
            data[c++][r] = evt.getClearedValue();

            data[c++][r] = (evt.getAcknowledgedTimestamp() != null);
            data[c++][r] = _toDate(evt.getAcknowledgedTimestamp());
            data[c++][r] = evt.getUser();
            data[c++][r] = evt.getNotes();

            // The flags bitmask combines 1 for active, 2 for cleared and 4 for acknowledged. For
            // example, a cleared and acknowledged alert gets 2 | 4 = 6.
            int state = 0;
            if (active) {
                state = state | 0x1;
            }

            if (evt.getClearedTimestamp() != null) {
                state = state | 0x2;
            }

            if (evt.getAcknowledgedTimestamp() != null){
                state = state | 0x4;
            }

            data[c++][r] = state;
        }

        return new BasicDataset(columns, types, data);
    }

    protected abstract List<AlertEvent> queryAlertStatusImpl(
        String system,
        String path,
        String displayPath,
        String stateName,
        Integer minSeverity,
        Integer maxSeverity,
        boolean activeAndUnacked,
        boolean activeAndAcked,
        boolean clearAndUnacked,
        boolean clearAndAcked,
        boolean flatten)
        throws Exception;

    /**
     * sortOrder arrives lowercased and never blank, and startDate is never null.
     */
    protected abstract List<AlertEvent> queryAlertHistoryImpl(
        String storageProfile,
        Date startDate,
        Date endDate,
        String system,
        String path,
        String displayPath,
        String stateName,
        Integer minSeverity,
        Integer maxSeverity,
        boolean activeAndUnacked,
        boolean activeAndAcked,
        boolean clearAndUnacked,
        boolean clearAndAcked,
        String sortOrder)
        throws Exception;


}
