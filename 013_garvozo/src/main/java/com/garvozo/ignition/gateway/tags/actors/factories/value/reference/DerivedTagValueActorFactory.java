/*
 * Builds a tag value actor that takes another tag's value, can pass it through a read expression,
 * and can pass writes through a write expression. The factory registers the type id, its key and
 * dependant properties, and `create` returns a new `DerivedTagValueActor` per tag. The actor gets
 * source updates in `processIncomingValue`, keeps the last raw one, runs it through the getter
 * `Executor` if there is one, and fires the result. Writes go through `processWriteValue`, which
 * reads the source tag's current value and runs the setter `Executor`. Each `Executor` parses its
 * expression once, binds `{source}` and `{value}` to values set just before `execute`, and
 * re-stamps the result according to `preserveSourceTimestamp`.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.reference;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.functions.ExpressionUpdateListener;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.expressions.parsing.Parser;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.model.values.QualityCodeException;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.ReferenceTagTypeProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.expressions.AbstractMultiLevelExpressionParseContext;
import com.garvozo.ignition.gateway.tags.evaluation.ConfigurationException;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Provides a tag value actor that can derive its value from the value of another tag. In short, a tag that can derive
 * its value from an expression, and can use another tag in that expression.
 */
public class DerivedTagValueActorFactory extends TagReferenceValueActorFactory {
    /**
     * Used both as the registered type id and as the `ValueSource` value that the dependant
     * properties in `configureTagModel` are tied to.
     */
    public static final String TYPE_ID = "derived";

    public DerivedTagValueActorFactory() {
        super(TYPE_ID);
    }

    @Override
    protected String getTypeId() {
        return TYPE_ID;
    }

    @Override
    public QualifiedValue getBrowseValue(PropertySet config) {
        // Browsing shows the configured source tag path, not the derived value.
        return PropertyUtils.getPotentiallyBoundDisplayValue(config, ReferenceTagTypeProps.SourceTagPath);
    }

    @Override
    protected void configureKeyProperties(Set<Property<?>> properties) {
        super.configureKeyProperties(properties);
        // Getter, setter and timestamp flag are key properties in addition to the inherited ones.
        properties.add(ReferenceTagTypeProps.DeriveExpressionGetter);
        properties.add(ReferenceTagTypeProps.DeriveExpressionSetter);
        properties.add(ReferenceTagTypeProps.PreserveSourceTimestamp);
    }

    @Override
    public void configureTagModel(MutableConfigurationPropertyModel model) {
        super.configureTagModel(model);
        // Ties the source path, both expressions and the timestamp flag to `ValueSource` having
        // the value `TYPE_ID`.
        model.addDependantProperties(WellKnownTagProps.ValueSource,
            TYPE_ID,
            ReferenceTagTypeProps.SourceTagPath,
            ReferenceTagTypeProps.DeriveExpressionGetter,
            ReferenceTagTypeProps.DeriveExpressionSetter,
            ReferenceTagTypeProps.PreserveSourceTimestamp);
    }

    @Override
    public TagActor create(NodeContext context, PropertySet config) throws ConfigurationException {
        // The config is not read here; the actor reads it later in `initialize` and
        // `attemptConfiguration`.
        return new DerivedTagValueActor(context);
    }

    protected static class DerivedTagValueActor extends TagReferenceValueActor {
        /**
         * Read during evaluation in both the actor and `Executor.execute`, while configuration
         * methods may change it. `volatile` makes those changes visible across threads.
         */
        volatile boolean preserveSourceTimestamp = false;

        /**
         * Null when the getter expression is blank or equals the property default. In that case
         * incoming values are passed through unchanged apart from the timestamp.
         */
        Executor readExec = null;
        /**
         * Null when the setter expression is blank or equals the default; writes then pass through
         * unchanged.
         */
        Executor writeExec = null;

        /**
         * Starts as a derived `UNKNOWN`, so re-evaluation or a write fallback before the first
         * source update still has a value.
         */
        volatile QualifiedValue lastSourceValue = QualifiedValue.UNKNOWN.derive();

