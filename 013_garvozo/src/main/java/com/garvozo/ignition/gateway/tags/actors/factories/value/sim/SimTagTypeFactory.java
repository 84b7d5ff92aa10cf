/*
 * Simulated tag actors whose value comes from their configuration or from writes, and, when the
 * factory is built with publishing on, also from a shared counter pushed to them every ten
 * seconds. Each generator adds itself to the factory's active list in initialize and removes
 * itself in destroy. The scheduled publish task walks that list and fires the same counter value
 * into every member. The list's own monitor is the lock for all three paths, so joining, leaving
 * and broadcasting never overlap.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.sim;

import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractTagTypeValueActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractValueGeneratingActor;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class SimTagTypeFactory extends AbstractTagTypeValueActorFactory {

    public static final String TYPE_ID = "sim";

    /**
     * Shared by every generator this factory creates, which return it from getLogger.
     */
    LoggerEx log = LoggerEx.newBuilder().build("tags.execution.actors.sim");

    /**
     * Only assigned when the constructor gets publish=true; otherwise it stays null and no counter
     * values are ever pushed.
     */
    ScheduledExecutorService svc;

    /**
     * One counter for all generators, so every active generator gets the same number per tick: 1
     * on the first publish, 2 on the next, and so on.
     */
    AtomicLong value = new AtomicLong();
    /**
     * Iterating a synchronizedList is not locked by the wrapper, so publish, initialize and
     * destroy all lock the list explicitly instead of relying on it.
     */
    List<SimValueGenerator> activeList = Collections.synchronizedList(new ArrayList<>());

    public SimTagTypeFactory(boolean publish) {
        super(TYPE_ID);
        if (publish) {
            // A single daemon thread, so the publisher never keeps the JVM alive on its own.
            svc = Executors.newScheduledThreadPool(1, r -> {
                Thread ret = new Thread(r, "sim-tag-type-factory");
                ret.setDaemon(true);
                return ret;
            });
            // First publish one second after construction, then every ten seconds.
            svc.scheduleAtFixedRate(this::publish, 1, 10, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void configureKeyProperties(Set<Property<?>> properties) {
        properties.add(WellKnownTagProps.Value);
    }

    protected void publish() {
        // If a fixed-rate task throws, the executor cancels its later runs, so catching here keeps
        // publishing going after one failed tick.
        try {
            QualifiedValue q = new BasicQualifiedValue(value.incrementAndGet());
            // Holding the lock for the whole broadcast makes a concurrent initialize or destroy
            // wait until every current member has received the value.
            synchronized (activeList) {
                activeList.parallelStream().forEach(g -> g.fire(q));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public TagActor create(NodeContext context, PropertySet config) {
        // Context and config are ignored here; the first value is only fired in initialize.
        return new SimValueGenerator();
    }

    public class SimValueGenerator extends AbstractValueGeneratingActor {

        public SimValueGenerator() {

        }

        /**
         * Guards the list membership so a repeated initialize does not add the generator twice and
         * a repeated destroy does nothing.
         */
        volatile boolean active = false;


        @Override
        protected LoggerEx getLogger() {
            return log;
        }

        @Override
        public void setLeased(boolean leased) {

        }

        public void fire(QualifiedValue v) {
            fireValueChange(v);
        }

        @Override
        public void initialize(NodeContext context, BoundPropertySet config) {
            synchronized (activeList) {
                // The configured value is fired inside the lock, so a publish tick cannot land
                // between this initial value and joining the list.
                fireValueChange(new BasicQualifiedValue(config.get(WellKnownTagProps.Value)));
                if (!active) {
                    active = true;
                    activeList.add(this);
                }
            }
        }


        @Override
        public void destroy(NodeContext context, ShutdownReason reason) {
            synchronized (activeList) {
                if (active) {
                    active = false;
                    activeList.remove(this);
                }
            }
        }

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            if (!isApplicable(config)) {
                return false;
            }
            // Reconfiguration only refires when the Value property itself changed; any other
            // applicable change is accepted without a new value.
            boolean valueModified = config.isModified(WellKnownTagProps.Value);
            if (valueModified) {
                fireValueChange(new BasicQualifiedValue(config.get(WellKnownTagProps.Value)));
            }
            return true;
        }

        @Override
        public Object processWrite(NodeContext context, CompletableFuture<QualityCode> cf, SecurityContext security, Object value, Optional<SubIndex> subIndex) {
            // A write simply becomes the new value and reports Good at once, with no check against
            // the configured value.
            QualifiedValue qv = BasicQualifiedValue.fromObject(value);
            fireValueChange(qv);
            cf.complete(QualityCode.Good);
            return WRITE_HANDLED_SENTINEL;
        }
    }
}
