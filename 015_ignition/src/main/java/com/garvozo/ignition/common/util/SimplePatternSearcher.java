/*
 * Translates a wildcard pattern into a case-insensitive regex where '*' or '%' match any run of
 * characters, '?' matches one character, and everything else is quoted literally. By default the
 * whole input must match, but with matchLine false the pattern may sit anywhere in it. A null or
 * empty pattern leaves no regex, so matches accepts everything and find finds nothing.
 */
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.TypeUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

public class SimplePatternSearcher implements PatternSearcher {
	Pattern pattern;

	public SimplePatternSearcher(String pattern) {
		this.setPattern(pattern);
	}

	public SimplePatternSearcher(String pattern, boolean matchLine) {
		this.setPattern(pattern, matchLine);
	}

    public void setPattern(String pattern) {
		this.setPattern(pattern, true);
	}

    public void setPattern(String pattern, boolean matchLine) {
		if (!TypeUtilities.isNullOrEmpty(pattern)) {
			pattern = pattern.trim();
			// Returning delimiters makes each wildcard its own token. For example, "a*b?" with
			// matchLine false becomes .*, \Qa\E, .*, \Qb\E, . and .*.
			StringTokenizer tok = new StringTokenizer(pattern, "%*?", true);
			StringBuilder sb = new StringBuilder();

			if (!matchLine) {
				sb.append(".*");
			}

			while(tok.hasMoreTokens()) {
				String token = tok.nextToken();
				if ("*".equals(token) || "%".equals(token)) {
					sb.append(".*");
				} else if ("?".equals(token)) {
					sb.append(".");
				} else {
					sb.append(Pattern.quote(token));
				}
			}

			if (!matchLine) {
				sb.append(".*");
			}
			this.pattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
		} else {
			this.pattern = null;
		}
	}

    public Pattern getPattern() {
		return pattern;
	}

	@Override
    public boolean matches(CharSequence input) {
		return pattern == null || pattern.matcher(input).matches();
	}

	@Override
    @Nullable
    public SubstringLocation[] find(CharSequence input) {
		List<SubstringLocation> result = new ArrayList<>();

		if (pattern != null && input != null) {
			Matcher m = pattern.matcher(input);
			while (m.find()) {
				result.add(new SubstringLocation(m.start(), m.end()));
			}
		}

		return !result.isEmpty() ? result.toArray(new SubstringLocation[]{}) : null;
	}

	/**
	 * Builds a whole-input matcher on each call, and a null pattern matches anything.
	 */
	public static boolean matches(String pattern, CharSequence input) {
		return pattern == null || new SimplePatternSearcher(pattern).matches(input);
	}
}
