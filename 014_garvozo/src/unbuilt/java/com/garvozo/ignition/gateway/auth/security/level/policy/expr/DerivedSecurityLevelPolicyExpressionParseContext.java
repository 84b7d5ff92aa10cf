/*
 * Turns variable references in a security level policy expression into expressions that read from
 * the current policy evaluation context. While parsing, createBoundExpression maps each referenced
 * path to one of the inner expression classes, or hands it to the parent context. When run, each
 * of these classes fetches the context from the supplier given to the constructor, so one parsed
 * expression can serve many evaluations. The user attribute expressions also need the context to
 * hold a user. getIdpAttributeSource reads the same supplier.
 */
package com.garvozo.ignition.gateway.auth.security.level.policy.expr;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.StringPath;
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
import com.garvozo.ignition.gateway.auth.security.level.policy.SecurityLevelPolicyEvaluationContext;
import com.garvozo.ignition.gateway.auth.user.UserAttribute;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link ExpressionParseContext} used to parse a {@link DerivedSecurityLevelPolicyExpression}.
 */
public class DerivedSecurityLevelPolicyExpressionParseContext extends AuthExpressionParseContext {
    /**
     * Each pattern is anchored and used with matches(), so a path must equal the name exactly.
     * Only USER_ATTRIBUTE_PATTERN captures text: everything after "user:", which may be empty.
     */
    private static final Pattern ZONES_PATTERN = Pattern.compile("^security-zones$");
    private static final Pattern SECURITY_LEVEL_NAME_PATTERN = Pattern.compile("^security-level-name$");
    private static final Pattern SECURITY_LEVEL_PATH_PATTERN = Pattern.compile("^security-level-path$");
    private static final Pattern USER_ATTRIBUTE_PATTERN = Pattern.compile("^user:(.*)$");

    /**
     * Read on every execution rather than once at parse time, so a parsed expression sees
     * whichever context is current. DerivedSecurityLevelPolicyExpression supplies a thread-local
     * getter, and that thread-local is set only for the duration of its execute.
     */
    private final Supplier<SecurityLevelPolicyEvaluationContext> policyEvaluationContextSupplier;

    /**
     * Package-private; DerivedSecurityLevelPolicyExpression.create builds it with its tag
     * reference binder as base and that binder's function factory.
     */
    DerivedSecurityLevelPolicyExpressionParseContext(@Nullable ExpressionParseContext base,
                                                     @Nonnull FunctionFactory functionFactory,
                                                     @Nonnull Supplier<SecurityLevelPolicyEvaluationContext> policyEvaluationContextSupplier) {
        super(base, functionFactory);
        this.policyEvaluationContextSupplier = policyEvaluationContextSupplier;
    }

    /**
     * Gets the available idp attribute source (if any).
     */
    @Override
    @Nonnull
    protected Optional<Optional<AttributeSource>> getIdpAttributeSource() {
        // The supplier returns null outside DerivedSecurityLevelPolicyExpression.execute, because
        // the thread-local is unset there. An empty outer Optional reports that case. A present
        // outer Optional carries whatever the context reports, which may itself be empty.
        SecurityLevelPolicyEvaluationContext policyEvaluationContext = policyEvaluationContextSupplier.get();

        if (policyEvaluationContext == null) {
            // No evaluation context is active on this thread.
            return Optional.empty();
        }

        return Optional.of(policyEvaluationContext.getIdpAttributeSource());
    }

    /**
     * A derived security level policy expression.
     */
    private abstract class SecurityLevelPolicyExpression<T> extends AbstractExpression {
        /**
         * Execute this expression.
         *
         * @param policyEvaluationContext the context in which this expression is executed.
         * @return the result of this expression (or {@link Optional#empty()} if unavailable within the provided policy
         *     evaluation context).
         */
        @Nonnull
        abstract Optional<T> execute(@Nonnull SecurityLevelPolicyEvaluationContext policyEvaluationContext) throws ExpressionException;

        /**
         * Bridges the engine's no-argument execute to the typed execute above. The context is
         * fetched at execution time, and when it is missing the result is an error-quality value
         * rather than an exception.
         */
        @Nonnull
        @Override
        public QualifiedValue execute() throws ExpressionException {
            SecurityLevelPolicyEvaluationContext policyEvaluationContext = policyEvaluationContextSupplier.get();

            if (policyEvaluationContext == null) {
                return QualifiedValue.EXPRESSION_EVAL_ERROR.derive("SecurityLevelPolicyEvaluationContext is missing");
            }

            // An empty result becomes a null value with Good quality. For example, a context with
            // no security level name makes security-level-name read as null, not as an error.
            Optional<T> result = execute(policyEvaluationContext);

            // Return good quality, regardless of whether result is empty.
            return new BasicQualifiedValue(result.orElse(null), QualityCode.Good);
        }
    }

    /**
     * Expression for accessing the security zones.
     */
    private class SecurityZonesExpression extends SecurityLevelPolicyExpression<ImmutableCollection<String>> {
        @Nonnull
        @Override
        Optional<ImmutableCollection<String>> execute(@Nonnull SecurityLevelPolicyEvaluationContext policyEvaluationContext) {
            // The zones are always treated as available, so the collection is returned as is, even
            // when empty.
            ImmutableCollection<String> securityZones = policyEvaluationContext.getSecurityZones();
            return Optional.of(securityZones);
        }

        @Nonnull
        public String getOpName() {
            return "securityZones";
        }
    }