        protected DerivedTagValueActor(NodeContext context) {
            super(context);
        }

        @Override
        protected String getTypeId() {
            return TYPE_ID;
        }

        @Override
        public void destroy(NodeContext context, ShutdownReason reason) {
            // Each executor is shut down and then nulled, so any later call sees no expression
            // rather than a disconnected one.
            if (readExec != null) {
                readExec.deInitialize();
                readExec = null;
            }
            if (writeExec != null) {
                writeExec.deInitialize();
                writeExec = null;
            }
            super.destroy(context, reason);
        }

        @Override
        protected void processIncomingValue(QualifiedValue v) {
            // The raw value is stored before any remapping or evaluation, so later re-evaluations
            // start from the untouched source.
            lastSourceValue = v;

            QualifiedValue newVal = v;
            //If the source path doesn't resolve we get QualityCode.Bad_NotFound,
            //so we change this to QualityCode.Bad_ReferenceNotFound
            if (v.getQuality().is(QualityCode.Bad_NotFound)) {
                // Keeps the value and timestamp and changes only the quality, so a missing source
                // tag reads as a broken reference.
                newVal = new BasicQualifiedValue(v.getValue(), QualityCode.Bad_ReferenceNotFound, v.getTimestamp());
            }

            if (readExec != null) {    //is there an expression, evaluate it against the source value
                // Both bindings get the same value, so in a getter `{value}` and `{source}` both
                // refer to the source value.
                readExec.setSourceValue(newVal);
                readExec.setWriteValue(newVal);
                try {
                    newVal = readExec.execute();
                } catch (Exception e1) {
                    logger.error("Error in derived tag", e1);
                }
            } else {    //otherwise - just pass along this value
                // Example: a source stamped at time T is fired with T when the flag is true;
                // otherwise it is re-stamped with the current time.
                if (preserveSourceTimestamp) {
                    newVal = BasicQualifiedValue.withTimestamp(newVal, v.getTimestamp());
                } else {
                    newVal = BasicQualifiedValue.updateTimestamp(newVal);
                }
            }
            fireValueChange(newVal);
        }

        @Override
        protected Object processWriteValue(NodeContext context, Object writeVal) throws QualityCodeException {
            if (writeExec != null) {    //is there an expression, run the write value through it
                QualifiedValue sourceValue;
                try {
                    // Blocks until the source tag's current value arrives, so the setter sees a
                    // fresh source rather than the cached one.
                    sourceValue = context.getProviderContext()
                        .getGatewayContext()
                        .getTagManager()
                        .readAsync(Collections.singletonList(currentPath), SecurityContext.systemContext())
                        .thenApply(qvs -> qvs.get(0))
                        .get();
                }
                catch (InterruptedException | ExecutionException e) {
                    logger.warn("Error reading source value; using lastSourceValue", e);
                    // If the read is interrupted or fails, the value from the last update is used
                    // instead.
                    sourceValue = lastSourceValue;
                }
                logger.debugf("processWriteValue: sourceValue=%s, writeVal=%s", sourceValue, writeVal);
                writeExec.setSourceValue(sourceValue);
                // The write is unwrapped first so `{value}` sees the plain value, not a nested
                // qualified value.
                writeExec.setWriteValue(BasicQualifiedValue.unwrap(writeVal));
                try {
                    QualifiedValue tv = writeExec.execute();
                    // A non-good result throws inside the try. The catch below turns it into the
                    // same `Error_ExpressionEval`, so every setter failure reaches the caller with
                    // that one code.
                    if (tv.getQuality().isGood()) {
                        writeVal = tv.getValue();
                    } else {
                        throw new QualityCodeException(QualityCode.Error_ExpressionEval);
                    }
                } catch (Exception e) {
                    logger.debug("Error processing write expression", e);
                    throw new QualityCodeException(QualityCode.Error_ExpressionEval);
                }
            }
            // With no setter, the value written goes unchanged to the superclass write path.
            return writeVal;
        }

