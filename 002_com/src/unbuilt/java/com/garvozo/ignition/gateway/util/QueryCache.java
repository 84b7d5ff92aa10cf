/*
 * Replaces each "$" in a SQL template with the configured column quote character and caches the
 * result under a caller-given key. A null quote character removes the markers and a null key skips
 * caching. A cache hit ignores rawQuery, so each key should always be used with the same template.
 */
package com.garvozo.ignition.gateway.util;

import java.util.HashMap;
import java.util.Map;

public class QueryCache
{
    Map<String, String> _queryCache = new HashMap<String, String>();
    private String columnQuoteChar = "";

    public QueryCache(String colQuoteChar) {
        columnQuoteChar = colQuoteChar == null ? "" : colQuoteChar;
    }

    public String getColumnQuoteChar() {
        return columnQuoteChar;
    }

    public String getQuery(String key, String rawQuery) {
        String ret = key == null ? null : _queryCache.get(key);
        if (ret == null) {
            final String quoted = rawQuery.replaceAll("\\$", getColumnQuoteChar());
            if (key != null) {
                _queryCache.put(key, quoted);
            }
            ret = quoted;
        }
        return ret;
    }
}
