package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.util.IndexedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Runs one asynchronous operation over a list of items that belong to different targets (tag
 * providers, servers, ...): the items are grouped by key, each group is handed to the mapper for
 * its key, and the per-group results are put back together in the order of the original items.
 * <p>
 * For example, reading the paths {@code [A/x, B/y, A/z]} grouped by provider calls A's mapper with
 * {@code [A/x, A/z]} and B's with {@code [B/y]}, and completes with the three results in the order
 * x, y, z. Groups are handed out in the order their keys first occur, and each group keeps the
 * order of its items.
 */
public final class GroupMapCollate {

    private GroupMapCollate() {
    }

    /**
     * @param items   the items, in the order the results are returned
     * @param grouper gives the key of an item
     * @param mappers gives, for a key, the operation on that key's group; the operation's future
     *                must complete with one result per item of the group, in the group's order
     * @return a future that completes with one result per item, in item order, or completes
     * exceptionally when any group's operation fails or returns a wrong number of results
     */
    public static <T, K, R> CompletableFuture<List<R>> groupMapCollate(
        List<T> items,
        Function<? super T, ? extends K> grouper,
        Function<? super K, ? extends Function<List<T>, ? extends CompletableFuture<? extends List<R>>>> mappers) {

        // Delegates to the indexed form and strips the positions before calling the plain mapper,
        // so both forms share grouping and collation.
        return groupMapCollateIndexed(items, grouper, key -> {
            Function<List<T>, ? extends CompletableFuture<? extends List<R>>> mapper = mappers.apply(key);
            return indexed -> {
                List<T> group = new ArrayList<>(indexed.size());
                for (IndexedValue<T> iv : indexed) {
                    group.add(iv.getValue());
                }
                return mapper.apply(group);
            };
        });
    }

    /**
     * As {@link #groupMapCollate}, but each group's operation is given the items together with
     * their positions in {@code items}, so it can look up values kept in lists parallel to it.
     */
    public static <T, K, R> CompletableFuture<List<R>> groupMapCollateIndexed(
        List<T> items,
        Function<? super T, ? extends K> grouper,
        Function<? super K, ? extends Function<List<IndexedValue<T>>, ? extends CompletableFuture<? extends List<R>>>> mappers) {

        // An empty items list gives no groups; allOf of nothing then completes at once with an
        // empty list.
        Map<K, List<IndexedValue<T>>> groups = group(items, grouper);

        // Each index belongs to exactly one group, so every slot is written by one callback only.
        // allOf completes only after every thenAccept has run, so the collation below sees all of
        // the writes.
        Object[] results = new Object[items.size()];
        List<CompletableFuture<?>> futures = new ArrayList<>(groups.size());

        try {
            for (Map.Entry<K, List<IndexedValue<T>>> entry : groups.entrySet()) {
                List<IndexedValue<T>> group = entry.getValue();
                // The mapper lookup and the call run on this thread. A runtime exception from
                // either, such as no mapper for a key, is returned as a failed future. Groups
                // already started keep running.
                CompletableFuture<? extends List<R>> groupFuture = mappers.apply(entry.getKey()).apply(group);

                futures.add(groupFuture.thenAccept(groupResults -> {
                    // Without this check, fewer results would leave null slots and extra results
                    // would be dropped without notice. Null elements inside a list are still
                    // accepted.
                    if (groupResults == null || groupResults.size() != group.size()) {
                        throw new IllegalStateException(String.format(
                            "Operation for group '%s' returned %s results for %d items",
                            entry.getKey(), groupResults == null ? "no" : groupResults.size(), group.size()));
                    }
                    for (int i = 0; i < group.size(); i++) {
                        // E.g. group A holds indices 0 and 2 with results [rx, rz], so slot 0 gets
                        // rx and slot 2 gets rz.
                        results[group.get(i).getIndex()] = groupResults.get(i);
                    }
                }));
            }
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }

        // If any group's future fails, allOf fails and no collation runs.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).thenApply(v -> {
            @SuppressWarnings("unchecked")
            List<R> collated = (List<R>) new ArrayList<>(Arrays.asList(results));
            return collated;
        });
    }

    /**
     * Groups the items as {@link #groupMapCollateIndexed} does and runs each group's operation,
     * for operations that give no results.
     *
     * @return a future that completes when every group's operation has completed, or completes
     * exceptionally when any of them fails
     */
    public static <T, K> CompletableFuture<Void> groupMapIndexed(
        List<T> items,
        Function<? super T, ? extends K> grouper,
        Function<? super K, ? extends Function<List<IndexedValue<T>>, ? extends CompletableFuture<?>>> mappers) {

        Map<K, List<IndexedValue<T>>> groups = group(items, grouper);
        List<CompletableFuture<?>> futures = new ArrayList<>(groups.size());

        try {
            for (Map.Entry<K, List<IndexedValue<T>>> entry : groups.entrySet()) {
                // Only completion matters here; each future's result is ignored.
                futures.add(mappers.apply(entry.getKey()).apply(entry.getValue()));
            }
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]));
    }

    /**
     * Keys are compared by equals and hashCode. E.g. [A/x, B/y, A/z] gives A: (A/x, 0), (A/z, 2)
     * and B: (B/y, 1).
     */
    private static <T, K> Map<K, List<IndexedValue<T>>> group(List<T> items, Function<? super T, ? extends K> grouper) {
        Map<K, List<IndexedValue<T>>> groups = new LinkedHashMap<>();
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            groups.computeIfAbsent(grouper.apply(item), k -> new ArrayList<>()).add(new IndexedValue<>(item, i));
        }
        return groups;
    }
}