        protected void configureGetter(NodeContext context, PropertySet config) {
            // The old executor is shut down before a new one is made, so its expression does not
            // keep running alongside the new one.
            if (this.readExec != null) {
                readExec.deInitialize();
                readExec = null;
            }

            String readExpr = config.getOrDefault(ReferenceTagTypeProps.DeriveExpressionGetter);
            // Example: `"  "` or the default getter text in any case, trimmed, gives no executor.
            if (!StringUtils.isBlank(readExpr) && !StringUtils.equalsIgnoreCase(readExpr.trim(), ReferenceTagTypeProps.DeriveExpressionGetter.getDefaultValue())) {
                readExec = new Executor(readExpr) {
                    @Override
                    public void childInteractionUpdated() {
                        // When something the getter expression depends on changes, the derived
                        // value is recomputed from the last source value without waiting for a new
                        // source update.
                        processIncomingValue(lastSourceValue);
                    }
                };
                try {
                    readExec.initialize(context);
                }
                catch (Exception e) {
                    // Only logged. `readExec` stays set with a null expression, so later
                    // evaluations return a null `Uncertain` value.
                    logger.error("Error initializing getter expression.", e);
                }
            }
        }

        protected void configureSetter(NodeContext context, PropertySet config) {
            if (this.writeExec != null) {
                writeExec.deInitialize();
                writeExec = null;
            }

            String writeExpr = config.getOrDefault(ReferenceTagTypeProps.DeriveExpressionSetter);
            if (!StringUtils.isBlank(writeExpr) && !StringUtils.equalsIgnoreCase(writeExpr.trim(), ReferenceTagTypeProps.DeriveExpressionSetter.getDefaultValue())) {
                // A plain `Executor` is used, whose `childInteractionUpdated` does nothing, so
                // changes in what the setter depends on trigger no recomputation.
                writeExec = new Executor(writeExpr);
                try {
                    writeExec.initialize(context);
                }
                catch (Exception e) {
                    logger.error("Error initializing setter expression.", e);
                }
            }
        }

        @Override
        public void initialize(NodeContext context, BoundPropertySet config) {
            configureGetter(context, config);
            configureSetter(context, config);
            // `Boolean.TRUE.equals` treats a null property value as false.
            this.preserveSourceTimestamp = Boolean.TRUE.equals(config.getOrDefault(ReferenceTagTypeProps.PreserveSourceTimestamp));
            super.initialize(context, config);
        }

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            // A path change also rebuilds, because each `Executor` captures the tag path at
            // `initialize` as its expression tag path.
            if (config.isModified(ReferenceTagTypeProps.DeriveExpressionGetter)
                || config.isModified(ReferenceTagTypeProps.PreserveSourceTimestamp)
                || config.isModified(WellKnownTagProps.Path)) {
                configureGetter(context, config);
                this.preserveSourceTimestamp = Boolean.TRUE.equals(config.getOrDefault(ReferenceTagTypeProps.PreserveSourceTimestamp));
                // Recomputes at once from the stored source value, so a new getter or timestamp
                // setting shows without waiting for the source to change.
                processIncomingValue(lastSourceValue);
            }
            if (config.isModified(ReferenceTagTypeProps.DeriveExpressionSetter)
                || config.isModified(WellKnownTagProps.Path)) {
                configureSetter(context, config);
            }
            // Other changes, such as the source path, are left to the superclass, whose result is
            // returned.
            return super.attemptConfiguration(context, config);
        }

        protected class Executor implements ExpressionUpdateListener {
            /**
             * Parsed once in `initialize`; `exprStr` is then cleared, and `expr` survives
             * `deInitialize`.
             */
            protected Expression expr;
            protected String exprStr;

            protected boolean initialized = false;

            /**
             * Set by the actor right before each `execute` and read by the `{source}` and
             * `{value}` bindings.
             */
            private volatile QualifiedValue sourceVal = null;
            private volatile Object writeVal = null;
            private volatile TagPath expressionTagPath = null;

            public Executor(String exprStr) {
                this.exprStr = exprStr;
            }

