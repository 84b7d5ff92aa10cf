/*
 * Marks a yes-or-no test run against a security level evaluation context.
 */
package com.garvozo.ignition.gateway.auth.security.level.policy;

import java.util.function.Predicate;

public interface DerivedSecurityLevelPolicy extends Predicate<SecurityLevelPolicyEvaluationContext> {}
