/*
 * Tracks the subscribers of one remote tag and remembers both the latest real value and the last
 * value sent. postUpdate stores each incoming value and sends it to every listener, whatever their
 * security hash. markConnectionState sends the stale disconnected value while the link is bad and
 * restores the real value once it recovers.
 */
package com.garvozo.ignition.gateway.tags.distributed.client;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.distributed.common.SecureValueChange;

class TagSubscriptionHolder extends SubscriptionHolder {
    QualifiedValue lastRealValue = DISCONNECTED_VALUE;
    QualifiedValue lastPublished = null;


    public TagSubscriptionHolder(LoggerEx logger, String remoteGwName, TagPath path) {
        super(logger, remoteGwName, path);
    }

    @Override
    public void markConnectionState(boolean isBad) {
        synchronized (this) {
            QualifiedValue toSet;
            if (isBad) {
                toSet = DISCONNECTED_VALUE;
            } else {
                toSet = lastRealValue;
            }

            // This compares references. The base class saves each fired value as lastPublished, so
            // repeating the same connection state fires nothing.
            if (toSet != lastPublished) {
                fireEventIgnoreSecurity(remotePath, toSet);
            }
        }
    }

    @Override
    protected boolean shouldFireForNewSubscription(TagPath path) {
        // The base add has already appended the new listener under the lock, so size() is at least
        // one here, and a replay happens only once a value has been published.
        return size() > 0 && lastPublished != null;
    }

    @Override
    protected QualifiedValue getLastPublished(TagPath path) {
        return lastPublished;
    }

    @Override
    protected void saveLastPublished(TagPath path, QualifiedValue v) {
        this.lastPublished = v;
    }

    @Override
    public void postUpdate(SecureValueChange change) {
        synchronized (this) {
            lastRealValue = change.getValue();
            fireEventIgnoreSecurity(change.getPath(), lastRealValue);
        }
    }

}
