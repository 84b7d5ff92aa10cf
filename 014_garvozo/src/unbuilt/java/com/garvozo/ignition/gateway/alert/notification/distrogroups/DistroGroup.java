/*
 * Holds one distribution group: its id, its name, and an alert expression with that expression's
 * source text and any parse error message. checkAlert evaluates the expression as a boolean.
 * startup and shutdown connect and release the expression around its use. Groups sort by name,
 * case-insensitively and null-safely, but equality compares only ids.
 */
package com.garvozo.ignition.gateway.alert.notification.distrogroups;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.Serializable;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DistroGroup implements Serializable, Comparable<DistroGroup> {

    private static Logger log = LogManager.getLogger("Alerting.Notification.Distro.Groups");

    private String name;
    private Integer id;
    /**
     * Transient, so a deserialized group has no expression. It then reports invalid and checkAlert
     * returns false until setAlertExpression is called again.
     */
    private transient Expression alertExpression;
    private String alertExpressionSource;
    private String expressionParseExceptionMessage;
    private transient AlertExpressionContext alertContext = null;


    public DistroGroup() {
    }

    public DistroGroup(AlertExpressionContext alertContext) {
        this.alertContext = alertContext;
    }

    /**
     * Validity means a parsed expression is present. The stored source text plays no part.
     */
    public boolean isExpressionValid() {
        return this.alertExpression != null;
    }

    public void setAlertExpression(Expression alertExpression) {
        this.alertExpression = alertExpression;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAlertExpressionSource() {
        return alertExpressionSource;
    }

    public void setAlertExpressionSource(String alertExpressionSource) {
        this.alertExpressionSource = alertExpressionSource;
    }

    /**
     * Converts the expression result with TypeUtilities.toBool. Only a true result is logged, at
     * debug level, with the current alert when a context is present.
     */
    public boolean checkAlert() throws Exception {

        if (alertExpression == null) {
            return false;
        }

        boolean ret = TypeUtilities.toBool(alertExpression.execute().getValue());

        if (ret && log.isDebugEnabled()) {
            log.debug(String.format("Distribution group '%s' evaluated to true. Current expression: \"%s\" Current alert: \"%s\"", name, alertExpressionSource, (alertContext == null ? null : alertContext.getAlert())));
        }

        return ret;
    }

    /**
     * Orders by name, so two groups with the same name in different case compare as 0.
     */
    public int compareTo(DistroGroup o) {
        return TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER.compare(this.getName(), o.getName());
    }

    public boolean equals(Object o) {
        if (o instanceof DistroGroup) {
            return id.equals(((DistroGroup) o).getId());
        } else {
            return false;
        }
    }

    public String getExpressionParseExceptionMessage() {
        return expressionParseExceptionMessage;
    }

    public void setExpressionParseExceptionMessage(String expressionParseExceptionMessage) {
        this.expressionParseExceptionMessage = expressionParseExceptionMessage;
    }

    /**
     * The expression is connected to the gateway before it starts. shutdown reverses this order,
     * stopping first and then disconnecting.
     */
    public void startup(GatewayContext context) {
        if (alertExpression != null) {
            alertExpression.connect(context, null);
            alertExpression.startup();
        }
    }

    public void shutdown() {
        if (alertExpression != null) {
            alertExpression.shutdown();
            alertExpression.disconnect();
        }
    }

    /**
     * The name is what the contacts panel joins into its groups column.
     */
    public String toString() {
        return getName();
    }
}
