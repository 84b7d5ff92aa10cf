/*
 * Tracks subscribers to a wildcard path that covers many tags, with per-tag cached values held in
 * a bounded map. postUpdate records each tag's real value and security hash, then notifies only
 * the listeners whose hash matches. markConnectionState switches every cached tag to the
 * disconnected value or back to its real value. add replays each cached published value to a new
 * subscriber that has the same hash.
 */
package com.garvozo.ignition.gateway.tags.distributed.client;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.distributed.common.SecureValueChange;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WildcardSubscriptionHolder extends SubscriptionHolder {


    /**
     * With the access-order flag set to true, get and computeIfAbsent move an entry to the end. An
     * evicted path loses its cached values, so it is no longer replayed to new subscribers or
     * restored on reconnect.
     */
    private final Map<TagPath, CachedValues> valueCache = new LinkedHashMap<TagPath, CachedValues>(16, 0.75f, true) {
        private final static int MAX_CACHED_VALUES = 50000;

        @Override
        protected boolean removeEldestEntry(Map.Entry<TagPath, CachedValues> eldest) {
            return size() > MAX_CACHED_VALUES;
        }  // drops the least recently accessed entry once the cache exceeds its limit
    };


    public WildcardSubscriptionHolder(LoggerEx logger, String remoteGwName, TagPath path) {
        super(logger, remoteGwName, path);
    }


    @Override
    protected boolean shouldFireForNewSubscription(TagPath path) {
        // This turns off the base class replay, which looks up remotePath only. add replays each
        // cached tag instead.
        return false;
    }

    @Override
    public void markConnectionState(boolean isBad) {
        // Values are collected first so that firing, which reads and writes the access-ordered
        // valueCache, does not run while that map is being iterated.
        Map<TagPath, QualifiedValue> toFire = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<TagPath, CachedValues> entry : valueCache.entrySet()) {
                QualifiedValue toSet;
                if (isBad) {
                    toSet = DISCONNECTED_VALUE;
                } else {
                    toSet = entry.getValue().lastRealValue;
                }

                // This is a reference comparison, so a tag whose last sent value is already toSet
                // is skipped.
                if (toSet != entry.getValue().lastPublished) {
                    toFire.put(entry.getKey(), toSet);
                }
            }

            for (Map.Entry<TagPath, QualifiedValue> entry : toFire.entrySet()) {
                // While disconnected, every listener receives the stale value. On recovery, each
                // tag's real value goes only to listeners whose hash matches the one recorded for
                // that tag.
                if (isBad) {
                    fireEventIgnoreSecurity(entry.getKey(), entry.getValue());
                } else {
                    fireEvent(entry.getKey(), entry.getValue(), valueCache.get(entry.getKey()).securityHash);
                }
            }
        }
    }

    @Override
    protected QualifiedValue getLastPublished(TagPath path) {
        CachedValues v = valueCache.get(path);
        return v == null ? null : v.lastPublished;
    }

    @Override
    protected void saveLastPublished(TagPath path, QualifiedValue v) {
        // This creates an entry for a path that has never been posted to, which leaves
        // lastRealValue as the disconnected value and securityHash at zero.
        valueCache.computeIfAbsent(path, k -> new CachedValues()).lastPublished = v;
    }


    @Override
    public void postUpdate(SecureValueChange change) {
        synchronized (this) {
            CachedValues cached = valueCache.computeIfAbsent(change.getPath(), k -> new CachedValues());
            cached.lastRealValue = change.getValue();
            // The hash is overwritten on every update, so replay and reconnect both use the hash
            // from the latest change for that tag.
            cached.securityHash = change.getSecurityHash();

            fireEvent(change.getPath(), change.getValue(), change.getSecurityHash());
        }
    }

    @Override
    public void add(RemoteTagSubscriptionManager.RemoteTagSubscription sub) {
        synchronized (this) {
            // The base add registers the listener and skips its own replay, because
            // shouldFireForNewSubscription returns false.
            super.add(sub);

            int securityHash = sub.getSecurityHash();
            Map<TagPath, QualifiedValue> toReplay = new HashMap<>();

            for (Map.Entry<TagPath, CachedValues> entry : valueCache.entrySet()) {
                CachedValues cached = entry.getValue();
                QualifiedValue lastPublished = cached.lastPublished;

                // Example: a subscriber with hash 7 receives only the tags whose latest update
                // carried hash 7 and that have been published at least once.
                if (lastPublished != null && securityHash == cached.securityHash) {
                    toReplay.put(entry.getKey(), lastPublished);
                }
            }

            for (Map.Entry<TagPath, QualifiedValue> entry : toReplay.entrySet()) {
                fireEventTo(entry.getKey(), entry.getValue(), sub);
            }
        }
    }


    /**
     * Holds per-tag state: the last value received from the remote side, the last value sent to
     * listeners, and the hash of the latest update.
     */
    protected static class CachedValues {
        QualifiedValue lastRealValue = DISCONNECTED_VALUE;
        QualifiedValue lastPublished = null;
        int securityHash; // security hash determines what kind of user is able to receive these tags
    }
}
