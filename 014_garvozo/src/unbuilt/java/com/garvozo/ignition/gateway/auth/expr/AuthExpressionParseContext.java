/*
 * Expression parse context, layered on a base context, that turns bound paths of three prefixed
 * forms into expressions reading from an IdP attribute source. tryCreateBoundExpression matches a
 * path against the patterns in order and builds one of two inner expression types. Those
 * expressions ask the subclass's getIdpAttributeSource on every execution, so the source is looked
 * up at evaluation time rather than parse time. The two-level Optional result then picks an
 * evaluation error, a reference-not-found value, or an attribute lookup. getFunctionFactory adds
 * the Web Auth contains functions on top of the supplied factory.
 */
package com.garvozo.ignition.gateway.auth.expr;

import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSourceException;
import com.garvozo.ignition.gateway.expressions.AbstractMultiLevelExpressionParseContext;

import java.util.ArrayList;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public abstract class AuthExpressionParseContext extends AbstractMultiLevelExpressionParseContext
    implements ExpressionParseContext {

    /**
     * Everything after the prefix, even an empty string, is the attribute path:
     * "idp-attributes:email" gives path "email".
     */
    private static final Pattern IDP_ATTRIBUTES_PATH_PATTERN = Pattern.compile("^idp-attributes:(.*)$");
    /**
     * The sub-source name cannot hold a colon, so the first colon after it ends the name and later
     * colons stay in the path: "attribute-source:a:b:c" gives name "a" and path "b:c".
     */
    private static final Pattern ATTRIBUTE_SOURCE_PATH_PATTERN = Pattern.compile("^attribute-source:([^:]+):(.*)$");
    /**
     * Same shape as the single form; only the prefix differs and the value is requested as an
     * ArrayList. Because of the ^ anchor, these paths never match the single form.
     */
    private static final Pattern MULTI_ATTRIBUTE_SOURCE_PATH_PATTERN =
        Pattern.compile("^multi-attribute-source:([^:]+):(.*)$");

    /**
     * Parent for the WebAuthFunctionFactory built on each getFunctionFactory call.
     */
    private final FunctionFactory functionFactory;

    /**
     * Construct an expression context layered on the provided {@code base} context
     * and using the given {@code functionFactory} to produce functions.
     *
     * @param base            a layered context
     * @param functionFactory a function factory
     */
    protected AuthExpressionParseContext(ExpressionParseContext base, FunctionFactory functionFactory) {
        super(base);
        this.functionFactory = functionFactory;
    }

    /**
     * Implementations of this method should return an IdP {@link AttributeSource}, or:
     * <ul>
     *     <li>an empty optional in the case that this type of expression is not supported in the given context
     *         (evaluation then produces an error)</li>
     *     <li>an optional containing an empty optional in the case that no IdP attributes are available
     *         (evaluation then produces a reference-not-found value)</li>
     * </ul>
     *
     * @return an optional holding the optional IdP {@link AttributeSource}
     */
    @Nonnull
    protected abstract Optional<Optional<AttributeSource>> getIdpAttributeSource();

    /**
     * Inner (non-static) class, so execute can call the enclosing context's getIdpAttributeSource.
     */
    private class IdpAttributesExpression<T> extends AbstractExpression {
        final String attributePath;
        final Class<T> type;

        private IdpAttributesExpression(@Nonnull String attributePath, @Nonnull Class<T> type) {
            this.attributePath = attributePath;
            this.type = type;
        }

        /**
         * Wraps any AttributeSourceException in an ExpressionException that names the path. The
         * subclass overrides only this lookup and inherits the outcome handling in execute.
         */
        @Nonnull
        Optional<T> getValue(AttributeSource idpAttributeSource) throws ExpressionException {
            try {
                return idpAttributeSource.get(attributePath, type);
            } catch (AttributeSourceException e) {
                throw new ExpressionException(
                    String.format("Unable to get attribute value at path '%s'", attributePath),
                    e
                );
            }
        }

        @Override
        @Nonnull
        public QualifiedValue execute() throws ExpressionException {
            Optional<Optional<AttributeSource>> optionalIdpAttributeSource = getIdpAttributeSource();
            // An empty outer Optional means the context does not support this expression, so
            // evaluation yields an error value.
            if (optionalIdpAttributeSource.isEmpty()) {
                return QualifiedValue.EXPRESSION_EVAL_ERROR.derive();
            }

            // A present but empty inner Optional means no IdP attributes are available, which is
            // reported as reference-not-found rather than as an error.
            AttributeSource idpAttributeSource = optionalIdpAttributeSource.get().orElse(null);
            if (idpAttributeSource == null) {
                return QualifiedValue.REFERENCE_NOT_FOUND.derive();
            }

            Optional<T> value = getValue(idpAttributeSource);

            // A missing attribute is also reported as reference-not-found. The cast makes the
            // mapped type QualifiedValue so that the orElseGet fallback fits it.
            return value
                .map(val -> (QualifiedValue) new BasicQualifiedValue(val))
                .orElseGet(QualifiedValue.REFERENCE_NOT_FOUND::derive);
        }

        @Nonnull
        public String getOpName() {
            return "idpAttributes";
        }
    }

    /**
     * Keeps the parent's execute logic and changes only the lookup, which also passes the
     * sub-source name.
     */
    private class AttributeSourceExpression<T> extends IdpAttributesExpression<T> {
        private final String subSourceName;

        private AttributeSourceExpression(
            @Nonnull String attributePath,
            @Nonnull Class<T> type,
            @Nonnull String subSourceName
        ) {
            super(attributePath, type);
            this.subSourceName = subSourceName;
        }

        @Override
        @Nonnull
        Optional<T> getValue(AttributeSource idpAttributeSource) throws ExpressionException {
            try {
                return idpAttributeSource.get(subSourceName, attributePath, type);
            } catch (AttributeSourceException e) {
                throw new ExpressionException(
                    String.format(
                        "Unable to get attribute value with sub-source name '%s' and path '%s'",
                        subSourceName,
                        attributePath
                    ),
                    e
                );
            }
        }
    }

    /**
     * The patterns are tried in order and the first full match wins. Null means no IdP path form
     * matched.
     */
    @SuppressWarnings("unchecked")
    protected Expression tryCreateBoundExpression(String path) {
        Matcher matcher = IDP_ATTRIBUTES_PATH_PATTERN.matcher(path);
        if (matcher.matches()) {
            String attributePath = matcher.group(1);
            if (attributePath != null) {
                return new IdpAttributesExpression<>(attributePath, Object.class);
            }
        }
        matcher = ATTRIBUTE_SOURCE_PATH_PATTERN.matcher(path);
        if (matcher.matches()) {
            String subSourceName = matcher.group(1);
            if (subSourceName != null) {
                String attributePath = matcher.group(2);
                if (attributePath != null) {
                    // Single form: the value is requested as Object, so any attribute type is
                    // accepted.
                    return new AttributeSourceExpression<>(attributePath, Object.class, subSourceName);
                }
            }
        }
        matcher = MULTI_ATTRIBUTE_SOURCE_PATH_PATTERN.matcher(path);
        if (matcher.matches()) {
            String subSourceName = matcher.group(1);
            if (subSourceName != null) {
                String attributePath = matcher.group(2);
                if (attributePath != null) {
                    // Multi form: the value is requested as an ArrayList, giving a Collection that
                    // containsAll or containsAny can accept as their first argument.
                    return new AttributeSourceExpression<>(attributePath, ArrayList.class, subSourceName);
                }
            }
        }
        return null;
    }

    @Override
    @Nonnull
    public WebAuthFunctionFactory getFunctionFactory() {
        // A new factory wraps the stored parent on every call, so each call registers the two
        // functions afresh.
        return new WebAuthFunctionFactory(functionFactory);
    }
}
