/*
 * Checked exception a rule type may throw when it cannot create a rule.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules;

public class SecurityLevelRuleTypeException extends Exception {

    public SecurityLevelRuleTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
