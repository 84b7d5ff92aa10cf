/*
 * Captures one script run: start and end times, a description, and an error made of a message and
 * a stack trace, all kept together in a serializable object. getErrorMessage trims a Jython
 * traceback down to its last error line through extractErrorMessage. The stack trace accessors
 * render the captured frames as strings, either as a list or as one bracketed line.
 */
package com.garvozo.ignition.common.script;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptExecutionReport implements Serializable {
    private final long startTime;
    private final long endTime;
    private final ScriptExecutionError error;
    private final String description;

    public ScriptExecutionReport(
        long startTime,
        long endTime,
        String errorMessage,
        StackTraceElement[] stack,
        String description) {

        this.startTime = startTime;
        this.endTime = endTime;
        // The error record is always created, even with a null message and stack, so the accessors
        // never have to null-check error itself.
        this.error = new ScriptExecutionError(errorMessage, stack);
        this.description = description;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Extract a cleaner error message from a Jython traceback string.
     * Finds the last line that looks like "SomeError: message" pattern.
     *
     * @param traceback The raw traceback string
     * @return A cleaner error message, or the original if no pattern found
     */
    public static String extractErrorMessage(String traceback) {
        // Matches whole lines made of optional word characters ending in Error or Exception,
        // followed by a colon; the loop keeps the last match. Example: a traceback whose final
        // line is "NameError: name x is not defined" yields that line trimmed, and text with no
        // such line comes back unchanged.
        var pattern = Pattern.compile("(?m)^(\\w*(?:Error|Exception):.*)$", Pattern.MULTILINE);
        var matcher = pattern.matcher(traceback);

        String lastErrorLine = null;
        while (matcher.find()) {
            lastErrorLine = matcher.group(1);
        }

        if (lastErrorLine != null) {
            return lastErrorLine.trim();
        }
        return traceback;
    }

    public String getErrorMessage() {
        // Extract a cleaner error message instead of returning the full Jython traceback
        if (error.errorMessage() != null && !error.errorMessage().isEmpty()) {
            return extractErrorMessage(error.errorMessage());
        }
        return error.errorMessage();
    }

    public String getStackTrace() {
        return getStackTraceAsList().toString();
    }

    public List<String> getStackTraceAsList() {
        // A null stack gives an empty list, so getStackTrace returns "[]" instead of throwing.
        return error.stacktrace() == null ?
            Collections.emptyList() :
            Arrays.stream(error.stacktrace())
                .map(StackTraceElement::toString)
                .toList();
    }

    public String getDescription() {
        return description;
    }

    private record ScriptExecutionError(String errorMessage, StackTraceElement[] stacktrace) implements Serializable {
        @Override
        public String toString() {
            String str = (errorMessage != null && !errorMessage.isEmpty()) ? errorMessage : "";
            if (stacktrace != null && stacktrace.length > 0)
                str += "\n";
            // With a null stack, Arrays.toString renders the text "null".
            str += Arrays.toString(stacktrace);
            return str;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null) {
                return false;
            }
            if (obj instanceof ScriptExecutionError other) {
                if (!Objects.equals(errorMessage, other.errorMessage)) {
                    return false;
                }
                // Arrays.equals compares frames element by element, whereas a record's default
                // equals compares array references. hashCode uses Arrays.hashCode to stay
                // consistent with this.
                return Arrays.equals(stacktrace, other.stacktrace);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(errorMessage, Arrays.hashCode(stacktrace));
        }
    }
}
