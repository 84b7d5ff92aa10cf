/*
 * Exposes alert status and history queries to Jython scripts under the system.alert mount. Each
 * function maps the Python arguments into a PyArgumentMap, fills in defaults, calls an abstract
 * *Impl method a subclass supplies, and turns the returned AlertEvent list into a 17-column
 * Dataset through toDataset. By default the status query asks only for active, unacknowledged
 * alerts, while the history query asks for all four active/clear and acked/unacked combinations
 * and requires a storage profile.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyObject;

@PythonBuiltinLib(mountPath = "system.alert", scope = "A")
public abstract class AbstractAlertUtilities {
	static {
		// Registers the resource bundle under the class's simple name, matching the
		// docBundlePrefix on both script functions.
		BundleUtil.get().addBundle(
			AbstractAlertUtilities.class.getSimpleName(),
			AbstractAlertUtilities.class.getClassLoader(),
			AbstractAlertUtilities.class.getName().replace('.', '/')
		);	
	}

	@NoHint
    @ScriptFunction(docBundlePrefix = "AbstractAlertUtilities")
	@KeywordArgs(names = {"system", "path", "stateName", "minSeverity", "maxSeverity",
			              "activeAndUnacked", "activeAndAcked",
			              "clearAndUnacked", "clearAndAcked", "flatten", "displayPath"},
				types = {String.class, String.class, String.class, Integer.class, Integer.class, 
			              Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, String.class})
	public Dataset queryAlertStatus(PyObject[] pyArgs, String[] keywords) {			
		PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractAlertUtilities.class, "queryAlertStatus");

		try {
			// String and Integer arguments that are not given are passed on as null; among the
			// booleans only activeAndUnacked and flatten default to true.
			List<AlertEvent> ret = queryAlertStatusImpl(args.getStringArg("system"), args.getStringArg("path"), args.getStringArg("displayPath"),
					              args.getStringArg("stateName"), args.getIntArg("minSeverity"), 
					              args.getIntArg("maxSeverity"), args.getBooleanArg("activeAndUnacked", true),
				                  args.getBooleanArg("activeAndAcked", false), args.getBooleanArg("clearAndUnacked", false), 
				                  args.getBooleanArg("clearAndAcked", false), args.getBooleanArg("flatten", true));
			return toDataset(ret);
		} catch (Exception e) {
			throw Py.JavaError(e);
		}
	}
	
	@NoHint
    @ScriptFunction(docBundlePrefix = "AbstractAlertUtilities")
	@KeywordArgs(names = {"storageProfile", "startDate", "endDate", "system", "path", "stateName", 
			              "minSeverity", "maxSeverity", "activeAndUnacked", "activeAndAcked",
			              "clearAndUnacked", "clearAndAcked", "sortOrder", "displayPath"},
				types = {String.class, Date.class, Date.class, String.class, String.class, String.class, 
			              Integer.class, Integer.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, String.class, String.class})
	public Dataset queryAlertHistory(PyObject[] pyArgs, String[] keywords) {			
		PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractAlertUtilities.class, "queryAlertHistory");

		try {
			String storageProfile = args.getStringArg("storageProfile");			
			// storageProfile is the one argument this function insists on; without it a Python
			// TypeError is raised before any query runs.
			if (storageProfile == null) {
				throw Py.TypeError("Function argument 'storageProfile' missing.");
			}
			Date startDate = args.getDateArg("startDate");
			// A missing start defaults to eight hours before now, while endDate is passed on as
			// given and may be null.
			if (startDate == null) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.HOUR_OF_DAY, -8);
				startDate = cal.getTime();
			}
			// sortOrder defaults to "d", blank text also becomes "d", and lowercasing makes "D"
			// and "d" equivalent.
			String sort = args.getStringArg("sortOrder", "d");
			if (StringUtils.isBlank(sort)) {
				sort = "d";
			}
			sort = sort.toLowerCase();
			
			// Unlike the status query, all four state booleans default to true here.
			List<AlertEvent> ret = queryAlertHistoryImpl(storageProfile, startDate, args.getDateArg("endDate"),
					                                    args.getStringArg("system"), args.getStringArg("path"), 
					                                    args.getStringArg("displayPath"), 
					                                    args.getStringArg("stateName"),
					                                    args.getIntArg("minSeverity"), args.getIntArg("maxSeverity"), 
					                                    args.getBooleanArg("activeAndUnacked", true),
				                                        args.getBooleanArg("activeAndAcked", true), 
				                                        args.getBooleanArg("clearAndUnacked", true), 
				                                        args.getBooleanArg("clearAndAcked", true), sort);
			return toDataset(ret);
		} catch (Exception e) {
			throw Py.JavaError(e);
		}
	}
	
	// helper method for coercing a Date subclass (such as java.sql.Timestamp) to a plain java.util.Date
	private static Date _toDate(Date d) {
		// Uses an exact class check, so any Date subclass such as Timestamp is copied into a plain
		// Date with the same millisecond time; null and plain Date values pass through unchanged.
		if (d != null && d.getClass() != Date.class) {
			return new Date(d.getTime());
		} else {
			return d;
		}
	}

    @NoHint
	public static Dataset toDataset(List<AlertEvent> list) {
		
		// columns and types are parallel 17-entry arrays; an entry's position in one must match
		// its position in the other.
		String[] columns = new String[]{"System", "Path", "Display Path", "State Name", "Severity", "Severity Code", "Active", "Active Timestamp",
				                        "Active Value", "Cleared", "Cleared Timestamp", "Cleared Value", "Acked", "Ack Timestamp", 
				                        "Ack User", "Notes", "Flags"};
		Class<?>[] types = new Class[]{String.class, String.class, String.class, String.class, String.class, Integer.class, Boolean.class, Date.class,
				                      Double.class, Boolean.class, Date.class, Double.class, Boolean.class, Date.class, 
				                      String.class, String.class, Integer.class};

		// Data is stored column-major as data[column][row]; an empty list gives 17 columns with
		// zero rows.
		Object[][] data = new Object[columns.length][list.size()];
		for (int r = 0; r < list.size(); r++) {
			AlertEvent evt = list.get(r);
			// c advances once per column in declaration order, so adding or moving a column means
			// changing the columns array, the types array and this sequence together.
			int c = 0;
			data[c++][r] = evt.getSystem();
			data[c++][r] = evt.getPath();
			// A blank display path falls back to the raw path, so the column is never blank when
			// the path is set.
			if (StringUtils.isBlank(evt.getDisplayPath())) {
				data[c++][r] = evt.getPath();
			} else {
				data[c++][r] = evt.getDisplayPath();
			}
			data[c++][r] = evt.getStateName();
			// Severity is written twice: the enum's name as text and its ordinal as the integer
			// code.
			data[c++][r] = evt.getStateSeverity().name();
			data[c++][r] = evt.getStateSeverity().ordinal();

			// pull out the "active" state which requires inference based on active timestamp and cleared timestamp
			// active alert has an active timestamp, but no cleared timestamp
			boolean active = evt.getActiveTimestamp() != null && evt.getClearedTimestamp() == null;
			data[c++][r] = active;
			data[c++][r] = _toDate(evt.getActiveTimestamp());
			data[c++][r] = evt.getActiveValue();
			// Cleared and Acked come only from whether their timestamps are present.
			data[c++][r] = evt.getClearedTimestamp() != null;
			data[c++][r] = _toDate(evt.getClearedTimestamp());
			data[c++][r] = evt.getClearedValue();
			data[c++][r] = evt.getAcknowledgedTimestamp() != null;
			data[c++][r] = _toDate(evt.getAcknowledgedTimestamp());
			data[c++][r] = evt.getUser();
			data[c++][r] = evt.getNotes();
			// state flags: 1 = active, 2 = cleared, 4 = acknowledged
			int state = 0;
			// For example, active and acknowledged gives 1|4 = 5, and cleared and acknowledged
			// gives 2|4 = 6; bits 1 and 2 are never both set, because active requires a null
			// cleared timestamp.
			if (active) state |= 1;
			if (evt.getClearedTimestamp() != null) state |= 2;
			if (evt.getAcknowledgedTimestamp() != null) state |= 4;
			data[c++][r] = Integer.valueOf(state);
		}

		// Builds the Dataset from the column names, column types and column-major data above.
		return new BasicDataset(columns, types, data);
	}
	
	/**
	 * Receives the resolved arguments: startDate is already defaulted, sortOrder is lowercased and
	 * non-blank, and the four state booleans default to true.
	 */
	protected abstract List<AlertEvent> queryAlertHistoryImpl(String storageProfile, Date startDate, Date endDate, 
            String system, String path, String displayPath, String stateName, 
            Integer minSeverity, Integer maxSeverity, boolean activeAndUnacked,
            boolean activeAndAcked, boolean clearAndUnacked, boolean clearAndAcked, String sortOrder) throws Exception;

	/**
	 * Receives the status arguments, with activeAndUnacked and flatten defaulting to true and the
	 * other three state booleans to false.
	 */
	protected abstract List<AlertEvent> queryAlertStatusImpl(String system, String path, String displayPath, String stateName, 
            Integer minSeverity, Integer maxSeverity, boolean activeAndUnacked,
            boolean activeAndAcked, boolean clearAndUnacked, boolean clearAndAcked, boolean flatten) throws Exception;
}
