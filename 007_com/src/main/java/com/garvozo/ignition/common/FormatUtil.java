package com.garvozo.ignition.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class FormatUtil {

	private FormatUtil() {}

	public static enum DurationFormatStyle {
		LONG,
		SHORT,
		COMPACT,
		ABBREVIATED
	}

	/**
	 * SimpleDateFormat keeps mutable state, so this one shared instance is only used while
	 * holding its own lock in formatDateFull.
	 */
	private static SimpleDateFormat DATE_FORMAT_FULL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");

	private static final double K = 1024;
	private static final double M = K * K;
	private static final double G = M * K;
	static NumberFormat doubleFormatter0Dec = NumberFormat.getNumberInstance();
	static NumberFormat doubleFormatter1Dec = NumberFormat.getNumberInstance();

	static {
		doubleFormatter0Dec.setMinimumFractionDigits(0);
		doubleFormatter0Dec.setMaximumFractionDigits(0);
		doubleFormatter1Dec.setMinimumFractionDigits(1);
		doubleFormatter1Dec.setMaximumFractionDigits(1);
	}

	public static String formatByteSize(long numBytes) {
		// Thresholds are binary: 1023 gives "1023 bytes", 1536 gives "2 kb" because the
		// zero-decimal formatter rounds 1.5 up.
		if (numBytes < K) {
			return numBytes + " bytes";
		} else if (numBytes < M) {
			return doubleFormatter0Dec.format(numBytes/K) + " kb";
		} else if (numBytes < G) {
			return doubleFormatter0Dec.format(numBytes/M) + " mb";
		} else {
			// Only gigabytes get a decimal place, so 1610612736 bytes gives "1.5 gb".
			return doubleFormatter1Dec.format(numBytes/G) + " gb";
		}
	}

	/**
	 * Format a duration in milliseconds into days/hours/minutes/etc.
	 * @param millisStart an absolute time stamp in milliseconds; result will be formatted to now-millisStart
	 */
	public static String formatDurationSince(long millisStart) {
		return formatDuration(System.currentTimeMillis()-millisStart);
	}

	/**
	 * Format a duration in nanoseconds into days/hours/minutes/etc.
	 * @param nanoStart an absolute time stamp in nanoseconds; result will be formatted to now-nanoStart
	 */
	public static String formatDurationSinceNano(long nanoStart) {
		// Integer division truncates toward zero, so 1999999 ns gives 1 ms.
		return formatDuration((System.nanoTime()-nanoStart) / 1000000);
	}

	/**
	 * Format a duration in nanoseconds into days/hours/minutes/etc.
	 * @param nanos a duration in nanoseconds, truncated to whole milliseconds
	 */
	public static String formatNanoDuration(long nanos) {
		return formatDuration(nanos / 1000000);
	}

	/**
	 * Format a duration in milliseconds into days/hours/minutes/etc.
	 * @param millis a duration in milliseconds
	 */
	public static String formatDuration(long millis) {
		return formatDuration(Locale.getDefault(), millis);
	}

	public static String formatDuration(Locale locale, long millis) {
		return formatDuration(locale, millis, DurationFormatStyle.LONG);
	}

	public static String formatDuration(Locale locale, long millis, DurationFormatStyle style) {
		return formatDuration(locale, millis, style, false);
	}

	public static String formatDuration(Locale locale, long millis, DurationFormatStyle style, boolean alwaysShowMillis) {
		// A negative duration, such as a start time in the future, is reported as 0 ms instead of
		// falling through to the day/hour split.
		if (millis < 1000) {
			return BundleUtil.i18n(locale,"duration.millis", Math.max(0, millis));
		}

		// Worked example: 90061001 ms gives 1 day, 1 hour, 1 minute, 1 second and 1 ms.
		long totalSec = millis / 1000;
		long days = totalSec / (60*60*24);
		long hours = (totalSec - (days*60*60*24)) / (60*60);
		long minutes = (totalSec - (days*60*60*24) - (hours*60*60)) / 60;
		long seconds = (totalSec - (days*60*60*24) - (hours*60*60) - (minutes*60));
		long ms = millis % 1000;

		if (style == DurationFormatStyle.LONG || style == DurationFormatStyle.ABBREVIATED) {
			String prefix = "duration.";
			if (style == DurationFormatStyle.ABBREVIATED) {
				prefix += "abbrev.";
			}

			// When the millisecond part is exactly zero the plain seconds keys are used even if
			// alwaysShowMillis is set.
			if (alwaysShowMillis && ms > 0) {
				if (days > 0) {
					return BundleUtil.i18n(locale, prefix + "day_hr_min_sec_ms", days, hours, minutes, seconds, ms);
				} else if (hours > 0) {
					return BundleUtil.i18n(locale, prefix + "hr_min_sec_ms", hours, minutes, seconds, ms);
				} else if (minutes > 0) {
					return BundleUtil.i18n(locale, prefix + "min_sec_ms", minutes, seconds, ms);
				} else {
					return BundleUtil.i18n(locale, prefix + "sec_ms", seconds, ms);
				}
			} else {
				if (days > 0) {
					return BundleUtil.i18n(locale, prefix + "day_hr_min_sec", days, hours, minutes, seconds);
				} else if (hours > 0) {
					return BundleUtil.i18n(locale, prefix + "hr_min_sec", hours, minutes, seconds);
				} else if (minutes > 0) {
					return BundleUtil.i18n(locale, prefix + "min_sec", minutes, seconds);
				} else {
					return BundleUtil.i18n(locale, prefix + "sec", seconds);
				}
			}
		} else if (style == DurationFormatStyle.SHORT) {
			if (days > 0) {
				return BundleUtil.i18n(locale, "duration.day_hr", days, hours);
			} else if (hours > 0) {
				// Minutes become a fraction of an hour and seconds are dropped, so 1 h 30 m 59 s
				// gives 1.5.
				float hourFraction = hours + minutes/60f;
				return BundleUtil.i18n(locale, "duration.hrf", hourFraction);
			} else if (minutes > 0) {
				return BundleUtil.i18n(locale, "duration.min", minutes);
			} else {
				return BundleUtil.i18n(locale, "duration.sec", seconds);
			}
		} else {
			// Compact form: optional day count followed by HH:MM:SS
			String dayStr = "";
			if (days > 0) {
				// Hours stay below 24 here because whole days have already been removed.
				dayStr = String.format("%dd ", days);
			}
			String compact = String.format("%02d:%02d:%02d", hours, minutes, seconds);
			return dayStr + compact;
		}
	}

	/**
	 * Format a duration in milliseconds into days/hours/minutes/etc.
	 * @param millisStart an absolute time stamp in milliseconds; result will be formatted to now-millisStart
	 */
	public static String formatDurationSince(long millisStart, DurationFormatStyle style) {
		return formatDuration(Locale.getDefault(), System.currentTimeMillis()-millisStart, style);
	}

	/**
	 * Format a duration in milliseconds into days/hours/minutes/etc.
	 * @param millis a duration in milliseconds
	 */
	public static String formatDuration(long millis, DurationFormatStyle style) {
		return formatDuration(Locale.getDefault(), millis, style);
	}


	public static boolean customToString(Throwable ex) {
		if (ex instanceof IExceptionFacade) {
			// A facade answers for the type it stands in for, not for its own class, so reflection
			// on it would give the wrong answer.
			return ((IExceptionFacade) ex).originalTypeOverridesToString();
		}

		Method toString = null;
		try {
			toString = ex.getClass().getMethod("toString");
		} catch (Exception e) {
		}

		// Throwable itself declares toString, so this is true only when a subclass overrides it; a
		// failed lookup counts as no override.
		return toString != null && toString.getDeclaringClass() != Throwable.class;
	}

	/**
	 * Generate a concise stacktrace. For each exception in the causal chain, only its class name and message are
	 * included (or its own toString() without stack lines), followed by product and Java version information.
	 */
	public static String getStacktraceCompact(Throwable ex) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		boolean first = true;
		while (ex != null) {
			// Wrapping exceptions are skipped without setting first to false, so a wrapper at the
			// top still leaves the first real exception without a "caused by" prefix.
			if (ex instanceof IWrappingException) {
				// This type wraps some other exception, but it should be ignored for compact tracebacks.
				// Pretend it's not even there...
				ex = ex.getCause();
				continue;
			}

			if (!first) {
				// Second line preceded by "caused by"
				printWriter.print("\tcaused by ");
			}

			if (customToString(ex)) {
				// The exception overrides its toString() method - use that,
				// but skip any stack trace lines it contains.
				final String tmp = ex.toString();

				for (String line : StringUtils.split(tmp, '\n')) {
					// These prefixes match the stack frame and elided-frame lines that
					// printStackTrace writes, which keeps the compact form to message lines only.
					if (!line.startsWith("\tat ") && !line.startsWith("\t... ")) {
						printWriter.println(line);
					}
				}
			} else {
				// Print generic exception details, not the useless stacks...

				String className = ex.getClass().getSimpleName();
				if (ex instanceof IExceptionFacade) {
					// The facade reports a fully qualified name; only the part after the last dot
					// is kept so it matches getSimpleName for ordinary exceptions.
					className = ((IExceptionFacade) ex).getOriginalClassname();
					int dot = className.lastIndexOf('.');
					if (dot != -1) {
						className = className.substring(dot+1, className.length());
					}
				}

				printWriter.print(className);

				if (StringUtils.isNotBlank(ex.getMessage())) {
					printWriter.print(": ");
					printWriter.print(ex.getMessage());
				}
			}
			printWriter.println();

			Throwable orig = ex;
			ex = ex.getCause();
			// Stop if an exception reports itself as its own cause
			if (ex == orig) {
				ex = null;
			}
			first = false;
		}

		printWriter.println();
		printWriter.println(BundleUtil.get().getString("ErrorPanel.ProductVersion") + BundleUtil.get().getPlatformVersion());
		printWriter.println("Java: " + System.getProperty("java.vendor") + " " + System.getProperty("java.version"));

		try {
			printWriter.close();
			stringWriter.close();
		} catch (IOException e) {
		}

		return stringWriter.toString();
	}

	/**
	 * Generate a full stacktrace.
	 */
	public static String getStacktraceFull(Throwable ex) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);

		ex.printStackTrace(printWriter);
		printWriter.println();
		printWriter.println(BundleUtil.get().getString("ErrorPanel.ProductVersion") + BundleUtil.get().getPlatformVersion());
		printWriter.println("Java: " + System.getProperty("java.vendor") + " " + System.getProperty("java.version"));

		try {
			printWriter.close();
			stringWriter.close();
		} catch (IOException e) {
		}

		return stringWriter.toString();
	}

	/**
	 * @return the date formatted as yyyy-MM-dd HH:mm:ss.S
	 */
	public static String formatDateFull(Date value) {
		synchronized (DATE_FORMAT_FULL) {
			return DATE_FORMAT_FULL.format(value);
		}
	}

	public static String formatSafe(String value, Object... formatArgs) {
		return formatSafe(null, value, formatArgs);
	}

	public static String formatSafe(@Nullable Logger log, @Nullable String value, @Nullable Object... formatArgs) {
		String ret = value;
		// A null or empty argument array skips formatting, so a lone "%" in the value passes
		// through untouched.
		if (value != null && formatArgs != null && formatArgs.length > 0) {
			try {
				// If the format fails, the unformatted string is returned unchanged, so callers
				// always get text back.
				ret = String.format(ret, formatArgs);
			} catch (IllegalFormatException ex) {
				if (log != null) {
					log.warn(String.format("Illegal formatting arguments given for string: " +
							"\"%s\". Arguments=%s", value, Arrays.toString(formatArgs)), ex);
				}
			}
		}
		return ret;
	}

	/**
	 * @return the number format of the locale, using that locale's decimal symbols
	 */
	public static NumberFormat getNumberInstance(Locale locale) {
		NumberFormat format = NumberFormat.getNumberInstance(locale);
		if (format instanceof DecimalFormat decimalFormat) {
			decimalFormat.setDecimalFormatSymbols(getDecimalFormatSymbols(locale));
		}
		return format;
	}

	/**
	 * @return the integer format of the locale (grouped, no fraction digits, parsing stops at the
	 * decimal separator), using that locale's decimal symbols
	 */
	public static DecimalFormat getIntegerInstance(Locale locale) {
		NumberFormat format = NumberFormat.getIntegerInstance(locale);
		DecimalFormat decimalFormat;
		if (format instanceof DecimalFormat df) {
			decimalFormat = df;
		} else {
			decimalFormat = new DecimalFormat("#,##0");
			decimalFormat.setMaximumFractionDigits(0);
			decimalFormat.setParseIntegerOnly(true);
		}
		decimalFormat.setDecimalFormatSymbols(getDecimalFormatSymbols(locale));
		return decimalFormat;
	}

	/**
	 * @return a new decimal format for the pattern with the default locale's decimal symbols
	 */
	public static DecimalFormat getDecimalFormat(String pattern) {
		return new DecimalFormat(pattern, getDecimalFormatSymbols());
	}

	/**
	 * @return the decimal symbols (separators, minus sign, ...) of the default locale
	 */
	public static DecimalFormatSymbols getDecimalFormatSymbols() {
		return getDecimalFormatSymbols(Locale.getDefault());
	}

	/**
	 * @return the decimal symbols (separators, minus sign, ...) of the locale
	 */
	public static DecimalFormatSymbols getDecimalFormatSymbols(Locale locale) {
		return DecimalFormatSymbols.getInstance(locale);
	}
}