            public void setSourceValue(QualifiedValue sourceVal) {
                this.sourceVal = sourceVal;
            }

            public void setWriteValue(Object writeVal) {
                this.writeVal = writeVal;
            }

            public boolean initialized() {
                return initialized;
            }

            public final QualifiedValue execute() throws Exception {
                // Null here means parsing or startup failed, and callers get an `Uncertain` null
                // value instead of an exception.
                if (expr == null) {
                    return new BasicQualifiedValue(null, QualityCode.Uncertain);
                }

                QualifiedValue qv = expr.execute();

                //re-stamp the result with either the source timestamp or the current time
                if (preserveSourceTimestamp) {
                    // Relies on `sourceVal` being set before `execute`; both actor call paths set
                    // it first.
                    return BasicQualifiedValue.withTimestamp(qv, sourceVal.getTimestamp());
                } else {
                    return BasicQualifiedValue.updateTimestamp(qv);
                }
            }

            protected Parser createParser() {
                return new ELParserHarness();
            }

            public void initialize(NodeContext context) throws Exception {
                try {
                    expressionTagPath = context.getPath();

                    //Create the parser
                    Parser parser = createParser();
                    //parse if necessary - may have a non-null expr if we have been deinitialized
                    if (expr == null && exprStr != null) {
                        // `ParseContext` adds the `source` and `value` bindings on top of the
                        // node's own parse context.
                        expr = parser.parse(exprStr, new ParseContext(context.getExpressionParseContext()));
                        exprStr = null;    //null this so we don't accidentally try to reparse
                    }

                    //something went wrong
                    if (expr == null) {
                        throw new IllegalStateException("Invalid expression string in getter or setter expression.");
                    }

                    // The actor's security context is put on the thread only while connecting and
                    // starting, and the `finally` removes it even on failure.
                    SecurityContext.THREAD_LOCAL.set(getSecurityContext());
                    expr.connect(context.getProviderContext().getGatewayContext(), this);
                    expr.startup();

                    initialized = true;
                } catch (Exception e) {
                    // Clearing `expr` on any failure makes `execute` return `Uncertain` instead of
                    // using a half-started expression.
                    expr = null;
                    throw (e);
                } finally {
                    SecurityContext.THREAD_LOCAL.remove();
                }
            }

            @Override
            public TagPath getExpressionTagPath() {
                return expressionTagPath;
            }

            @Override
            public void childInteractionUpdated() {
            }

            public void deInitialize() {
                // `expr` is kept after shutdown, so `initialize` can reconnect it without
                // reparsing.
                initialized = false;
                expressionTagPath = null;

                if (expr != null) {
                    expr.shutdown();
                    expr.disconnect();
                }
            }

            protected class ParseContext extends AbstractMultiLevelExpressionParseContext {
                public ParseContext(ExpressionParseContext base) {
                    super(base);
                }

                protected Expression tryCreateBoundExpression(String path) {
                    // Names are matched after trimming and lower-casing, so `" Source "` binds to
                    // the source value. Any other name returns null and is not bound here.
                    switch (path.trim().toLowerCase()) {
                        case "source":
                            return new SourceAttributeExpression();
                        case "value":
                            return new WriteValAttributeExpression();
                        default:
                            return null;
                    }
                }
            }

            protected class SourceAttributeExpression extends AbstractExpression {
                @Override
                public @NonNull QualifiedValue execute() throws ExpressionException {
                    // Returns the whole qualified value passed in, so quality and timestamp of the
                    // source reach the expression.
                    return sourceVal;
                }

                public Class<?> getType() {
                    return Object.class;
                }

                public String getOpName() {
                    return "{source}";
                }
            }

            protected class WriteValAttributeExpression extends AbstractExpression {
                @Override
                public @NonNull QualifiedValue execute() throws ExpressionException {
                    // Wraps the raw write value in a new qualified value on each call.
                    return new BasicQualifiedValue(writeVal);
                }

                public Class<?> getType() {
                    return Object.class;
                }

                public String getOpName() {
                    return "{value}";
                }
            }
        }
    }
}
