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

/**
 * Helpers for scanning event scripts for parameter tokens of the form {parameter name},
 * and replacing them (expanding) with the current value of the parameter.
 */
public class EventScriptUtils {

    private static final LoggerEx logger = TagLoggers.EXEC_ACTORS.createSubLogger("eventscripts");
    /**
     * Matches a brace pair holding only word characters and spaces, e.g. "{my param}". A token
     * with other characters, such as "{a.b}", is left as it is.
     */
    private static final Pattern PATTERN = Pattern.compile("\\{[ \\w]+\\}");

    /** Returns true if any enabled event script contains a parameter reference and parameters are provided. */
    public static boolean hasParameterReferences(
        TagEventScripts source,
        PropertyValueSource parameters) {

        // Null or empty sources have nothing to expand, so the caller can skip compilation.
        if (source == null || source.getDefinedEvents().isEmpty()) return false;

        for (String e: source.getDefinedEvents()) {
            // Disabled events are not counted, so a reference that appears only in a disabled
            // script does not trigger expansion.
            if (source.isEventEnabled(e) && hasReference(source.get(e), parameters))
                return true;
        }

        return false;
    }

    public static TagEventScripts compileParameterReferences(TagScriptMonitor monitor, TagEventScripts source, PropertyValueSource parameters) {
        BasicTagEventScripts scripts = new BasicTagEventScripts();

        // Disabled events are still copied, along with their enabled flag, so the result mirrors
        // the source. An event that fails to expand is reported to the monitor and left out of the
        // result.
        for (String e: source.getDefinedEvents()) {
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
    /**
     * Performs a Pattern replacement on the input script, unless it's blank,
     * which is common.  If braces are found, look up the runtime parameter and
     * replace the reference with its value from the source.
     * @param script Client scripting, SQLTag scripting, etc.
     * @return Script value, potentially with braces matched and replaced with values from the source.
     */
    private static String getExpandedValue(String script, PropertyValueSource source) {
        // Blank or null scripts are returned unchanged and are never run through the matcher.
        if (StringUtils.isBlank(script)) return script;

        Matcher m = PATTERN.matcher(script);
        StringBuffer buffer = new StringBuffer();
        while (m.find()) {
            String full = script.substring(m.start(), m.end());
            String term = full.substring(1, full.length() - 1);
            // A term made of spaces only, such as "{  }", is never looked up and stays as written.
            Property<?> prop = StringUtils.isBlank(term)? null: RuntimeParameter.get(term);
            String replacement = null;

            try {
                // An unresolvable reference is kept verbatim rather than being removed.
                if (prop == null) replacement = full;
                else {
                    Object v = source.get(RuntimeParameter.get(term));
                    replacement = TypeUtilities.toString(v);
                }
            } catch (Exception e) {
                logger.error("Unexpected error replacing scripting parameter reference.", e);
                replacement = full;
            }

            // quoteReplacement keeps "$" or "\" in a parameter value from being read as group
            // references.
            m.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(buffer);
        return buffer.toString();
    }


    private static boolean hasReference(String value, PropertyValueSource src) {
        //Trivial checks, handle null, etc.
        if (value == null || src == null) return false;

        final Matcher m = PATTERN.matcher(value);
        return m.find();
    }
}
