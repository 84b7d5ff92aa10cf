package com.garvozo.ignition.common.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 *<p>SimpleDateFormat that always formats to the default TZ,
 * regardless of when it was created.  If the default TZ changes
 * during its lifetime, this class will be ok with that and go
 * on formatting dates to the new default TZ.</p>
 *
 * <p>Standard use of this class would be to first
 * <pre>
 * TimeZone.setDefault(someTZ);
 * </pre>
 * then create this instance (no need to set the TZ if the instance is going to be used only once),
 * then only use this instance for formatting and parsing.
 *
 * <p>You may still call setTimeZone(), but it will be overridden right before any formatting/parsing
 * via a call to updateTZ().</p>
 *
 */
@SuppressWarnings("serial")
public class DefaultTimeZoneSimpleDateFormat extends SimpleDateFormat{

	public DefaultTimeZoneSimpleDateFormat(String pattern) {
		super(pattern);
	}

	@Override
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
		// The default time zone is re-read on every call, so formatting follows changes made after
		// construction.
		updateTZ();
		return super.format(date, toAppendTo, pos);
	}

	@Override
	public Date parse(String text, ParsePosition pos) {
		// Parsing re-syncs the zone as well, so a parsed date and a formatted date use the same
		// zone.
		updateTZ();
		return super.parse(text, pos);
	}

	/**
	 * Set the TZ of this formatter to the current default TZ (if necessary).
	 */
	private void updateTZ() {
		TimeZone currentTZ = TimeZone.getDefault();
		// setTimeZone is called only when the zone differs, to avoid needless calendar updates.
		if (!currentTZ.equals(getTimeZone())) {
			setTimeZone(currentTZ);
		}
	}
}
