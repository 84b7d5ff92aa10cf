/*
 * Extends a multi-level parse context so that paths starting with "idp-attributes:",
 * "attribute-source:" or "multi-attribute-source:" become expressions that read from an
 * identity-provider attribute source, and supplies a function factory that adds the Web Auth
 * functions. Subclasses provide the source through getIdpAttributeSource, which is called each
 * time such an expression executes, not when it is parsed. An empty outer Optional makes the
 * expression return an evaluation error, while an empty inner Optional or a missing attribute
 * returns reference-not-found.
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
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NonNull;

/**
 * A {@link ExpressionParseContext} that augments with expressions reading identity provider and attribute source values.
 */
public abstract class AuthExpressionParseContext extends AbstractMultiLevelExpressionParseContext implements ExpressionParseContext {
    /**
     * Everything after the prefix is the attribute path, e.g. "idp-attributes:email" gives
     * "email"; the path may be empty.
     */
    private static final Pattern IDP_ATTRIBUTES_PATH_PATTERN = Pattern.compile("^idp-attributes:(.*)$");
    /**
     * The sub-source name runs up to the first colon and the rest is the path, so
     * "attribute-source:src:a:b" gives sub-source "src" and path "a:b"; an empty sub-source name
     * does not match.
     */
    private static final Pattern ATTRIBUTE_SOURCE_PATH_PATTERN = Pattern.compile("^attribute-source:([^:]+):(.*)$");
    /**
     * Split like the single-valued form, but values are requested as ArrayList.
     */
    private static final Pattern MULTI_ATTRIBUTE_SOURCE_PATH_PATTERN = Pattern.compile("^multi-attribute-source:([^:]+):(.*)$");

    private final FunctionFactory functionFactory;

    protected AuthExpressionParseContext(ExpressionParseContext base, FunctionFactory functionFactory) {
        super(base);
        this.functionFactory = functionFactory;
    }

    /**
     * Two layers: outer empty means no source can be evaluated at all, outer present with inner
     * empty means there is no source for this evaluation.
     */
    protected abstract Optional<Optional<AttributeSource>> getIdpAttributeSource();

    /**
     * Bound to one attribute path and expected type; the lookup happens only when execute runs.
     */
    private class IdpAttributesExpression<T> extends AbstractExpression {
        final String attributePath;
        final Class<T> type;

        private IdpAttributesExpression(String attributePath, Class<T> type) {
            this.attributePath = Objects.requireNonNull(attributePath, "attributePath cannot be null");
            this.type = Objects.requireNonNull(type, "type cannot be null");
        }

        Optional<T> getValue(AttributeSource idpAttributeSource) throws ExpressionException {
            try {
                // An empty Optional from the source passes through and becomes reference-not-found
                // in execute.
                return idpAttributeSource.get(attributePath, type);
            } catch (AttributeSourceException e) {
                // Lookup failures become ExpressionException naming the path, with the source's
                // exception as cause.
                throw new ExpressionException(
                        String.format("Unable to get attribute value at path '%s'", attributePath),
                        e);
            }
        }

        @Override
        public @NonNull QualifiedValue execute() throws ExpressionException {
            // Fetched on every execution, so each evaluation uses whatever source the subclass
            // returns at that moment.
            Optional<Optional<AttributeSource>> optionalIdpAttributeSource = getIdpAttributeSource();

            if (optionalIdpAttributeSource.isEmpty()) {
                return QualifiedValue.EXPRESSION_EVAL_ERROR.derive();
            }

            AttributeSource idpAttributeSource = optionalIdpAttributeSource.get().orElse(null);

            if (idpAttributeSource == null) {
                return QualifiedValue.REFERENCE_NOT_FOUND.derive();
            }

            Optional<T> value = getValue(idpAttributeSource);

            // A present value is wrapped with BasicQualifiedValue; an absent one yields
            // REFERENCE_NOT_FOUND.
            return value
                    .<QualifiedValue>map(BasicQualifiedValue::new)
                    .orElseGet(QualifiedValue.REFERENCE_NOT_FOUND::derive);
        }

        public String getOpName() {
            return "idpAttributes";
        }
    }

    /**
     * Inherits execute and its quality handling, overriding only the lookup so it passes the
     * sub-source name as well.
     */
    private class AttributeSourceExpression<T> extends IdpAttributesExpression<T> {
        private final String subSourceName;

        private AttributeSourceExpression(String attributePath, Class<T> type, String subSourceName) {
            super(attributePath, type);
            this.subSourceName = Objects.requireNonNull(subSourceName, "subSourceName cannot be null");
        }

        @Override
        Optional<T> getValue(AttributeSource idpAttributeSource) throws ExpressionException {
            try {
                return idpAttributeSource.get(subSourceName, attributePath, type);
            } catch (AttributeSourceException e) {
                throw new ExpressionException(
                        String.format("Unable to get attribute value with sub-source name '%s' and path '%s'",
                                      subSourceName, attributePath),
                        e);
            }
        }
    }

    /**
     * The patterns are tried in order and the first match wins; any other path returns null.
     */
    protected Expression tryCreateBoundExpression(
            String path
    ) {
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
                    // Lists are requested with the raw ArrayList class, so element types are not
                    // checked here.
                    return new AttributeSourceExpression<>(attributePath, ArrayList.class, subSourceName);
                }
            }
        }

        return null;
    }

    @Override
    public WebAuthFunctionFactory getFunctionFactory() {
        // A new factory on each call, with the base function factory as its parent.
        return new WebAuthFunctionFactory(functionFactory);
    }
}
