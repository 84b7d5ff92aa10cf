package com.garvozo.ignition.gateway.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches jdbc queries
 * <li> checks if in cache for same key and reuses query
 * <li> performs simple $ substitution for quote char
 */
public class QueryCache {

	Map<String,String> queryCache = new HashMap<String,String>();
	private String columnQuoteChar = "";

	public QueryCache(String colQuoteChar) {
		columnQuoteChar = colQuoteChar == null ? "" : colQuoteChar;
	}
	public String getColumnQuoteChar() {
		return columnQuoteChar;
	}

	/**
	 * A non-null key caches the substituted query, and later calls with that key return it and
	 * ignore rawQuery; a null key substitutes every time and caches nothing.
	 */
	public String getQuery(String key, String rawQuery) {
		String ret = key == null ? null : queryCache.get(key);
		if (ret == null) {
			// Each $ becomes the column quote character; since the replacement goes through
			// replaceAll, a quote char containing $ or a backslash is read as a replacement
			// pattern.
			String quoted = rawQuery.
					replaceAll("\\$",getColumnQuoteChar());
			if (key != null)
				queryCache.put(key, quoted);
			ret = quoted;
		}
		return ret;
	}
}
