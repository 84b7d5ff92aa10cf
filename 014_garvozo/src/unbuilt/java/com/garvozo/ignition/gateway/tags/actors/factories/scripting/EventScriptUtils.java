/*
 * Finds parameter references in tag event scripts and replaces them with the parameter values as
 * text. A reference is a run of word characters and spaces inside braces, such as {Site Name}.
 * hasParameterReferences only tests for that shape. compileParameterReferences copies each event
 * into a new script set and replaces every reference whose name resolves to a runtime parameter
 * with that parameter's value as a string.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.scripting;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.config.RuntimeParameter;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.scripts.TagScriptMonitor;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class EventScriptUtils {
    private static final LoggerEx logger = TagLoggers.EXEC_ACTORS.createSubLogger("eventscripts");

    /**
     * Matches an opening brace, then one or more word characters or spaces, then a closing brace;
     * {} does not match.
     */
    private static final Pattern PATTERN = Pattern.compile("\\{[ \\w]+\\}");

    /**
     * True when any enabled event's script contains the pattern. Disabled events are ignored, and
     * a null source or one with no events gives false.
     */
    public static boolean hasParameterReferences(TagEventScripts source, PropertyValueSource parameters) {
        if (source == null || source.getDefinedEvents().isEmpty())
            return false;

        for (String e : source.getDefinedEvents()) {
            if (source.isEventEnabled(e) && hasReference(source.get(e), parameters))
                return true;
        }

        return false;
    }

    /**
     * Compile down the scripts by replacing all the parameter references
     * with the literal string value. The resulting object is not tied
     * to the expression context.
     */
    public static TagEventScripts compileParameterReferences(TagScriptMonitor monitor, TagEventScripts source,
                                                             PropertyValueSource parameters) {
        BasicTagEventScripts scripts = new BasicTagEventScripts();

        // An event whose expansion throws is reported to the monitor and left out of the result;
        // the other events are still copied.
        for (String e : source.getDefinedEvents()) {
            try {
                String expandedVal = getExpandedValue(source.get(e), parameters);
                boolean enabled = source.isEventEnabled(e);

                scripts.set(e, expandedVal);
                scripts.setEventEnabled(e, enabled);
            } catch (Exception ex) {
                monitor.onScriptError(e, "Error expanding parameter reference", ex);
            }
        }

        return scripts;
    }

    private static String getExpandedValue(String script, PropertyValueSource source) {
        if (StringUtils.isBlank(script)) {
            return script;
        }

        Matcher m = PATTERN.matcher(script);
        StringBuffer buffer = new StringBuffer();

        // For example, with parameter Site set to North, the script print '{Site}' becomes print
        // 'North'.
        while (m.find()) {
            String full = script.substring(m.start(), m.end());

            // strip the surrounding braces
            String term = full.substring(1, full.length() - 1);
            // A term of only spaces, such as {  }, or one that RuntimeParameter.get does not
            // resolve, is copied back as written.
            Property<?> prop = StringUtils.isBlank(term) ? null : RuntimeParameter.get(term);
            String replacement = null;

            try {
                if (prop == null) {
                    replacement = full;
                } else {
                    Object v = source.get(RuntimeParameter.get(term));
                    replacement = TypeUtilities.toString(v);
                }
            } catch (Exception e) {
                logger.error("Unexpected error replacing scripting parameter reference.", e);
                replacement = full;
            }

            // quoteReplacement keeps any $ or backslash in the value from being read as a group
            // reference.
            m.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(buffer);

        return buffer.toString();
    }

    /**
     * Detects a parameter reference by looking for a {name} pattern.
     */
    private static boolean hasReference(String value, PropertyValueSource src) {
        // Only the pattern is checked, and the parameter source is used just for its null check,
        // so a name that is not a parameter still counts.
        if (value == null || !(value instanceof String) || src == null) {
            return false;
        }

        return PATTERN.matcher(value).find();
    }
}
