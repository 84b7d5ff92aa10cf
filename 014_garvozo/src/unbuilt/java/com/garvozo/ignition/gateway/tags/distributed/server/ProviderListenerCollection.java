package com.garvozo.ignition.gateway.tags.distributed.server;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.SecurityTagPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This collection manages Providers and Listeners.
 * <p>
 * One tag (in a provider) can have multiple subscribers (ie providers on the other side of the link)
 * and one subscriber might have many tags subscribed. That's a many-to-many relationship. We must make
 * sure each subscription request has its own unsubscription process (otherwise we can get out of synch
 * counting), so listeners are reference counted.
 * <p>
 * One listener is kept per security context and shared by all tag paths subscribed under that context.
 * <p>
 * The business logic is simply a matter of tracking provider to tag AND to listener.
 */
class ProviderListenerCollection {
    /**
     * One shared listener per security context, reference counted by the number of provider paths
     * using it.
     */
    private final Map<SecurityContext, SecureTagChangeListenerDelegate> listeners = new HashMap<>();
    /**
     * Paths currently subscribed, per provider; an entry is dropped once its set becomes empty.
     */
    private final Map<String, Set<SecurityTagPath>> providerPaths = new HashMap<>();
    private final TagProviderServiceImpl2.SubscriptionManager.Subscription subscription;

    ProviderListenerCollection(TagProviderServiceImpl2.SubscriptionManager.Subscription subscription) {
        this.subscription = subscription;
    }

    /**
     * Adds only paths not already held for the provider, so a repeat request does not bump a
     * reference count twice. The returned group lists just the newly added paths, for example
     * adding three paths where one already exists returns a group of two.
     */
    public ListenerGroup add(String provider,
                             Set<SecurityTagPath> securityTagPaths) {
        Set<SecurityTagPath> providerSet = providerPaths.computeIfAbsent(provider, p -> new HashSet<>());

        // Sets.difference is a live view over providerSet; it is iterated while providerSet grows,
        // which is safe only because each added element is already in the view being walked.
        Sets.SetView<SecurityTagPath> newSc = Sets.difference(securityTagPaths, providerSet);

        List<SecurityTagPath> allSecurityContexts = new ArrayList<>(newSc.size());
        List<TagPath> allPaths = new ArrayList<>(newSc.size());
        List<TagChangeListener> allListeners = new ArrayList<>(newSc.size());

        newSc.forEach(tpSc -> {
            SecureTagChangeListenerDelegate listener =
                    listeners.computeIfAbsent(tpSc.getSecurityContext(),
                            sc -> new SecureTagChangeListenerDelegate(subscription, sc));
            providerSet.add(tpSc);
            allSecurityContexts.add(tpSc);
            allPaths.add(tpSc.getPath());
            allListeners.add(listener);
            listener.incrementRefCount();
        });

        return new ListenerGroup(allSecurityContexts, allPaths, allListeners);
    }

    /**
     * Re-adds the paths of an earlier group, for example when moving them to another provider.
     */
    public ListenerGroup add(String provider,
                             ListenerGroup subGroup) {
        return add(provider, new HashSet<>(subGroup.securityContexts));
    }

    /**
     * Removes every path of the provider; an unknown provider gives an empty group.
     */
    public ListenerGroup remove(String provider) {
        return remove(provider, providerPaths.get(provider));
    }

    /**
     * Releases only paths the provider actually holds, decrementing each listener once per path
     * and discarding a listener when its count reaches zero.
     */
    public ListenerGroup remove(String provider,
                                Set<SecurityTagPath> securityTagPaths) {
        Set<SecurityTagPath> providerSet = providerPaths.get(provider);
        if (providerSet == null) {
            return new ListenerGroup(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        }

        // Live view: it is fully walked before providerSet is modified below, and that order must
        // stay.
        Set<SecurityTagPath> intersection = Sets.intersection(providerSet, securityTagPaths);

        List<SecurityTagPath> allSecurityContexts = new ArrayList<>(intersection.size());
        List<TagPath> allPaths = new ArrayList<>(intersection.size());
        List<TagChangeListener> allListeners = new ArrayList<>(intersection.size());

        intersection.forEach(sc -> {
            SecureTagChangeListenerDelegate listener = listeners.get(sc.getSecurityContext());

            allSecurityContexts.add(sc);
            allPaths.add(sc.getPath());
            allListeners.add(listener);

            listener.decrementRefCount();
            if (listener.getRefCount() == 0) {
                listeners.remove(sc.getSecurityContext());
            }
        });

        // Done after iteration because removing first would empty the intersection view being
        // walked.
        providerSet.removeAll(securityTagPaths);
        if (providerSet.isEmpty()) {
            providerPaths.remove(provider);
        }

        return new ListenerGroup(allSecurityContexts, allPaths, allListeners);
    }

    /**
     * @return all providers that are in this group.
     */
    public Set<String> providers() {
        // Returns the live key set, which changes as providers are added or removed.
        return providerPaths.keySet();
    }

    /**
     * Builds a group per provider from current state; paths whose listener is absent are skipped,
     * and providers left with no paths are omitted.
     */
    public Map<String, ListenerGroup> allValues() {
        HashMap<String, ListenerGroup> providerToValues = new HashMap<>();

        providerPaths.forEach((provider, tagPathSecurityContexts) -> {
            List<SecurityTagPath> allSecurityContexts = new ArrayList<>();
            List<TagPath> allPaths = new ArrayList<>();
            List<TagChangeListener> allListeners = new ArrayList<>();

            tagPathSecurityContexts.forEach(tagPathSecurityContext -> {
                TagChangeListener listener = listeners.get(tagPathSecurityContext.getSecurityContext());
                if (listener != null) {
                    allSecurityContexts.add(tagPathSecurityContext);
                    allPaths.add(tagPathSecurityContext.getPath());
                    allListeners.add(listener);
                }
            });

            if (!allPaths.isEmpty()) {
                providerToValues.put(provider, new ListenerGroup(allSecurityContexts, allPaths, allListeners));
            }
        });

        return providerToValues;
    }

    public void clear() {
        listeners.clear();
        providerPaths.clear();
    }

    /**
     * List returns for the collection. All lists have the same number of elements.
     */
    static class ListenerGroup {
        /**
         * Parallel lists: index i of each refers to the same path.
         */
        final List<SecurityTagPath> securityContexts;
        final List<TagPath> paths;
        final List<TagChangeListener> listeners;

        ListenerGroup(List<SecurityTagPath> securityContexts, List<TagPath> paths, List<TagChangeListener> listeners) {
            assert paths.size() == listeners.size() && listeners.size() == securityContexts.size();
            this.securityContexts = securityContexts;
            this.paths = paths;
            this.listeners = listeners;
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        public int size() {
            return paths.size();
        }
    }
}
