package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.util.Flags;

/**
 * Flags that can be used when querying tag history.
 */
public class TagHistoryQueryFlags  {
	/**
	 * Don't read seed values for the query.
	 */
	public static final int NO_SEED_VALUES = 0x01;
	/**
	 * Don't cache the results of this query.
	 */
	public static final int NO_CACHE = 0x02;

	/**
	 * The scan class of the tag this query is against does not matter to this query, and 
	 * may be null.
	 */
	public static final int NO_SCANCLASS_VALIDATION = 0x04;
	
	/**
	 * True to avoid performing interpolation for the query.
	 */
	public static final int NO_INTERPOLATION = 0x08;		
	/**
	 * Returned dataset should have bounding values, if possible.
	 */
	public static final int BOUNDING_VALUES_YES = 0x010;

	/**
	 * Returned dataset should NOT have bounding values
	 */
	public static final int BOUNDING_VALUES_NO = 0x020;
	/**
	 * Values with bad quality are filtered out before the query is returned.
	 */
	public static final int IGNORE_BAD_QUALITY = 0x040;
	/**
	 * Don't use pre-processed aggregated data.
	 */
	public static final int NO_PREPROCESSED_DATA = 0x080;

	
	/**
	 * Returns true if the given query is also requesting for seed values
	 * to be returned.
	 */
	public static boolean readSeedValues(TagHistoryQueryParams queryParams) {
		Flags flags = queryParams.getQueryFlags();
		
		// Seeds are read when bounding values are requested, or by default whenever the return
		// size is not negative unless NO_SEED_VALUES is set.
		boolean readSeed = flags.hasFlag(BOUNDING_VALUES_YES) || (queryParams.getReturnSize()>=0 && !queryParams.getQueryFlags().hasFlag(NO_SEED_VALUES));
		// BOUNDING_VALUES_NO overrides every other rule.
		if (flags.hasFlag(BOUNDING_VALUES_NO)){
			readSeed = false;
		}
		return readSeed;
		
	}
	
	public static String toDescriptiveString(Flags value) {
		if (value == null || value.rawValue() == 0) {
			return "NONE";
		}

		StringBuffer buf = new StringBuffer();

		if (value.hasFlag(TagHistoryQueryFlags.NO_SEED_VALUES)) {
			buf.append("NO_SEED_VALUES,");
		}
		if (value.hasFlag(TagHistoryQueryFlags.NO_CACHE)) {
			buf.append("NO_CACHE,");
		}
		if (value.hasFlag(TagHistoryQueryFlags.NO_SCANCLASS_VALIDATION)) {
			// Scan class validation is abbreviated here as NO_SCE.
			buf.append("NO_SCE,");
		}
		if (value.hasFlag(TagHistoryQueryFlags.NO_INTERPOLATION)) {
			buf.append("NO_INTERPOLATION,");
		}
		if (value.hasFlag(TagHistoryQueryFlags.BOUNDING_VALUES_YES)) {
			buf.append("INCLUDE_BOUNDING,");
		}
		if (value.hasFlag(TagHistoryQueryFlags.BOUNDING_VALUES_NO)) {
			buf.append("DONT_INCLUDE_BOUNDING,");
		}
		if (value.hasFlag(TagHistoryQueryFlags.IGNORE_BAD_QUALITY)) {
			buf.append("IGNORE_BAD_QUALITY,");
		}
		// Removes the trailing comma; flags that are not listed, such as NO_PREPROCESSED_DATA, can
		// leave an empty string.
		if (buf.length() > 0) {
			buf.setLength(buf.length() - 1);
		}

		return buf.toString();
	}
}
