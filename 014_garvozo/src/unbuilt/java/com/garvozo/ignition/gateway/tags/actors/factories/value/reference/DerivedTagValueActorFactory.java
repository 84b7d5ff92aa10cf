/*
 * Builds actors for derived tags. Each actor follows a source tag through the inherited
 * subscription logic, but passes every incoming source value through an optional getter expression
 * before publishing it. Every write likewise passes through an optional setter expression before
 * it is forwarded to the source. Both expressions are parsed into Executor objects, whose bound
 * references {source} and {value} read values the actor stores in the executor just before
 * evaluating. The actor keeps the last raw source value so the getter can be re-run when its
 * configuration or its inputs change, without waiting for a new source event. Executors are built
 * before the inherited subscription starts, and each is torn down and rebuilt when its expression
 * property changes.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.reference;

import static com.garvozo.ignition.common.config.PropertyUtils.getPotentiallyBoundDisplayValue;
import static com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.ValueSource;
import static com.garvozo.ignition.common.tags.config.types.ReferenceTagTypeProps.DeriveExpressionGetter;
import static com.garvozo.ignition.common.tags.config.types.ReferenceTagTypeProps.DeriveExpressionSetter;
import static com.garvozo.ignition.common.tags.config.types.ReferenceTagTypeProps.SourceTagPath;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.expressions.parsing.Parser;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.model.values.QualityCodeException;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.gateway.expressions.AbstractMultiLevelExpressionParseContext;
import com.garvozo.ignition.gateway.tags.evaluation.ConfigurationException;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class DerivedTagValueActorFactory extends TagReferenceValueActorFactory {
    /**
     * Value-source id for this factory; the inherited isApplicable compares it case-insensitively
     * with the configured ValueSource, so this actor only accepts configs whose ValueSource is
     * "derived".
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
        // Browsing shows the source tag path, or its bound display value if the property is bound,
        // not the derived value.
        return getPotentiallyBoundDisplayValue(config, SourceTagPath);
    }

    @Override
    protected void configureKeyProperties( Set<Property<?>> properties ) {
        // Extends the inherited key set (source path and tag path) with the getter and setter
        // expressions.
        super.configureKeyProperties(properties);
        properties.add(DeriveExpressionGetter);
        properties.add(DeriveExpressionSetter);
    }

    @Override
    public void configureTagModel( MutableConfigurationPropertyModel model ) {
        super.configureTagModel(model);
        // The source path and both expressions are registered as dependants of ValueSource,
        // applying only when it is "derived".
        model.addDependantProperties(ValueSource, TYPE_ID, SourceTagPath, DeriveExpressionGetter, DeriveExpressionSetter);
    }

    @Override
    public TagActor create( NodeContext context, PropertySet config) throws ConfigurationException {
        // The config is not read here; the actor takes its path and expressions from initialize
        // and attemptConfiguration.
        return new DerivedTagValueActor();
    }

    protected static class DerivedTagValueActor extends TagReferenceValueActor {
        /**
         * Null when the matching expression is blank or equal to its default, and after destroy.
         */
        Executor readExec = null;
        Executor writeExec = null;
        /**
         * Last raw source value; it is re-fed to the getter on reconfiguration or input change,
         * and it is the fallback source for writes when the synchronous read fails.
         */
        volatile QualifiedValue lastSourceValue = QualifiedValue.UNKNOWN.derive();

        @Override
        protected String getTypeId() {
            return TYPE_ID;
        }

        @Override
        public void destroy( NodeContext context, ShutdownReason reason ) {
            // Executors are shut down before the inherited destroy unsubscribes; a value arriving
            // in between finds null executors and is passed through with a fresh timestamp.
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
        protected void processIncomingValue(QualifiedValue value) {
            // Stored before any remapping, so re-evaluation always starts from what the source
            // actually sent.
            lastSourceValue = value;
            QualifiedValue newVal = value;
            // A missing source tag is reported as a broken reference on this tag; the value and
            // timestamp are kept.
            if (value.getQuality().is(QualityCode.Bad_NotFound)) {
                newVal = new BasicQualifiedValue(value.getValue(), QualityCode.Bad_ReferenceNotFound, value.getTimestamp());
            }
            if (readExec != null) {
                // In the getter, {source} and {value} both see this same value.
                readExec.setSourceValue(newVal);
                readExec.setWriteValue(newVal);
                try {
                    // If the getter failed to parse, execute yields an Uncertain null value; if
                    // evaluation throws, the possibly remapped source value is published without a
                    // timestamp refresh.
                    newVal = readExec.execute();
                } catch (Exception e) {
                    logger.error("Error in derived tag", e);
                }
            } else {
                newVal = BasicQualifiedValue.updateTimestamp(newVal);
            }

            fireValueChange(newVal);
        }

        @Override
        protected Object processWriteValue( NodeContext context, Object writeVal ) throws QualityCodeException {
            // Without a setter the write value reaches the source unchanged.
            if (writeExec != null) {
                QualifiedValue sourceValue;
                try {
                    // Read the current source value synchronously
                    sourceValue = context.getProviderContext().getGatewayContext().getTagManager().readAsync(Collections.singletonList(currentPath))
                                         .thenApply(qvs -> qvs.get(0)).get();
                } catch (InterruptedException | ExecutionException e) {
                    // An interrupted or failed blocking read falls back to the cached source
                    // value.
                    logger.warn("Error reading source value; using lastSourceValue", e);
                    sourceValue = lastSourceValue;
                }

                logger.debugf("processWriteValue: sourceValue=%s, writeVal=%s", sourceValue, writeVal);
                writeExec.setSourceValue(sourceValue);
                // The write is unwrapped from any QualifiedValue before the setter sees it as
                // {value}.
                writeExec.setWriteValue(BasicQualifiedValue.unwrap(writeVal));
                try {
                    QualifiedValue result = writeExec.execute();
                    // The exception thrown here is caught just below and rethrown with the same
                    // code, so any non-good result or evaluation error reaches processWrite as
                    // Error_ExpressionEval.
                    if (!result.getQuality().isGood()) {
                        throw new QualityCodeException(QualityCode.Error_ExpressionEval);
                    }
                    writeVal = result.getValue();
                } catch (Exception e) {
                    logger.debug("Error processing write expression", e);
                    throw new QualityCodeException(QualityCode.Error_ExpressionEval);
                }
            }
            return writeVal;
        }

        /**
         * The old executor is shut down first, so its expression stops notifying this actor before
         * a replacement exists.
         */
        protected void configureGetter( NodeContext context, PropertySet config) {
            if (readExec != null) {
                readExec.deInitialize();
                readExec = null;
            }

            // If configured, use getter expression
            String readExpr = config.getOrDefault(DeriveExpressionGetter);
            // A blank getter, or one equal to the property default ignoring case and surrounding
            // spaces, creates no executor, and values pass straight through.
            if (!StringUtils.isBlank(readExpr) && !StringUtils.equalsIgnoreCase(readExpr.trim(), DeriveExpressionGetter.getDefaultValue())) {
                // Whenever something the getter depends on changes, it is re-evaluated against the
                // cached source value.
                readExec = new Executor(readExpr) {
                    @Override
                    public void childInteractionUpdated() {
                        processIncomingValue(lastSourceValue);
                    }
                };
                try {
                    // Errors are only logged; readExec stays set with a null expression, so later
                    // values evaluate to Uncertain null.
                    readExec.initialize(context);
                } catch (Exception e) {
                    logger.error("Error initializing getter expression.", e);
                }
            }
        }

        /**
         * Mirrors configureGetter; the setter's executor keeps the no-op childInteractionUpdated
         * because it is evaluated only at write time.
         */
        protected void configureSetter( NodeContext context, PropertySet config ) {
            if (writeExec != null) {
                writeExec.deInitialize();
                writeExec = null;
            }

            // If configured, use setter expression
            String writeExpr = config.getOrDefault(DeriveExpressionSetter);
            if (!StringUtils.isBlank(writeExpr) && !StringUtils.equalsIgnoreCase(writeExpr.trim(), (String) TagProp.DeriveExpressionSetter.getDefaultValue())) {
                writeExec = new Executor(writeExpr);
                try {
                    writeExec.initialize(context);
                } catch (Exception e) {
                    logger.error("Error initializing setter expression.", e);
                }
            }
        }

        @Override
        public void initialize( NodeContext context, PropertySet config ) {
            // Executors must exist before the inherited initialize subscribes, so the first values
            // reaching processIncomingValue already go through the getter.
            configureGetter(context, config);
            configureSetter(context, config);

            super.initialize(context, config);
        }

        @Override
        public boolean attemptConfiguration( NodeContext context, VersionedPropertySet config ) {
            if (config.isModified(DeriveExpressionGetter)) {
                configureGetter(context, config);
                // Re-fire value change to use new expression
                processIncomingValue(lastSourceValue);
            }
            if (config.isModified(DeriveExpressionSetter)) {
                configureSetter(context, config);
            }

            // The inherited call still re-resolves the source path and returns false when
            // ValueSource is no longer "derived".
            return super.attemptConfiguration(context, config);
        }

        /**
         * Holds one parsed expression and the two values its {source} and {value} references read;
         * callers set both values and then call execute.
         */
        protected class Executor implements InteractionListener {
            protected Expression expr;
            protected String exprStr;
            protected boolean initialized = false;
            /**
             * Written through the setters and read by the bound attribute expressions during
             * execute; volatile makes the latest write visible to the evaluating thread.
             */
            private volatile QualifiedValue sourceVal = null;
            private volatile Object writeVal = null;

            public Executor( String exprStr ) {
                this.exprStr = exprStr;
            }

            public void setSourceValue(QualifiedValue sourceVal) {
                this.sourceVal = sourceVal;
            }

            public void setWriteValue( Object writeVal ) {
                this.writeVal = writeVal;
            }

            public boolean initialized() {
                return initialized;
            }

            public final QualifiedValue execute() throws Exception {
                return expr == null ? new BasicQualifiedValue(null, QualityCode.Uncertain) : expr.execute();
            }

            protected Parser createParser() {
                return new ELParserHarness();
            }

            public void initialize(NodeContext context) throws Exception {
                try {
                    Parser parser = createParser();
                    // Parsing happens once: exprStr is cleared after success, so a repeated
                    // initialize reuses the parsed expr and only reconnects it.
                    if (expr == null && exprStr != null) {
                        this.expr = parser.parse(exprStr, new ParseContext(context.getExpressionParseContext()));
                        exprStr = null; // Don't need further access to exprStr
                    }

                    if (expr == null) {
                        throw new IllegalStateException("Invalid expression string in getter or setter expression.");
                    }

                    // Registering this executor as the listener routes the expression's change
                    // notifications to childInteractionUpdated.
                    expr.connect(context.getProviderContext().getGatewayContext(), this);
                    expr.startup();

                    initialized = true;
                } catch (Exception e) {
                    // Clearing expr makes execute return Uncertain null rather than use a
                    // half-started expression; the caller logs the rethrown error.
                    expr = null;
                    throw e;
                }
            }

            @Override
            public void childInteractionUpdated() {
            }

            public void deInitialize() {
                // Stops and disconnects the expression only if one was parsed.
                initialized = false;
                if (expr != null) {
                    expr.shutdown();
                    expr.disconnect();
                }
            }

            protected class ParseContext extends AbstractMultiLevelExpressionParseContext {
                public ParseContext(ExpressionParseContext base) {
                    super(base);
                }

                protected Expression tryCreateBoundExpression( String path ) {
                    // Matching trims the path and ignores case, so " Source " resolves like
                    // "source"; any other path gives null from this method.
                    switch (path.trim().toLowerCase()) {
                        case "source": return new SourceAttributeExpression();
                        case "value": return new WriteValAttributeExpression();

                        default: return null;
                    }
                }
            }

            protected class SourceAttributeExpression extends AbstractExpression {

                @Nonnull
                @Override
                public QualifiedValue execute() throws ExpressionException {
                    // Returns the stored QualifiedValue itself, with its quality and timestamp;
                    // null if no source value was set yet.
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

                @Nonnull
                @Override
                public QualifiedValue execute() throws ExpressionException {
                    // Wraps the stored write value in a new BasicQualifiedValue on each
                    // evaluation.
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
