/*
 * Resolves bracketed references in alert expressions, such as "[VALUE]" or "[VALUE|format]", to
 * properties of an alert message, and passes any other reference to an optional secondary context.
 * The parser that the subclass builds calls back into createBoundExpression for each reference,
 * with this object as its context. Property expressions read the alert held here when they
 * execute, not when they are parsed, so one parsed expression can be run again after each setAlert
 * call.
 */
package com.garvozo.ignition.gateway.alert;

import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FormattedExpression;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.parsing.Parser;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import javax.annotation.Nonnull;

public abstract class AbstractAlertExpressionContext implements ExpressionParseContext
{
    private AlertMessage currentAlert = null;
    private final Parser parser;
    private ExpressionParseContext secondaryContext = null;
    private FunctionFactory funcFactory;

    /**
     * funcFactory is assigned before createParser runs, so the parser can already use
     * getFunctionFactory. createParser runs inside this superclass constructor, before subclass
     * field initializers, so it must not rely on subclass fields.
     */
    protected AbstractAlertExpressionContext(FunctionFactory funcFactory) {
        this.funcFactory = funcFactory;
        this.parser = createParser();
    }

    protected abstract Parser createParser();

    public AlertMessage getAlert() {
        return currentAlert;
    }

    public void setAlert( AlertMessage alert ) {
        currentAlert = alert;
    }

    public void setSecondaryParseContext( ExpressionParseContext context ) {
        this.secondaryContext = context;
    }

    public Expression parseExpression( String expr ) throws Exception {
        return parser.parse( expr, this );
    }

    @Override
    public Expression createBoundExpression( String path ) throws RuntimeException {
        String pathToUse = path;
        String format = null;
        Expression o = null;
        AlertVariable var = null;

        // A pipe splits a format off the end: "[value|#0.00]" gives the name "value" and the
        // format "#0.00". Because lastIndexOf is used, "[a|b|c]" gives the name "a|b". A pipe at
        // either end, as in "[|x]", stays in the name.
        if ( path.startsWith( "[" ) && path.endsWith( "]" ) ) {
            String inside = path.substring( 1, path.length()-1 );

            int pipe = inside.lastIndexOf( "|" );
            if ( pipe > 0 && pipe < inside.length() - 1) {
                format = inside.substring( pipe + 1 );
                inside = inside.substring( 0, pipe );
            }

            pathToUse = inside;
            try {
                // Names match regardless of case. An unknown name throws here, which leaves o null
                // so the reference falls through to the secondary context.
                var = AlertVariable.valueOf(inside.toUpperCase());
                if ( var != null ) {
                    o = new AlertVariableExpression( var );
                }
            } catch ( IllegalArgumentException ignored ) {
                // thought we might get this if we're not parsing a variable, which is ok.
            }

        }

        // Unbracketed paths go on unchanged. Bracketed ones lose their brackets and format, and
        // the format is applied again on top of the secondary's result below.
        if ( o == null ) {
            if ( secondaryContext == null )
                throw new IllegalArgumentException( String.format( "This type of alert " +
                        "expression can only reference alert properties. Path '%s' does " +
                        "not represent a property.", path ) );
            else
                o = secondaryContext.createBoundExpression( pathToUse );
        }

        if ( o != null && format != null ) {
            o = new FormattedExpression( o, format );
        }

        return o;
    }

    @Override
    public FunctionFactory getFunctionFactory() {
        return funcFactory;
    }

    protected class AlertVariableExpression extends AbstractExpression {

        private final AlertVariable variable;

        protected AlertVariableExpression( AlertVariable variable ) {
            this.variable = variable;
        }

        @Override
        @Nonnull
        public QualifiedValue execute() throws ExpressionException {
            Object value = variable.getFrom(getAlert());
            return new BasicQualifiedValue(value);
        }

        @Override
        public String getOpName() {
            return "Alert Property";
        }

        /**
         * Reports the variable's declared type, so VALUE is known only as Object until it
         * executes.
         */
        public Class<?> getType() {
            return variable.getDataType();
        }
    }
}
