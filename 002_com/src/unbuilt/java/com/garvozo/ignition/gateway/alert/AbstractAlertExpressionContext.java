package com.garvozo.ignition.gateway.alert;

import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FormattedExpression;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.parsing.Parser;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.BasicTagValue;

/**
 * Support class for building an expression context for alert notifications
 * or alert history record filtering.
 */
public abstract class AbstractAlertExpressionContext implements ExpressionParseContext {

    private AlertMessage currentAlert = null;

    private final Parser parser;

    private ExpressionParseContext secondaryContext = null;
    
    private FunctionFactory funcFactory;

    
    /**
     * The function factory is assigned before createParser() runs, so a subclass parser built here
     * can already see it through getFunctionFactory().
     */
    protected AbstractAlertExpressionContext(final FunctionFactory funcFactory) {
        this.funcFactory = funcFactory;
        
        // createParser() is called from the constructor, before subclass fields are initialized;
        // an override must not rely on its own instance fields.
        this.parser = createParser();
    }


    /**
     * Create a dialect-appropriate parser to parse expression text.
     */
    protected abstract Parser createParser();

    
    /**
     * The alert currently being evaluated against an expression.
     */
    public AlertMessage getAlert() {
        return currentAlert;
    }

    /**
     * The alert is read only when an expression is executed, so one parsed expression can be
     * re-evaluated against successive alerts by calling this first.
     */
    public void setAlert(AlertMessage alert) {
        this.currentAlert = alert;
    }


    /**
     * Secondary context which can participate in bindings for paths that
     * are not alert variables.
     */
    public void setSecondaryParseContext(ExpressionParseContext context) {
        this.secondaryContext = context;
    }


    public Expression parseExpression(String text) throws Exception {
        return parser.parse(text, this);
    }


    /**
     * A path like "[severity|0.0]" gives variable SEVERITY with format "0.0". A pipe that is first
     * or last in the brackets is not a separator, so "[|x]" and "[x|]" keep the whole text as the
     * name. Matching is case-insensitive.
     */
    public Expression createBoundExpression(String path) throws RuntimeException {
        Expression expression = null;

        String pathToUse = path;
        String format = null;
        AlertVariable alertVariable = null;
        if (path.startsWith("[") && path.endsWith("]")) {
            // the path is a square-bracket-enclosed variable name
            String inside = path.substring(1, path.length() - 1);

            // check for format expression separated by pipe symbol
            int pipe = inside.lastIndexOf("|");
            if (pipe > 0 && pipe < inside.length() - 1) {
                format = inside.substring(pipe + 1);
                inside = inside.substring(0, pipe);
            }
            pathToUse = inside;

            try {
                // Names that are not AlertVariable constants throw IllegalArgumentException, which
                // is caught so the path can fall through to the secondary context.
                alertVariable = AlertVariable.valueOf(inside.toUpperCase());
                if (alertVariable != null) expression = new AlertVariableExpression(alertVariable);
            } catch (IllegalArgumentException iae) {
                // does not match an alert variable
            }
        }

        // Without a secondary context only alert variables are allowed. With one, the bracket
        // contents without the format suffix are passed on, so the format still applies to the
        // secondary result.
        if (expression == null) {
            // this is not an alert variable, so pass to the secondary context,
            // if any, or throw an exception
            if (secondaryContext == null) { //throw exception
                throw new IllegalArgumentException(
                        String.format("This type of alert expression can only reference alert properties." +
                                      " Path '%s' does not represent a property.", path));
            } else { // try secondary context
                expression = secondaryContext.createBoundExpression(pathToUse);
            }
        }

        // wrap in formatted expression if required
        if (expression != null && format != null) {
            expression = new FormattedExpression(expression, format);
        }

        return expression;
    }

    
    public FunctionFactory getFunctionFactory() {
        return funcFactory;
    }



    /**
     * The simplest expression - retrieve a named variable from the interactive alert message.
     * The alert message is resolved at execute time.
     */
    protected class AlertVariableExpression extends AbstractExpression {

        private final AlertVariable variable;


        protected AlertVariableExpression(AlertVariable variable) {
            this.variable = variable;
        }

        /**
         * The value is read from whatever alert is current at execute time, not at parse time.
         */
        public QualifiedValue execute() throws ExpressionException {
            Object value = variable.getFrom(getAlert());
            return new BasicTagValue(value);
        }

        public String getOpName() {
            return "Alert Property";
        }

        public Class<?> getType() {
            return variable.getDataType();
        }
    }

}
