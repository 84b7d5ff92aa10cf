package com.garvozo.ignition.gateway.tags.subscriptions;

import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.GlobPattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Indexes glob patterns using static prefixes for fast matching. Provides lookup of patterns that could
 * match a given path.
 */
public class GlobSubscriptionIndex {

    // Patterns indexed by their static prefix path
    private final PathTree<TagPath, List<GlobSubscription>> prefixTree = new PathTree<>();

    // Patterns that start with recursive wildcards (match at any level)
    private final List<GlobSubscription> rootRecursivePatterns = new CopyOnWriteArrayList<>();

    /**
     * Adds a glob subscription to the index
     */
    public void addPattern(GlobSubscription subscription) {
        GlobPattern pattern = subscription.getPattern();
        TagPath originalPath = subscription.getOriginalPath();
        // Handle patterns that start with recursive wildcards (match everything)
        if (pattern.getStaticPrefixLength() == 0) {
            rootRecursivePatterns.add(subscription);
            return;
        }

        // Index by static prefix
        TagPath prefix = pattern.getStaticPrefix(originalPath);
        List<GlobSubscription> globSubscriptions = prefixTree.get(prefix);
        if (globSubscriptions == null) {
            // Copy-on-write lets the find methods iterate while patterns are added or removed.
            globSubscriptions = new CopyOnWriteArrayList<>();
            prefixTree.put(prefix, globSubscriptions);
        }
        globSubscriptions.add(subscription);
    }

    /**
     * Removes a glob subscription from the index
     */
    public GlobSubscription removePattern(GlobSubscription subscription) {
        GlobSubscription removed = null;
        GlobPattern pattern = subscription.getPattern();
        TagPath originalPath = subscription.getOriginalPath();
        // Handle root recursive patterns
        if (pattern.getStaticPrefixLength() == 0) {
            // Matches by equals() but removes and returns the stored instance, which holds the
            // matched paths, not the argument.
            for (GlobSubscription s : rootRecursivePatterns) {
                if (s.equals(subscription)) {
                    removed = s;
                    break;
                }
            }
            if (removed != null) {
                rootRecursivePatterns.remove(removed);
            }
            return removed;
        }

        // Remove from prefix index
        TagPath prefix = pattern.getStaticPrefix(originalPath);
        List<GlobSubscription> globSubscriptions = prefixTree.get(prefix);
        if (globSubscriptions != null) {

            for (GlobSubscription sub : globSubscriptions) {
                if (sub.equals(subscription)) {
                    removed = sub;
                    break;
                }
            }
            if (removed != null) {
                globSubscriptions.remove(removed);
                // Clean up empty lists to save memory
                if (globSubscriptions.isEmpty()) {
                    // Prunes the tree entry once no pattern is left under this prefix.
                    prefixTree.removeIfEmpty(prefix);
                }
            }
        }
        // Null when no equal subscription was indexed.
        return removed;
    }

    /**
     * Finds all glob subscriptions that match the given path
     */
    public List<GlobSubscription> findMatchingPatterns(TagPath path) {
        List<GlobSubscription> matches = new ArrayList<>();

        // Check root recursive patterns
        for (GlobSubscription sub : rootRecursivePatterns) {
            if (sub.getPattern().matches(path)) {
                matches.add(sub);
            }
        }

        // Check prefix-indexed patterns
        // Look for patterns whose static prefix matches any prefix of the path
        Object[] valuesAlongPath = prefixTree.getValuesOfPath(path);
        for (Object value : valuesAlongPath) {
            if (value instanceof List<?>) {
                List<?> subs = (List<?>) value;
                for (Object item : subs) {
                    if (item instanceof GlobSubscription) {
                        GlobSubscription sub = (GlobSubscription) item;
                        if (sub.getPattern().matches(path)) {
                            matches.add(sub);
                        }
                    }
                }
            }
        }
        return matches;
    }

    /**
     * Finds patterns that could potentially match a subtree of the given path
     * (useful for supporting recursive behavior on non-leaf tags)
     */
    public List<GlobSubscription> findPotentiallyMatchingPatterns(TagPath prefix) {
        List<GlobSubscription> matches = new ArrayList<>();

        // Check root recursive patterns - they could match any descendant
        for (GlobSubscription sub : rootRecursivePatterns) {
            // Uses couldMatchDescendant, not matches, so a pattern is returned when any tag below
            // this path could match it.
            if (sub.getPattern().couldMatchDescendant(prefix)) {
                matches.add(sub);
            }
        }

        // Check prefix-indexed patterns that could match descendants under this prefix
        // Look for patterns whose static prefix matches any prefix of the input prefix
        Object[] valuesAlongPath = prefixTree.getValuesOfPath(prefix);
        for (Object value : valuesAlongPath) {
            if (value instanceof List<?>) {
                List<?> list = (List<?>) value;
                for (Object item : list) {
                    if (item instanceof GlobSubscription) {
                        GlobSubscription sub = (GlobSubscription) item;
                         if (sub.getPattern().couldMatchDescendant(prefix)) {
                            matches.add(sub);
                        }
                    }
                }
            }
        }
        // Also check patterns whose static prefix lies below the input prefix
        for (List<GlobSubscription> list : prefixTree.getAllNestedChildren(prefix)) {
            for (GlobSubscription sub : list) {
                if (!matches.contains(sub) && sub.getPattern().couldMatchDescendant(prefix)) {
                    matches.add(sub);
                }
            }
        }
        return matches;
    }

    /**
     * Gets all patterns (for debugging/management purposes)
     */
    public List<GlobSubscription> getAllPatterns() {
        // New list, with root patterns first, then the tree contents. Changing it does not affect
        // the index.
        List<GlobSubscription> all = new ArrayList<>(rootRecursivePatterns);
        collectAllFromTree(all);
        return all;
    }

    private void collectAllFromTree(List<GlobSubscription> collector) {
        // Use getAllNestedChildren with null start path to get all children in the tree
        Collection<List<GlobSubscription>> allLists = prefixTree.getAllNestedChildren(null);
        for (List<GlobSubscription> list : allLists) {
            collector.addAll(list);
        }
    }

    /**
     * Checks if the index is empty
     */
    public boolean isEmpty() {
        // Empty only when there are no root patterns and the prefix tree holds no entries.
        return rootRecursivePatterns.isEmpty() && prefixTree.size() == 0;
    }
}
