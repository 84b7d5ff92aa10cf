/*
 * Publishes one shared, ever-increasing counter to every live sim actor. The constructor starts a
 * single daemon thread. One second after construction, and then every ten seconds, that thread
 * increments the counter and pushes the new value to each actor in activeList. Actors join that
 * list in initialize and leave it in destroy, both under the list's monitor. Publish holds the
 * same monitor while it fans out, so membership cannot change mid-publish. A write to one actor
 * fires the written value only for that actor, until the next tick replaces it.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.sim;

import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * TagTypeFactory that produces "sim" type tags, which all receive a shared
 * counter value that is incremented and published every ten seconds.
 */
public class SimTagTypeFactory extends AbstractTagTypeValueActorFactory {

    public final static String TYPE_ID = "sim";


    LoggerEx log = LoggerEx.newBuilder().build("tags.execution.actors.sim");
    /**
     * Owned by this factory. Its single thread runs every publish call, so ticks never overlap one
     * another.
     */
    ScheduledExecutorService svc;

    /**
     * Shared by all actors: the first tick publishes 1, the second 2, and so on, so every active
     * actor sees the same number after a tick.
     */
    AtomicLong value = new AtomicLong();

    /**
     * Holds only actors between initialize and destroy; the active flag on each actor keeps an
     * actor from appearing twice.
     */
    List<SimValueGenerator> activeList  = Collections.synchronizedList(new ArrayList<>());

    public SimTagTypeFactory() {
        super(TYPE_ID);
        svc = Executors.newScheduledThreadPool(1,
                r -> {
                    Thread ret = new Thread(r,"sim-tag-type-factory");
                    // Daemon, so this thread does not by itself keep the JVM running.
                    ret.setDaemon(true);
                    return ret;
                }
        );

        // The first run comes one second after construction, then every ten seconds measured start
        // to start.
        svc.scheduleAtFixedRate(this::publish,1,10, TimeUnit.SECONDS);
    }


    protected void publish()
    {
        // A task given to scheduleAtFixedRate is not run again once it throws, so catching here
        // keeps the ticks coming after a failure in one actor.
        try
        {
            QualifiedValue q = new BasicQualifiedValue(value.incrementAndGet());
            // Iterating a synchronizedList requires holding its monitor. Because initialize and
            // destroy take the same monitor, they wait until every actor has been fired. The
            // parallel stream runs fire on the common fork-join pool as well as this thread.
            synchronized(activeList){
                activeList.parallelStream().forEach(g->g.fire(q));
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }



    @Override
    public TagActor create(NodeContext context, PropertySet config) {

        // A new actor per call; it gets no ticks until initialize adds it to activeList.
        SimValueGenerator generator = new SimValueGenerator();
        return generator;
    }


    /**
     * An actor that receives the values published by the factory.
     */
    public class SimValueGenerator extends AbstractValueGeneratingActor {

        volatile boolean active = false;

        @Override
        protected LoggerEx getLogger() {
            return log;
        }

        @Override
        public void setLeased(boolean leased) {

        }



        /**
         * Fires a tag change event.
         */
        public void fire(QualifiedValue v)
        {
            fireValueChange( v );
        }




        @Override
        public void initialize(NodeContext context, PropertySet config) {
            synchronized(activeList){
                // Repeated initialize calls add the actor once.
                if( !active ){
                    active = true;
                    activeList.add( this );
                }
            }
        }

        @Override
        public void destroy(NodeContext context, ShutdownReason reason) {
            synchronized( activeList ){
                // Only an active actor is removed, so a second destroy does nothing.
                if( active ){
                    active = false;
                    activeList.remove( this );
                }
            }
        }

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            // Accepts the new configuration exactly when the inherited isApplicable check passes.
            if(!isApplicable(config)){
                return false;
            }
            return true;
        }


        @Override
        public Object processWrite(NodeContext context,
                                   CompletableFuture<QualityCode> cf,
                                   SecurityContext security,
                                   Object value,
                                   Optional<SubIndex> subIndex) {

            // The written value goes only to this actor's listeners and does not touch the shared
            // counter, so the next tick overwrites it.
            QualifiedValue qv = BasicQualifiedValue.fromObject(value);
            fireValueChange( qv );
            return WRITE_HANDLED_SENTINEL;
        }
    }
}
