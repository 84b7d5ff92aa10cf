/*
 * Builds actors for tags whose value comes from an expression, parsing the configured expression
 * once per actor and substituting an error actor when parsing fails. Evaluations run on one
 * scheduled thread pool owned by the factory: event-driven tags queue one-off runs and fixed-rate
 * tags get a fixed-delay schedule, both reached through the inner actor's overrides. An actor
 * accepts reconfiguration in place only when neither the expression nor the tag path changed. Each
 * evaluation runs under a system security context naming the tag as the reference location,
 * cleared afterwards. Shutting down the factory stops the pool before the parent shutdown.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.expression;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.functions.ExpressionUpdateListener;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.TagExecutionMode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.ExpressionTypeProperties;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractExpressionActor;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractTagTypeValueActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.ErrorValueActor;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.reference.TagSystemTagReferenceLocation;
import com.garvozo.metro.utils.NamedThreadFactory;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ExpressionTagActorFactory extends AbstractTagTypeValueActorFactory {

    /**
     * Registered as key properties in configureKeyProperties; a modification of either one also
     * makes attemptConfiguration refuse in-place reconfiguration.
     */
    private static final Set<Property<?>> RELEVANT_PROPS = Sets.newHashSet(
            ExpressionTypeProperties.Expression, WellKnownTagProps.Path
    );

    /**
     * One parser harness serves every actor this factory creates.
     */
    private ELParserHarness parseHarness = new ELParserHarness();

    private final ScheduledExecutorService exprExecutor;

    public ExpressionTagActorFactory() {
        super("expr");

        // The pool size is read once here, so a later change to the system property does not
        // resize this factory's pool.
        exprExecutor = Executors.newScheduledThreadPool(
            SystemProps.TAG_EXPRESSION_THREAD_POOL_SIZE.getValue(),
            new NamedThreadFactory("tag-expressions", true)
        );
    }

    @Override
    protected void configureKeyProperties(Set<Property<?>> properties) {
        properties.addAll(RELEVANT_PROPS);
    }

    @Override
    public void configureTagModel(MutableConfigurationPropertyModel model) {
        super.configureTagModel(model);
        // Expression and ExecutionMode depend on ValueSource being "expr", and ExecutionRate
        // depends in turn on ExecutionMode being FixedRate, giving a two-level chain.
        model.addDependantProperties(WellKnownTagProps.ValueSource, "expr",
            ExpressionTypeProperties.Expression, WellKnownTagProps.ExecutionMode);
        model.addDependantProperties(WellKnownTagProps.ExecutionMode, TagExecutionMode.FixedRate,
            WellKnownTagProps.ExecutionRate);
    }

    /**
     * A null actor, or one without a context, is skipped silently; otherwise the run is queued for
     * immediate execution.
     */
    protected void scheduleSingleExecution(ExpressionTagActor actor) {
        if (actor != null && actor.getContext() != null) {
            getLogger().tracef("Scheduling single execution for expression tag: %s", actor.getContext().getPath());
            exprExecutor.execute(actor);
        }
    }

    /**
     * Fixed delay means the first run waits one full period and each next run starts a period
     * after the previous one finishes; with rateMillis 1000 and a 300 ms evaluation, runs start
     * about 1300 ms apart.
     */
    protected ScheduledFuture scheduleFixedDelayExecution(ExpressionTagActor actor, long rateMillis) {
        return exprExecutor.scheduleWithFixedDelay(actor, rateMillis, rateMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts running evaluations and drops queued ones.
        exprExecutor.shutdownNow();
        super.shutdown();
    }

    public QualifiedValue getBrowseValue(PropertySet config) {
        return PropertyUtils.getPotentiallyBoundDisplayValue(config, ExpressionTypeProperties.Expression);
    }

    /**
     * Any exception while parsing becomes an ErrorValueActor with Error_Configuration quality and
     * the exception message, so a bad expression yields an error value instead of failing
     * creation.
     */
    public TagActor create(NodeContext context, PropertySet config) {
        TagActor ret = null;
        try {
            Expression e = parseHarness.parse(config.getOrDefault(ExpressionTypeProperties.Expression),
                context.getExpressionParseContext());
            ret = new ExpressionTagActor(e);
        }
        catch (Exception e) {
            getLogger().debug("Error parsing expression", e);
            ret = new ErrorValueActor(QualityCode.Error_Configuration, "Parse Error", e.getMessage());
        }
        return ret;
    }

    protected class ExpressionTagActor extends AbstractExpressionActor implements ExpressionUpdateListener {

        public ExpressionTagActor(Expression e) {
            super(e, ExpressionTagActorFactory.this.getTagTypeId());
        }


        @Override
        public LoggerEx getLogger() {
            return ExpressionTagActorFactory.this.getLogger();
        }

        @Override
        public ActorClassification actorClassification() {
            return ExpressionTagActorFactory.this.getActorClassification();
        }

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            // The parsed Expression is fixed at construction, so a changed expression, or a config
            // this factory no longer applies to, cannot be handled in place.
            if (!ExpressionTagActorFactory.this.isApplicable(config)
                || config.isModified(ExpressionTypeProperties.Expression)) {
                return false;
            }
            // a changed tag path cannot be applied to this actor in place
            if (config.isModified(WellKnownTagProps.Path)) {
                return false;
            }

            attemptTimingConfiguration(context, config);

            // Event-driven tags get one run right after reconfiguring; fixed-rate tags rely on the
            // timing set up just above.
            if (config.getOrDefault(WellKnownTagProps.ExecutionMode) == TagExecutionMode.EventDriven) {
                scheduleSingleExecution();
            }

            return true;
        }

        @Override
        protected void scheduleSingleExecutionInternal() {
            ExpressionTagActorFactory.this.scheduleSingleExecution(this);
        }

        @Override
        protected ScheduledFuture scheduleFixedDelayExecution(Long rateMillis) {
            return ExpressionTagActorFactory.this.scheduleFixedDelayExecution(this, rateMillis.longValue());
        }

        @Override
        public void scheduleTaskEvaluation() {
            getLogger().tracef("Scheduling due to tag group.");
            scheduleSingleExecution();
        }

        @Override
        public TagPath getExpressionTagPath() {
            return getContext().getPath();
        }

        @Override
        protected QualifiedValue runInternal() throws Exception {
            // A null expression means this actor was shut down; an Error_TagExecution value is
            // returned instead of throwing.
            Expression e = expr.get();
            if (e != null) {
                try {
                    // The context is thread-local because pool threads are reused; the finally
                    // block removes it so a later task on the same thread does not inherit this
                    // tag's context.
                    SecurityContext.THREAD_LOCAL.set(SecurityContext.systemContext()
                        .addTagReferencePath(TagSystemTagReferenceLocation.actor(
                            getContext(),
                            ExpressionTagActorFactory.this.getTagTypeId()
                        ))
                    );
                    return e.execute();
                } finally {
                    SecurityContext.THREAD_LOCAL.remove();
                }
            } else {
                return QualityCode.Error_TagExecution.derive("Tried to execute shut-down expression").toValue();
            }
        }
    }
}
