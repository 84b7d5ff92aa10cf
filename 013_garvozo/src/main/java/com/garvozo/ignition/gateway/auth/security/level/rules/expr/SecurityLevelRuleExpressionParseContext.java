/*
 * Binds the expression names a security-level rule can reference to nodes that read either the
 * rule's own details or the per-call evaluation context. `createBoundExpression` matches the
 * referenced path against the zones, level name, level path and "user:" patterns in that order,
 * and passes anything else to the auth parse context it extends. Nodes that need the evaluation
 * context get it from the supplier at run time, so one parsed tree serves every evaluation.
 * `getIdpAttributeSource` also reads the supplier, to expose the current attribute source to the
 * base class.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules.expr;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.auth.expr.AuthExpressionParseContext;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelEvaluationContext;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRuleContext;
import com.garvozo.ignition.gateway.auth.user.UserAttribute;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NonNull;

class SecurityLevelRuleExpressionParseContext extends AuthExpressionParseContext {

    /**
     * Anchored patterns, so only the exact path "security-zones" matches and a path such as
     * "security-zones2" falls through.
     */
    private static final Pattern ZONES_PATTERN = Pattern.compile("^security-zones$");
    private static final Pattern SECURITY_LEVEL_NAME_PATTERN = Pattern.compile("^security-level-name$");
    private static final Pattern SECURITY_LEVEL_PATH_PATTERN = Pattern.compile("^security-level-path$");
    /**
     * Captures everything after "user:", so "user:email" yields "email" and "user:" yields an
     * empty name, which `UserAttribute.parse` must accept or reject.
     */
    private static final Pattern USER_ATTRIBUTE_PATTERN = Pattern.compile("^user:(.*)$");

    private final SecurityLevelRuleContext ruleContext;
    /**
     * Returns null when no `execute` call is running on the current thread; every reader below
     * checks for that.
     */
    private final Supplier<SecurityLevelEvaluationContext> evaluationContextSupplier;

    SecurityLevelRuleExpressionParseContext(
        ExpressionParseContext base,
        FunctionFactory functionFactory,
        SecurityLevelRuleContext ruleContext,
        Supplier<SecurityLevelEvaluationContext> evaluationContextSupplier
    ) {
        super(base, functionFactory);
        this.ruleContext = Objects.requireNonNull(ruleContext, "ruleContext cannot be null");
        this.evaluationContextSupplier = Objects.requireNonNull(evaluationContextSupplier, "evaluationContextSupplier cannot be null");
    }

    /**
     * The outer Optional is empty when there is no evaluation context; otherwise it wraps the
     * context's own optional attribute source, which may itself be empty.
     */
    @Override
    protected Optional<Optional<AttributeSource>> getIdpAttributeSource() {
        SecurityLevelEvaluationContext evaluationContext = this.evaluationContextSupplier.get();
        if (evaluationContext == null) {
            return Optional.empty();
        }
        return Optional.of(evaluationContext.getAttributeSource());
    }


    /**
     * Reads the level name from the rule context, which is fixed at parse time, so it works even
     * when no evaluation context is set.
     */
    private class SecurityLevelNameExpression extends AbstractExpression {
        @Override
        public @NonNull QualifiedValue execute() {
            String name = SecurityLevelRuleExpressionParseContext.this.ruleContext.context().name();
            // Always good quality; a null name yields a good-quality null.
            return new BasicQualifiedValue(name, QualityCode.Good);
        }

        public String getOpName() {
            return "securityLevelName";
        }
    }


    /**
     * Like the name node, this reads the path from the rule context and needs no evaluation
     * context.
     */
    private class SecurityLevelPathExpression extends AbstractExpression {
        @Override
        public @NonNull QualifiedValue execute() {
            String path = SecurityLevelRuleExpressionParseContext.this.ruleContext.context().path();
            return new BasicQualifiedValue(path, QualityCode.Good);
        }

        public String getOpName() {
            return "securityLevelPath";
        }
    }


    /**
     * Base for nodes that need the evaluation context: subclasses return an Optional, and
     * `execute()` handles the missing-context case and converts the Optional into a qualified
     * value.
     */
    private abstract class AbstractSecurityLevelRuleExpression<T> extends AbstractExpression {

        abstract Optional<T> execute(SecurityLevelEvaluationContext evaluationContext) throws ExpressionException;

        @Override
        public @NonNull QualifiedValue execute() throws ExpressionException {

            SecurityLevelEvaluationContext evaluationContext = SecurityLevelRuleExpressionParseContext.this.evaluationContextSupplier.get();

            if (evaluationContext == null) {
                // Returns an error-quality value rather than throwing;
                // `ExpressionSecurityLevelRule` treats that quality as a denial.
                return QualifiedValue.EXPRESSION_EVAL_ERROR.derive("SecurityLevelEvaluationContext is missing");
            }

            Optional<T> result = this.execute(evaluationContext);

            // An empty result becomes a good-quality null, so a missing email, for example, is
            // null rather than an error.
            return new BasicQualifiedValue(result.orElse(null), QualityCode.Good);
        }

    }


    private class SecurityZonesExpression extends AbstractSecurityLevelRuleExpression<ImmutableCollection<String>> {
        @Override
        Optional<ImmutableCollection<String>> execute(SecurityLevelEvaluationContext evaluationContext) {
            // Wrapped with `Optional.of`, so a null zone collection from the context would throw
            // `NullPointerException` here.
            ImmutableCollection<String> securityZones = evaluationContext.getSecurityZones();
            return Optional.of(securityZones);
        }

        public String getOpName() {
            return "securityZones";
        }
    }


    /**
     * Adds the user lookup on top of the base class; subclasses only extract one attribute from a
     * user who is present.
     */
    private abstract class UserAttributeExpression<T> extends AbstractSecurityLevelRuleExpression<T> {

        abstract Optional<T> execute(WebAuthUser user);

        @Override
        Optional<T> execute(SecurityLevelEvaluationContext evaluationContext) throws ExpressionException {

            WebAuthUser user = evaluationContext
                .getUser()
                .orElseThrow(() -> new ExpressionException("user attributes are unavailable in this context"));

            return this.execute(user);

        }
    }


    private class IdUserAttributeExpression extends UserAttributeExpression<String> {
        @Override
        Optional<String> execute(WebAuthUser user) {
            // Mapping through Optional turns a null id into an empty result, and so into a
            // good-quality null.
            return Optional.of(user).map(WebAuthUser::getId);
        }

        public String getOpName() {
            return "idUserAttribute";
        }
    }


    private class UserNameUserAttributeExpression extends UserAttributeExpression<String> {
        @Override
        Optional<String> execute(WebAuthUser user) {
            return Optional.of(user).map(WebAuthUser::getUserName);
        }

        public String getOpName() {
            return "userNameUserAttribute";
        }
    }


    private class FirstNameUserAttributeExpression extends UserAttributeExpression<String> {
        @Override
        Optional<String> execute(WebAuthUser user) {
            // The first name is already optional on the user and is passed through unchanged.
            return user.getFirstName();
        }

        public String getOpName() {
            return "firstNameUserAttribute";
        }
    }


    private class LastNameUserAttributeExpression extends UserAttributeExpression<String> {
        @Override
        Optional<String> execute(WebAuthUser user) {
            return user.getLastName();
        }

        public String getOpName() {
            return "lastNameUserAttribute";
        }
    }


    private class EmailUserAttributeExpression extends UserAttributeExpression<String> {
        @Override
        Optional<String> execute(WebAuthUser user) {
            return user.getEmail();
        }

        public String getOpName() {
            return "emailUserAttribute";
        }
    }


    private class RolesUserAttributeExpression extends UserAttributeExpression<ImmutableCollection<String>> {
        @Override
        Optional<ImmutableCollection<String>> execute(WebAuthUser user) {
            // As with id, a null roles collection becomes an empty result rather than an error.
            return Optional.of(user).map(WebAuthUser::getRoles);
        }

        public String getOpName() {
            return "rolesUserAttribute";
        }
    }


    /**
     * Runs while the source is parsed, once for each referenced path; the checks run in order, and
     * a path that none of them match falls through to the base auth context.
     */
    @Override
    public Expression createBoundExpression(String path) {

        Matcher matcher = ZONES_PATTERN.matcher(path);
        if (matcher.matches()) {
            return new SecurityZonesExpression();
        }

        matcher = SECURITY_LEVEL_NAME_PATTERN.matcher(path);
        if (matcher.matches()) {
            return new SecurityLevelNameExpression();
        }

        matcher = SECURITY_LEVEL_PATH_PATTERN.matcher(path);
        if (matcher.matches()) {
            return new SecurityLevelPathExpression();
        }

        matcher = USER_ATTRIBUTE_PATTERN.matcher(path);
        if (matcher.matches()) {
            String attributeName = matcher.group(1);

            // An unrecognized name such as "user:phone" throws `IllegalArgumentException` during
            // parsing, which `create` in the rule type reports as a creation failure.
            UserAttribute userAttribute = UserAttribute
                .parse(attributeName)
                .orElseThrow(() ->  new IllegalArgumentException(String.format(
                    "Unsupported user attribute %s", attributeName
                )));

            UserAttributeExpression<?> expression;
            //noinspection EnhancedSwitchMigration
            switch (userAttribute) {
                case id:
                    expression = new IdUserAttributeExpression();
                    break;
                case username:
                    expression = new UserNameUserAttributeExpression();
                    break;
                case firstname:
                    expression = new FirstNameUserAttributeExpression();
                    break;
                case lastname:
                    expression = new LastNameUserAttributeExpression();
                    break;
                case email:
                    expression = new EmailUserAttributeExpression();
                    break;
                case roles:
                    expression = new RolesUserAttributeExpression();
                    break;
                default:
                    // Reached only by a `UserAttribute` constant that has no case above.
                    throw new IncompatibleClassChangeError();
            }
            return expression;
        }

        // Other paths, such as regular tag paths, are bound by the parent auth parse context.
        return super.createBoundExpression(path);

    }
}
