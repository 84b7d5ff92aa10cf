/*
 * Folds a stream of TagReference values into one entry per reference path, kept in a HashMap from
 * the supplier. A duplicate path keeps the reference with the later time and carries a combined
 * count. The finisher returns the survivors as a list in no set order.
 */
package com.garvozo.ignition.gateway.tags.subscriptions;

import com.garvozo.ignition.common.tags.config.model.TagReference;
import com.garvozo.ignition.common.tags.config.model.TagReferencePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * A stream collector for combining duplicate TagReferences in a non-ordered way, while maintaining
 * the reference with the highest (most recent) timestamp and the combined count.
 */
public final class ActiveSubCollector implements
        Collector<TagReference, Map<TagReferencePath, TagReference>, List<TagReference>> {
    /**
     * One instance can be shared because all per-run state lives in the map that each supplier
     * call creates.
     */
    public static final ActiveSubCollector INSTANCE = new ActiveSubCollector();

    @Override
    public Supplier<Map<TagReferencePath, TagReference>> supplier() {
        return HashMap::new;
    }

    @Override
    public BiConsumer<Map<TagReferencePath, TagReference>, TagReference> accumulator() {
        return (map, reference) -> {
            TagReference previous = map.putIfAbsent(reference.getReferencePath(), reference);
            if (previous != null) {
                // On equal times the incoming reference wins. Each duplicate adds one to the
                // stored count: stored count 2 at time 5, then a new one at time 7, gives the new
                // reference with count 3.
                var newRef = previous.getTime() > reference.getTime()
                ? previous.updateCount(previous.getCount() + 1)
                : reference.updateCount(previous.getCount() + 1);

                map.put(reference.getReferencePath(), newRef);
            }
        };
    }

    @Override
    public BinaryOperator<Map<TagReferencePath, TagReference>> combiner() {
        return (mapOne, mapTwo) -> {
            mapOne.forEach((key, value) -> {
                var refTwo = mapTwo.get(key);
                if (refTwo != null) {
                    // Counts of both partial maps are summed. On equal times mapOne's entry is
                    // kept, and the merged result is written into mapTwo.
                    var refNew = value.getTime() < refTwo.getTime()
                    ? refTwo.updateCount(refTwo.getCount() + value.getCount())
                    : value.updateCount(refTwo.getCount() + value.getCount());

                    mapTwo.put(key, refNew);
                }
                else {
                    mapTwo.put(key, value);
                }
            });

            return mapTwo;
        };
    }

    @Override
    public Function<Map<TagReferencePath, TagReference>, List<TagReference>> finisher() {
        return map -> new ArrayList<>(map.values());
    }

    @Override
    public Set<Characteristics> characteristics() {
        // IDENTITY_FINISH is not declared, because the finisher copies the values into a new list.
        return Set.of(Characteristics.UNORDERED);
    }
}
