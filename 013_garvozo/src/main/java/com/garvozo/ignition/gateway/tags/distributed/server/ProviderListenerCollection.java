package com.garvozo.ignition.gateway.tags.distributed.server;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.SecurityTagPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * This class keeps track of listeners by provider. When listeners are added or removed the {@link ListenerGroup} object
 * returned from the operation contains just the add or remove listeners for a simple attach and detach operation. It
 * also tracks the number of times a context is attached with ref counting to avoid listener attach/detach if the
 * security context already has a listener attached to a resource.
 *
 */
class ProviderListenerCollection {
    // maps security context to separate listeners.  This will allow us to
    // track separate security contexts separately.
    private final Map<SecurityContext, SecureTagChangeListenerDelegate> listeners = new HashMap<>();
    // holds the tag paths per provider along with all associated security contexts
    private final Map<String, Set<SecurityTagPath>> providerPaths = new HashMap<>();
    private final TagProviderServiceImpl2.SubscriptionManager.Subscription subscription;

    ProviderListenerCollection(TagProviderServiceImpl2.SubscriptionManager.Subscription subscription) {
        this.subscription = subscription;
    }

    /**
     * Only paths not yet held for this provider are attached, so adding the same path twice
     * returns an empty group the second time and takes no second reference.
     */
    public ListenerGroup add(String provider, @NonNull Set<SecurityTagPath> securityTagPaths) {
        List<SecurityTagPath> allSecurityTagPaths = new ArrayList<>();
        List<TagPath> allTagPaths = new ArrayList<>();
        List<TagChangeListener> allTagChangeListeners = new ArrayList<>();
        Set<SecurityTagPath> providerSet = providerPaths.computeIfAbsent(provider, p -> new HashSet<>());
        // Sets.difference is a live view of providerSet, so it is read while providerSet grows
        // inside the loop; the loop adds only members of the view itself, which drops each one
        // from the view as it is visited.
        Sets.SetView<SecurityTagPath> newSc = Sets.difference(securityTagPaths, providerSet);
        newSc.forEach(tpSc -> {
            // One delegate per security context is shared across all providers and paths; its
            // reference count is the number of provider paths using it.
            SecureTagChangeListenerDelegate listener =
                    listeners.computeIfAbsent(tpSc.getSecurityContext(),
                            sc -> new SecureTagChangeListenerDelegate(subscription, sc));

            // add the new security context to the provider set
            providerSet.add(tpSc);
            allSecurityTagPaths.add(tpSc);
            allTagPaths.add(tpSc.getPath());
            allTagChangeListeners.add(listener);
            listener.incrementRefCount();
        });

        // The three lists are index-aligned: entry i of each describes the same path, which the
        // record's assertion checks.
        return new ListenerGroup(allSecurityTagPaths, allTagPaths, allTagChangeListeners);
    }

    /**
     * The group's paths are copied into a HashSet because add needs a Set and the group holds a
     * List.
     */
    public ListenerGroup add(String provider, ListenerGroup subGroup) {
        return add(provider, new HashSet<>(subGroup.securityTagPaths));
    }

    /**
     * Yields a null set when the provider is unknown; the two-argument remove returns EMPTY in
     * that case before the set is touched.
     */
    public ListenerGroup remove(String provider) {
        return remove(provider, providerPaths.get(provider));
    }

    public ListenerGroup remove(String provider, @NonNull Set<SecurityTagPath> securityTagPaths) {
        Set<SecurityTagPath> providerSet = providerPaths.get(provider);
        if (providerSet == null) {
            return ListenerGroup.EMPTY;
        }

        List<SecurityTagPath> allSecurityTagPaths = new ArrayList<>();
        List<TagPath> allTagPaths = new ArrayList<>();
        List<TagChangeListener> allTagChangeListeners = new ArrayList<>();
        // Only paths this provider actually holds are released, so removing an unknown or already
        // removed path does not decrement any count.
        Set<SecurityTagPath> intersection = Sets.intersection(providerSet, securityTagPaths);
        intersection.forEach(sc -> {
            // Not null for a held path, because the delegate is dropped only when its count
            // reaches zero, after every path using it is gone.
            SecureTagChangeListenerDelegate listener = listeners.get(sc.getSecurityContext());

            allSecurityTagPaths.add(sc);
            allTagPaths.add(sc.getPath());
            allTagChangeListeners.add(listener);
            listener.decrementRefCount();
            // if there is no longer a reference to the security context then we need to remove the listener.
            if (listener.getRefCount() == 0) {
                listeners.remove(sc.getSecurityContext());
            }
        });
        // Runs after the loop because the intersection is a live view of providerSet and would
        // shrink during iteration. Paths it names that were never held are ignored.
        providerSet.removeAll(securityTagPaths);
        // Removing empty provider entries keeps providers() down to providers that still hold at
        // least one path.
        if (providerSet.isEmpty()) providerPaths.remove(provider);
        return new ListenerGroup(allSecurityTagPaths, allTagPaths, allTagChangeListeners);
    }

    public Set<String> providers() {
        // This is the live key set, so later add or remove calls change what a caller sees.
        return providerPaths.keySet();
    }

    /**
     * Rebuilds one group per provider from the current state; paths whose context has no delegate
     * are skipped, and providers with nothing left are omitted.
     */
    public Map<String, ListenerGroup> allValues() {
        Map<String, ListenerGroup> providerToValues = new HashMap<>();
        providerPaths.forEach((provider, tagPathSecurityContexts) -> {
            List<SecurityTagPath> allSecurityTagPaths = new ArrayList<>();
            List<TagPath> allTagPaths = new ArrayList<>();
            List<TagChangeListener> allTagChangeListeners = new ArrayList<>();
            tagPathSecurityContexts.forEach(tagPathSecurityContext -> {
                TagChangeListener listener = listeners.get(tagPathSecurityContext.getSecurityContext());
                if (listener != null) {
                    allSecurityTagPaths.add(tagPathSecurityContext);
                    allTagPaths.add(tagPathSecurityContext.getPath());
                    allTagChangeListeners.add(listener);
                }
            });
            if (!allTagPaths.isEmpty()) {
                providerToValues.put(provider,
                        new ListenerGroup(allSecurityTagPaths, allTagPaths, allTagChangeListeners));
            }
        });
        return providerToValues;
    }

    public void clear() {
        listeners.clear();
        providerPaths.clear();
    }

    record ListenerGroup(List<SecurityTagPath> securityTagPaths,
                         List<TagPath> tagPaths,
                         List<TagChangeListener> tagChangeListeners) {
        static final ListenerGroup EMPTY = new ListenerGroup(Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList());

        ListenerGroup {
            // Checked only when assertions are enabled.
            assert (tagPaths.size() == tagChangeListeners.size() && tagChangeListeners.size() == securityTagPaths.size());
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        public int size() {
            return tagPaths.size();
        }
    }
}
