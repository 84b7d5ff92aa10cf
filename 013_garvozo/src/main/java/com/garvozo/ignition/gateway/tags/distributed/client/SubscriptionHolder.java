package com.garvozo.ignition.gateway.tags.distributed.client;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.distributed.common.SecureValueChange;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Object to keep track of subscriptions given to us by other systems. If we apply a tag filter or other means of
 * blocking certain updates we don't fire those updates to clients who shouldn't receive them. This object also tracks
 * the last value fired so if new clients subscribe we can immediately update them with the last update.
 */
abstract class SubscriptionHolder {
    /**
     * Placeholder published while the remote connection is bad. Holders compare against it by
     * reference, so each derived instance is distinct from a real stale value.
     */
    protected final static QualifiedValue DISCONNECTED_VALUE = QualifiedValue.STALE.derive();

    private final LoggerEx logger;
    private final String remoteGwName;
    /**
     * Copy-on-write so fireEventTo can iterate a stream while bad subscriptions are removed, and
     * getListeners can be streamed without holding the lock.
     */
    private final List<RemoteTagSubscriptionManager.RemoteTagSubscription> listeners = new CopyOnWriteArrayList<>();

    protected final TagPath remotePath;

    SubscriptionHolder(LoggerEx logger, String remoteGwName, TagPath remotePath) {
        this.logger = logger;
        this.remoteGwName = remoteGwName;
        this.remotePath = remotePath;
    }

    protected abstract void markConnectionState(boolean isBad);

    public int size() {
        synchronized (this) {
            return listeners.size();
        }
    }

    public Stream<RemoteTagSubscriptionManager.RemoteTagSubscription> getListeners() {
        return listeners.stream();
    }

    protected abstract boolean shouldFireForNewSubscription(TagPath path);

    protected abstract QualifiedValue getLastPublished(TagPath path);

    /**
     * The new subscription is added before the replay check, so size() in
     * shouldFireForNewSubscription already counts it.
     */
    public void add(RemoteTagSubscriptionManager.RemoteTagSubscription sub) {
        synchronized (this) {
            listeners.add(sub);
            if (shouldFireForNewSubscription(sub.getPath())) {
                // Replays the last published value of the holder's own path to only the new
                // subscription. This also re-saves it as the last published value.
                fireEventTo(remotePath, getLastPublished(remotePath), Stream.of(sub));
            }
        }
    }


    public void remove(RemoteTagSubscriptionManager.RemoteTagSubscription sub) {
        synchronized (this) {
            listeners.remove(sub);
        }
    }

    public abstract void postUpdate(SecureValueChange change);

    protected abstract void saveLastPublished(TagPath path, QualifiedValue v);

    /**
     * Only subscriptions whose security hash equals the update's hash receive it; the value is
     * still cached for all.
     */
    protected void fireEvent(TagPath path, QualifiedValue v, int securityHash) {
        fireEventTo(path, v, listeners.stream()
                .filter(sub -> securityHash == sub.getSecurityHash()));
    }

    protected void fireEventIgnoreSecurity(TagPath path, QualifiedValue v) {
        fireEventTo(path, v, listeners.stream());
    }

    protected void fireEventTo(TagPath path, QualifiedValue v, RemoteTagSubscriptionManager.RemoteTagSubscription sub) {
        fireEventTo(path, v, Stream.of(sub));
    }

    /**
     * Publishes events to listeners. If
     * {@link RemoteTagSubscriptionManager.RemoteTagSubscription#fireEvent(TagPath, QualifiedValue)} reports an invalid
     * listener we remove them so we don't try to update them in the future.
     *
     * @param path tag path.
     * @param v value to publish.
     * @param toUpdate subscriptions to update.
     */
    private void fireEventTo(TagPath path, QualifiedValue v, Stream<RemoteTagSubscriptionManager.RemoteTagSubscription> toUpdate) {
        // Recorded before delivery, so it stays the last published value even if every listener
        // fails or none match.
        saveLastPublished(path, v);
        List<RemoteTagSubscriptionManager.RemoteTagSubscription> badSubscriptions = new ArrayList<>();
        toUpdate.forEach(sub -> {
            try {
                sub.fireEvent(path, v);
            } catch (InvalidListenerException ile) {
                // Invalid listeners are collected and removed after the loop instead of inside it,
                // so the stream being iterated is not modified mid-pass.
                logger.debugf("Subscription '%s' reported invalid listener.", sub);
                badSubscriptions.add(sub);
            } catch (Exception ex) {
                logger.errorf("[%s] Error fire tag change event for tag '%s'", remoteGwName, path, ex);
            }
        });

        listeners.removeAll(badSubscriptions);
    }
}
