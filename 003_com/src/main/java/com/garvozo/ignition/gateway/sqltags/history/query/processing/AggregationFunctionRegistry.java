/*
 * Keeps aggregate ids mapped to buckets that yield an AggregationFunction, reached through the
 * single instance that get() returns. A function is added either as one fixed instance
 * (FunctionBucket) or as a factory (FactoryBucket), and getAggregate finds the bucket by the
 * Aggregate's id and asks it for a function. Aggregates registered by name take their ids from an
 * internal counter. The map is a synchronized map, so separate puts, removes and gets from
 * different threads are serialized.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregateInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Registry of aggregation functions, keyed by aggregate id.
 */
public class AggregationFunctionRegistry {
    private static AggregationFunctionRegistry INSTANCE = new AggregationFunctionRegistry();
    
    public static AggregationFunctionRegistry get() {
        return INSTANCE;
    }
    
    /**
     * Next id for aggregates registered by name; it is read and incremented only while holding the
     * map's lock.
     */
    private int customAggregateId = -0x7FFFFFFF;
    private Map<Integer, AggregateBucket> functions;
    
    private AggregationFunctionRegistry() {
        functions = Collections.synchronizedMap(new HashMap<Integer, AggregateBucket>());
    }
    
    /**
     * Registering an id that is already present replaces the earlier bucket, whichever kind it
     * was.
     */
    public void register(Aggregate aggregate, AggregationFunction function) {       
        functions.put(aggregate.getId(), new FunctionBucket(aggregate, function));
    }
    
    public void register(Aggregate aggregate, AggregationFunctionFactory factory) {
        functions.put(aggregate.getId(), new FactoryBucket(aggregate, factory));
    }
    
    public Aggregate register(String name, String description, AggregationFunction function) {
        Aggregate agg;
        // Locking the synchronized map itself, which is its own mutex, makes taking the id,
        // bumping the counter and the put one step, so two concurrent callers never receive the
        // same id.
        synchronized(functions) {
            agg = new AggregateInfo(customAggregateId++, name, description);
            functions.put(agg.getId(), new FunctionBucket(agg, function));
        }
        return agg;
    }
    
    public void unRegister(Aggregate aggregate) {
        functions.remove(aggregate.getId());
    }

    public List<Aggregate> getAvailableAggregates() {
        return functions.values().stream().map(AggregateBucket::getAggregate).collect(Collectors.toList());
    }
    
    /**
     * Used to get the {@link AggregationFunction} from an {@link Aggregate} object
     * 
     * @param aggregate The {@link Aggregate} specifying a function and configuration details
     * @return The {@link AggregationFunction} represented by the {@link Aggregate},
     * or null if nothing is registered for that function.
     */
    public AggregationFunction getAggregate(Aggregate aggregate) {
        // A null aggregate and an id with nothing registered both give null.
        AggregateBucket bucket = aggregate == null ? null : functions.get(aggregate.getId()); 
        return bucket == null ? null : bucket.getFunction(aggregate);
    }

    protected abstract class AggregateBucket {
        Aggregate aggregate;

        public AggregateBucket(Aggregate aggregate) {
            this.aggregate = aggregate;
        }

        public Aggregate getAggregate() {
            return aggregate;
        }
        
        public abstract AggregationFunction getFunction(Aggregate aggregate);
    }

    protected class FunctionBucket extends AggregateBucket {
        AggregationFunction func;

        public FunctionBucket(Aggregate aggregate, AggregationFunction func) {
            super(aggregate);
            this.func = func;
        }

        @Override
        public AggregationFunction getFunction(Aggregate aggregate) {
            // The same instance is returned for every lookup, whatever aggregate is passed.
            return func;
        }
    }

    protected class FactoryBucket extends AggregateBucket {
        AggregationFunctionFactory factory;

        public FactoryBucket(Aggregate aggregate, AggregationFunctionFactory factory) {
            super(aggregate);
            this.factory = factory;
        }

        @Override
        public AggregationFunction getFunction(Aggregate aggregate) {
            // The factory runs on each lookup and receives the caller's Aggregate, not the one
            // stored at registration.
            return factory.create(aggregate);
        }        
    }
}
