/*
 * Builds tag actors whose value is the result of an expression. create parses the configured
 * expression into an ExpressionTagActor, or returns an error actor with configuration-error
 * quality if anything fails. Actors run on the factory's scheduled pool, either once on demand or
 * repeatedly with a fixed delay. A single run is requested after an accepted reconfiguration of an
 * event-driven tag, and through scheduleTaskEvaluation. attemptConfiguration keeps the parsed
 * expression only when neither the expression nor the path changed, and shutdown stops the pool
 * immediately.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.expression;

import com.google.common.collect.Sets;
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
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractExpressionActor;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractTagTypeValueActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.ErrorValueActor;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.metro.utils.NamedThreadFactory;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ExpressionTagActorFactory extends AbstractTagTypeValueActorFactory {

    /**
     * Handed to the base class through configureKeyProperties. A change to either property also
     * makes attemptConfiguration return false.
     */
    private static final Set<Property<?>> RELEVANT_PROPS =  Sets.newHashSet(ExpressionTypeProperties.Expression, WellKnownTagProps.Path);

    private ELParserHarness parseHarness = new ELParserHarness();

    private final ScheduledExecutorService exprExecutor;


    public ExpressionTagActorFactory() {
        super("expr");
        // The pool size comes from the system property ignition.tags.expressionthreads and
        // defaults to 3.
        exprExecutor =  Executors.newScheduledThreadPool(Integer.parseInt(System.getProperty("ignition.tags.expressionthreads", "3")),
                new NamedThreadFactory("tag-expressions",true));
    }


    @Override
    protected void configureKeyProperties(Set<Property<?>> properties) {
        properties.addAll(RELEVANT_PROPS);
    }

    /**
     * Adds the expression-specific dependant properties and the execution rate dependency on
     * fixed rate mode.
     */
    @Override
    public void configureTagModel(MutableConfigurationPropertyModel model) {
        super.configureTagModel(model);

        // The expression and execution mode settings depend on the value source being "expr", and
        // the execution rate depends on fixed-rate mode.
        model.addDependantProperties(WellKnownTagProps.ValueSource,"expr",ExpressionTypeProperties.Expression,WellKnownTagProps.ExecutionMode);
        model.addDependantProperties(WellKnownTagProps.ExecutionMode,TagExecutionMode.FixedRate,WellKnownTagProps.ExecutionRate);
    }





    protected void scheduleSingleExecution(ExpressionTagActor actor) {
        NodeContext ctx;
        // A null actor, or an actor without a node context, is silently not scheduled.
        if( actor != null && (ctx = actor.getContext()) != null) {
            getLogger().tracef("Scheduling single execution for expression tag: %s", ctx.getPath());
            exprExecutor.execute(actor);
        }
    }

    protected ScheduledFuture scheduleFixedDelayExecution(ExpressionTagActor actor, long rateMillis) {
        // The first run starts after one period, and each later run starts rateMillis after the
        // previous one finishes.
        return exprExecutor.scheduleWithFixedDelay(actor, rateMillis, rateMillis, TimeUnit.MILLISECONDS);
    }


    @Override
    public void shutdown() {
        // Drops queued and scheduled runs and interrupts running ones before the base class shuts
        // down.
        exprExecutor.shutdownNow();
        super.shutdown();
    }


    @Override
    public QualifiedValue getBrowseValue(PropertySet config) {
        return PropertyUtils.getPotentiallyBoundDisplayValue(config, ExpressionTypeProperties.Expression);
    }

    @Override
    public TagActor create(NodeContext context, PropertySet config) {
        TagActor ret = null;
        try {
            // The configured text goes to the parser as is. Unlike the DB factory, no empty-string
            // default is applied and no MDC key is set.
            Expression e = parseHarness.parse((String)config.getOrDefault(ExpressionTypeProperties.Expression),context.getExpressionParseContext());
            ret = new ExpressionTagActor(e);
        } catch (Exception e) {
            getLogger().debug("Error parsing expression",e);
            ret = new ErrorValueActor(QualityCode.Error_Configuration,"Parse Error", e.getMessage() );
        }
        return ret;
    }


    protected class ExpressionTagActor extends AbstractExpressionActor implements ExpressionUpdateListener {


        public ExpressionTagActor(Expression e) {
            super(e);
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

            // A changed expression cannot be applied to the parsed actor in place, so this returns
            // false.
            if (!ExpressionTagActorFactory.this.isApplicable(config) || config.isModified(ExpressionTypeProperties.Expression)) {
                return false;
            }

            if( config.isModified(WellKnownTagProps.Path) ) {
                return false;
            }
            attemptTimingConfiguration(context,config);
            // Every accepted reconfiguration of an event-driven tag queues one run, so the value
            // reflects the new timing settings without waiting for an event.
            if (config.getOrDefault(WellKnownTagProps.ExecutionMode) == TagExecutionMode.EventDriven) {
                scheduleSingleExecution();
            }
            return true;
        }


        @Override
        protected void scheduleSingleExecutionInternal() {
            // Passes this actor to the factory's pool, which skips it if it has no context.
            ExpressionTagActorFactory.this.scheduleSingleExecution(ExpressionTagActor.this);
        }


        @Override
        protected ScheduledFuture scheduleFixedDelayExecution(Long rateMillis) {
            return ExpressionTagActorFactory.this.scheduleFixedDelayExecution(this,rateMillis);

        }

        @Override
        public void scheduleTaskEvaluation() {
            getLogger().tracef("Scheduling due to tag group.");
            scheduleSingleExecution();
        }

        @Override
        public TagPath getExpressionTagPath() {
            // Reports the path of the node this actor is attached to.
            return getContext().getPath();
        }


        @Override
        protected QualifiedValue runInternal() throws Exception {
            // Runs the expression synchronously on the pool thread. An emptied reference yields an
            // error-quality value instead of an exception.
            Expression e = expr.get();
            if( e != null ) {
                return e.execute();
            }
            return QualityCode.Error_TagExecution.derive("Tried to execute shut-down expression").toValue();
        }
    }
}