    /**
     * Expression for accessing the name of the security level.
     */
    private class SecurityLevelNameExpression extends SecurityLevelPolicyExpression<String> {
        @Nonnull
        @Override
        Optional<String> execute(@Nonnull SecurityLevelPolicyEvaluationContext policyEvaluationContext) {
            return policyEvaluationContext.getSecurityLevelName();
        }

        public String getOpName() {
            return "securityLevelName";
        }
    }

    /**
     * Expression for accessing the path of the security level.
     */
    private class SecurityLevelPathExpression extends SecurityLevelPolicyExpression<String> {
        @Nonnull
        @Override
        Optional<String> execute(@Nonnull SecurityLevelPolicyEvaluationContext policyEvaluationContext) {
            // The StringPath is rendered with toString. An absent path stays empty and so reads as
            // null.
            return policyEvaluationContext.getSecurityLevelPath().map(StringPath::toString);
        }

        public String getOpName() {
            return "securityLevelPath";
        }
    }

    /**
     * Expression for accessing a user attribute.
     */
    private abstract class UserAttributeExpression<T> extends SecurityLevelPolicyExpression<T> {
        /**
         * Execute this expression.
         *
         * @param user the user against which this expression is executed.
         * @return the result of this expression (or {@link Optional#empty()} if unavailable within the provided context.
         */
        @Nonnull
        abstract Optional<T> execute(@Nonnull WebAuthUser user);

        @Nonnull
        @Override
        Optional<T> execute(@Nonnull SecurityLevelPolicyEvaluationContext policyEvaluationContext) throws ExpressionException {
            // A context without a user makes every user attribute expression throw. For example,
            // user:email fails instead of evaluating to null, unlike the level name and path
            // expressions, which just return empty.
            WebAuthUser user = policyEvaluationContext.getUser().orElseThrow(() -> new ExpressionException("user attributes are unavailable in this context"));

            return execute(user);
        }
    }

    /**
     * Expression for accessing the {@code id} user attribute.
     */
    private class IdUserAttributeExpression extends UserAttributeExpression<String> {
        @Nonnull
        @Override
        Optional<String> execute(@Nonnull WebAuthUser user) {
            // Wrapping the user and mapping it turns a null id into an empty result, which the
            // base class then reports as a null value with Good quality.
            return Optional.of(user).map(WebAuthUser::getId);
        }

        public String getOpName() {
            return "idUserAttribute";
        }
    }

    /**
     * Expression for accessing the {@code username} user attribute.
     */
    private class UserNameUserAttributeExpression extends UserAttributeExpression<String> {
        @Nonnull
        @Override
        Optional<String> execute(@Nonnull WebAuthUser user) {
            return Optional.of(user).map(WebAuthUser::getUserName);
        }

        public String getOpName() {
            return "userNameUserAttribute";
        }
    }

    /**
     * Expression for accessing the {@code firstname} user attribute.
     */
    private class FirstNameUserAttributeExpression extends UserAttributeExpression<String> {
        @Nonnull
        @Override
        Optional<String> execute(@Nonnull WebAuthUser user) {
            // First name, last name and email already come back as Optional from WebAuthUser, so
            // they are passed through without wrapping.
            return user.getFirstName();
        }

        public String getOpName() {
            return "firstNameUserAttribute";
        }
    }

    /**
     * Expression for accessing the {@code lastname} user attribute.
     */
    private class LastNameUserAttributeExpression extends UserAttributeExpression<String> {
        @Nonnull
        @Override
        Optional<String> execute(@Nonnull WebAuthUser user) {
            return user.getLastName();
        }

        public String getOpName() {
            return "lastNameUserAttribute";
        }
    }

    /**
     * Expression for accessing the {@code email} user attribute.
     */
    private class EmailUserAttributeExpression extends UserAttributeExpression<String> {
        @Nonnull
        @Override
        Optional<String> execute(@Nonnull WebAuthUser user) {
            return user.getEmail();
        }

        public String getOpName() {
            return "emailUserAttribute";
        }
    }

    /**
     * Expression for accessing the {@code roles} user attribute.
     */
    private class RolesUserAttributeExpression extends UserAttributeExpression<ImmutableCollection<String>> {
        @Nonnull
        @Override
        Optional<ImmutableCollection<String>> execute(@Nonnull WebAuthUser user) {
            return Optional.of(user).map(WebAuthUser::getRoles);
        }

        public String getOpName() {
            return "rolesUserAttribute";
        }
    }

    @Nonnull
    @Override
    public Expression createBoundExpression(String path) {
        // The checks run in a fixed order against exact names. "security-zones" yields a
        // SecurityZonesExpression, while "security-zones2" matches none of the patterns and
        // reaches the superclass.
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
            // For "user:email", group 1 is "email", which is handed to UserAttribute.parse. An
            // empty parse result stops binding with an IllegalArgumentException that names the
            // attribute.
            UserAttribute userAttribute = UserAttribute.parse(attributeName).orElseThrow(() -> new IllegalArgumentException(String.format("Unsupported user attribute %s", attributeName)));

            switch (userAttribute) {
                case id:
                    return new IdUserAttributeExpression();
                case username:
                    return new UserNameUserAttributeExpression();
                case firstname:
                    return new FirstNameUserAttributeExpression();
                case lastname:
                    return new LastNameUserAttributeExpression();
                case email:
                    return new EmailUserAttributeExpression();
                case roles:
                    return new RolesUserAttributeExpression();
                // Reached only for UserAttribute constants without a case above; the six listed
                // constants map one-to-one to the inner classes.
                default:
                    throw new IllegalArgumentException(String.format("Unsupported user attribute %s", userAttribute));
            }
        }

        // Paths that match none of the four patterns are left to AuthExpressionParseContext.
        return super.createBoundExpression(path);
    }
}
