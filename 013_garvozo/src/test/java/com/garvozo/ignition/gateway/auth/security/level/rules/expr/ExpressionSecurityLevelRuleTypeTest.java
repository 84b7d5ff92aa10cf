/*
 * Checks that the rule type's JSON schema equals the schema published by its config class, so any
 * mismatch fails the test.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules.expr;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExpressionSecurityLevelRuleTypeTest {

    @Test
    void schemaDescribesTheRuleExpression() {
        assertEquals(ExpressionSecurityLevelRuleConfig.getJsonSchema(), new ExpressionSecurityLevelRuleType().jsonSchema());
    }
}
