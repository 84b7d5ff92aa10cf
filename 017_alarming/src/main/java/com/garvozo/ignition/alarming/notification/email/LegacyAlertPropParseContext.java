/*
 * Translates legacy bracketed alert variables such as "[SEVERITY|fmt]" into current alarm property
 * names, then passes the result to a wrapped ExpressionParseContext, which builds the bound
 * expression. Paths that aren't bracketed go through unchanged. Function lookups go straight to
 * the wrapped context.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.gateway.alert.AlertVariable;

public class LegacyAlertPropParseContext implements ExpressionParseContext {

    /**
     * Returned for legacy variables that have no matching alarm property; the wrapped context
     * receives it like any other property path.
     */
    private static final String NA_PROP = "not_available";

    ExpressionParseContext delegate;

    public LegacyAlertPropParseContext(ExpressionParseContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public Expression createBoundExpression(String path) throws RuntimeException {
        String pathToUse = path;
        String format = null;
        AlertVariable alertVariable = null;

        // Only the final pipe splits off a format, and only when there is text on both sides of
        // it. "[VALUE|0.00]" gives name "VALUE" and format "0.00". "[a|b|c]" gives name "a|b" and
        // format "c". In "[|x]" or "[x|]" the pipe stays in the name.
        if (path.startsWith("[") && path.endsWith("]")) {
            String inside = path.substring(1, path.length() - 1);
            int pipe = inside.lastIndexOf("|");
            if (pipe > 0 && pipe < inside.length() - 1) {
                format = inside.substring(pipe + 1);
                inside = inside.substring(0, pipe);
            }
            pathToUse = inside;

            try {
                // Upper-casing lets lowercase names like "severity" match the enum constant; an
                // unknown or empty name makes valueOf throw, which leaves alertVariable null.
                alertVariable = AlertVariable.valueOf(inside.toUpperCase());
            } catch (IllegalArgumentException e) {
                // not a legacy alert variable; the path is used as-is
            }
        }

        // Any format is put back after the mapped name, so "[SEVERITY|x]" becomes the Priority
        // property's name followed by "|x".
        if (alertVariable != null) {
            pathToUse = getPropertyFor(alertVariable);
            if (format != null) {
                pathToUse = pathToUse + "|" + format;
            }
        }

        return delegate.createBoundExpression(pathToUse);
    }

    /**
     * Several legacy variables collapse onto one property, for example all four path-like names
     * map to Source; the default branch sends any constant not listed here to the placeholder.
     */
    protected String getPropertyFor(AlertVariable alertVariable) {
        switch (alertVariable) {
            case ALARM_FLAGS:
            case PREVIOUS_VALUE:
            case ITEM_UNITS:
            case SYSTEM:
                return NA_PROP;
            case ALARM_TYPE:
                return CommonAlarmProperties.EventState.getName();
            case DISPLAY_PATH:
                return CommonAlarmProperties.DisplayPathOrSource.getName();
            case FOLDER_PATH:
            case GROUP_NAME:
            case ITEM_NAME:
            case ITEM_PATH:
                return CommonAlarmProperties.Source.getName();
            case NOTES:
                return CommonAlarmProperties.Notes.getName();
            case SEVERITY:
                return CommonAlarmProperties.Priority.getName();
            case STATE_NAME:
                return CommonAlarmProperties.Name.getName();
            case TIME:
            case DATE:
                return CommonAlarmProperties.EventTime.getName();
            case VALUE:
                return CommonAlarmProperties.EventValue.getName();
            default:
                return NA_PROP;
        }

    }

    @Override
    public FunctionFactory getFunctionFactory() {
        return delegate.getFunctionFactory();
    }

}
