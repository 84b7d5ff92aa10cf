/*
 * Provides the expression context used to parse and evaluate alert expressions for distribution
 * groups. Each constructor chooses a function factory and installs a secondary parse context,
 * which resolves tag references found in an expression. The inner harness turns a tag path string
 * into an expression. It qualifies the path, reads the tag once through the gateway tag manager,
 * and returns either a live subscribed binder or a constant holding the value read.
 */
package com.garvozo.ignition.gateway.alert.notification.distrogroups;

import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.ContextDelegateFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.legacy.FSQLFunctionFactory;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.expressions.parsing.Parser;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.exceptions.TagNotFoundException;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.gateway.alert.AbstractAlertExpressionContext;
import com.garvozo.ignition.gateway.expressions.DefaultDBExpressionFunctionProvider;
import com.garvozo.ignition.gateway.expressions.TagReferenceBinder;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AlertExpressionContext extends AbstractAlertExpressionContext {

    GatewayContext context;

    /**
     * Wraps gateway-delegated functions and database functions bound to the given datasource in an
     * FSQL factory. The harness gets dynamic tags and no parent path, so every tag reference must
     * name its provider and resolves to a subscribed binder.
     */
    public AlertExpressionContext(GatewayContext context, String datasource) {
        super(new FSQLFunctionFactory(
                new ContextDelegateFunctionFactory(context),
                new DefaultDBExpressionFunctionProvider(context, datasource))
        );
        this.context = context;
        setSecondaryParseContext(new GlobalSQLTagExpressionHarness(true, null));
    }

    /**
     * Uses the gateway's own function factory. A non-null parentPath lets relative tag paths be
     * resolved against it.
     */
    public AlertExpressionContext(GatewayContext context, boolean dynamicTags, TagPath parentPath) {
        super(context.getExpressionFunctionFactory());
        this.context = context;
        setSecondaryParseContext(new GlobalSQLTagExpressionHarness(dynamicTags, parentPath));
    }

    /**
     * The caller's secondary context replaces the tag harness entirely.
     */
    public AlertExpressionContext(GatewayContext context, ExpressionParseContext secondary) {
        super(context.getExpressionFunctionFactory());
        this.context = context;
        setSecondaryParseContext(secondary);
    }

    protected Parser createParser() {
        return new ELParserHarness();
    }

    public GatewayContext getGatewayContext() {
        return context;
    }

    @Deprecated
    protected class GlobalSQLTagExpressionHarness implements ExpressionParseContext {

        boolean dynamicTags;
        TagPath parentPath;

        public GlobalSQLTagExpressionHarness(boolean dynamicTagReferences, TagPath parentPath) {
            dynamicTags = dynamicTagReferences;
            this.parentPath = parentPath;
        }

        /**
         * Throws unchecked exceptions for an unparseable or provider-less path, and also when the
         * tag is missing and dynamicTags is set.
         */
        public Expression createBoundExpression(String path) throws RuntimeException {
            TagPath tp;
            try {
                tp = TagPathParser.parse(path);

                // A path with no source gets "~" as its source before derelativize runs against
                // parentPath. That lets a bare path resolve through the parent's provider.
                if (parentPath != null) {
                    if (StringUtils.isBlank(tp.getSource())) {
                        tp = new SourceAlteredTagPath(tp, "~");
                    }
                    tp = TagPathParser.derelativize(tp, parentPath);
                }

                // Checked after derelativizing, so without a parentPath a path like "Folder/Tag"
                // fails here and must be written "[provider]Folder/Tag".
                if (StringUtils.isBlank(tp.getSource())) {
                    throw new RuntimeException("No tag provider specified for path: '" + path + "'. Tag references in this context require the tag path to be fully qualified. For example, '[provider]" + path + "'");
                }
            } catch (IOException ex) {
                throw new RuntimeException("Invalid tag path: '" + path + "'. " + ex.getMessage(), ex);
            }

            // Blocks until the read completes, using the system security context. The result is
            // treated as missing when it is null or empty.
            List<QualifiedValue> vs = Futures.getSafe(getGatewayContext().getTagManager().readAsync(Collections.singletonList(tp), SecurityContext.systemContext()));
            QualifiedValue v = vs != null && !vs.isEmpty() ? vs.get(0) : null;
            // For a missing tag, dynamic mode fails the parse, while static mode yields a constant
            // null carrying Bad_NotFound quality.
            if (v == null || v.getQuality().is(QualityCode.Bad_NotFound)) {
                if (dynamicTags) {
                    throw new TagNotFoundException(tp);
                } else {
                    return new ConstantExpression(null, QualityCode.Bad_NotFound);
                }
            }
            // Dynamic mode discards the value just read and binds a subscription to the fully
            // qualified path. Static mode freezes the value and quality as read at parse time.
            if (dynamicTags) {
                return TagReferenceBinder.newSubcribedBinder(null, getFunctionFactory()).createBoundExpression(tp.toStringFull());
            }
            return new ConstantExpression(v.getValue(), v.getQuality());
        }

        public FunctionFactory getFunctionFactory() {
            return AlertExpressionContext.this.getFunctionFactory();
        }
    }
}
