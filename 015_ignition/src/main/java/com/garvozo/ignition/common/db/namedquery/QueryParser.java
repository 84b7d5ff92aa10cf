/*
 * Finds named placeholders in query text and rewrites a NamedQuery into statement text plus an
 * ordered argument list. parse scans with the shared pattern and turns each match into a token:
 * `{name}` becomes a QueryString token and `:name` becomes a Parameter token. parseAndRebuild
 * optionally strips `--` comments, parses, then walks the tokens in text order. It splices
 * query-string values straight into the text and swaps parameters for `?` while collecting their
 * values, acting only on tokens whose name the query declares with the same kind.
 */
package com.garvozo.ignition.common.db.namedquery;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class QueryParser {

    /**
     * Group 1 matches `{name}` and group 2 matches `:name`; names are Unicode letters, digits, `-`
     * and `_`, so `a::int` yields a `:int` match.
     */
    private static Pattern pattern = Pattern.compile("(\\{[\\p{L}\\p{N}\\-\\_]+\\})|(\\:[\\p{L}\\p{N}\\-\\_]+)");

    public static class QueryToken {
        private NamedQuery.ParameterType type;
        private String name;
        private Pair<Integer, Integer> location;

        /**
         * Location holds the match's start (inclusive) and end (exclusive) offsets in the text
         * given to parse, not in any rewritten text.
         */
        QueryToken(NamedQuery.ParameterType type, String name, int start, int end) {
            this.type = type;
            this.name = name;
            this.location = Pair.of(start, end);
        }

        public NamedQuery.ParameterType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public Pair<Integer, Integer> getLocation() {
            return location;
        }
    }


    public static List<QueryToken> parse(String text) {
        List<QueryToken> params = Lists.newArrayList();
        Matcher matcher = pattern.matcher(text);

        while(matcher.find()) {
            String name = matcher.group(0);
            if (StringUtils.startsWith(name, "{") && StringUtils.endsWith(name, "}")) {
                // The braces are cut off, so `{table}` at offsets 14..21 gives name `table`.
                params.add(new QueryToken(NamedQuery.ParameterType.QueryString, name.substring(1,name.length() -1), matcher.start(), matcher.end()));
            } else if (StringUtils.startsWith(name, ":")) {
                params.add(new QueryToken(NamedQuery.ParameterType.Parameter, name.substring(1), matcher.start(), matcher.end()));
            }
        }

        return params;
    }

    public static Pair<String, List<Object>> parseAndRebuild(NamedQuery query, Map<String,Object> parameters) throws Exception {
        return parseAndRebuild(query, parameters, false);
    }

    public static Pair<String, List<Object>> parseAndRebuild(NamedQuery query, Map<String,Object> parameters, boolean removeComments) throws Exception {
        String queryText = query.getQuery();
        if (removeComments) {
            // `.` stops at line terminators, so each `--` removes only the rest of its own line.
            queryText = queryText.replaceAll("--.*", "");
        }

        List<QueryToken> parsed = parse(queryText);
        List<Object> argList = Lists.newArrayList();

        // Tokens whose name is undeclared, or declared with the other kind, are left unchanged in
        // the text.
        Map<String, NamedQuery.ParameterType> paramTypeLookup = new HashMap<>();
        for (NamedQuery.Parameter param : query.getParameters()) {
            paramTypeLookup.put(param.getIdentifier(), param.getType());
        }

        for (QueryToken token : parsed) {
            String ident = token.getName();
            if (token.getType() == NamedQuery.ParameterType.QueryString && token.getType() == paramTypeLookup.get(token.getName())) {
                // Process as a Query String replace
                if (! StringUtils.isEmpty(Objects.toString(parameters.get(ident), null))) {
                    String replacement = TypeUtilities.toString(parameters.get(ident));
                    // Every `{ident}` is replaced at once, so later tokens with the same name find
                    // nothing left to replace; inserted text is not re-parsed because the tokens
                    // were taken beforehand.
                    queryText = StringUtils.replace(queryText, "{" + ident + "}", replacement);
                } else {
                    // Thrown when the value is absent, null, or prints as an empty string.
                    throw new Exception(BundleUtil.i18n("NamedQuery.Parser.MissingQueryStringValue", ident));
                }

            } else if (token.getType() == NamedQuery.ParameterType.Parameter && token.getType() == paramTypeLookup.get(token.getName())) {
                // Process as a parameter
                queryText = StringUtils.replaceOnce(queryText, ":" + ident, "?");
                // The first remaining `:ident` is replaced each time, so the `?` marks and argList
                // stay in the same order. `a = :x AND b = :y` becomes `a = ? AND b = ?` with args
                // [x, y]; a missing value adds null.
                argList.add(parameters.get(ident));
            }
        }

        return Pair.of(queryText, argList);
    }
}
