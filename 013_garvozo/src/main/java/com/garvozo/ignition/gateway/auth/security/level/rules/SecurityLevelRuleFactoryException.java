/*
 * Checked exception the factory throws when a rule type is unknown or cannot create its rule.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules;

public class SecurityLevelRuleFactoryException extends Exception {

    public SecurityLevelRuleFactoryException(String message) {
        super(message);
    }

    public SecurityLevelRuleFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
