/*
 * Collects tag change events into a serializable push message keyed by tag path, so a later event
 * for a path replaces the earlier one. The public constructor takes the next value from a counter
 * shared by all instances as the id, while the factory used after decoding keeps the id it is
 * given. When the old and new events for a path both carry BrowseValue payloads, addValue merges
 * them instead of simply replacing. getValues hands out a copy of the stored events.
 */
package com.garvozo.ignition.common.tags.client;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.browsing.BrowseValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class PropertyChangePushNotification implements Serializable {

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(PropertyChangePushNotification.class);

    public static final String MSG_ID = "prop_sub_vals";

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances; incrementAndGet makes the first id 1 and keeps ids distinct across
     * threads.
     */
    private static final AtomicLong IDGEN = new AtomicLong(0);

    /**
     * Holds one event per tag path; as a HashMap it gives getValues no defined order.
     */
    private Map<TagPath, TagChangeEvent> values;

    private long id;

    public PropertyChangePushNotification() {
        values = new HashMap<>();
        id = IDGEN.incrementAndGet();
        LOGGER.tracef("[%s] New message created.", id);
    }

    /**
     * Creates a notification from events that are already merged, with one event per tag path.
     *
     * @param id The id of the notification.
     * @param events The list of events.
     * @return A newly created notification.
     */
    static PropertyChangePushNotification ofAlreadyMergedEvents(
        long id, List<TagChangeEvent> events
    ) {
        // If two events in the list share a path, the later one wins because put overwrites.
        Map<TagPath, TagChangeEvent> values = new HashMap<>(events.size());
        for (TagChangeEvent event : events) {
            values.put(event.getTagPath(), event);
        }

        // Goes through the private constructor, so the given id is kept and the shared counter is
        // not advanced.
        return new PropertyChangePushNotification(id, values);
    }

    private PropertyChangePushNotification(long id, Map<TagPath, TagChangeEvent> values) {
        this.id = id;
        this.values = values;
    }

    public long getId() {
        return id;
    }

    public int getSize() {
        return values.size();
    }

    /**
     * Existing is copied first and newValue second, so fields from newValue are applied after
     * those of existing.
     */
    protected BrowseValue mergeBrowseValues(BrowseValue existing, BrowseValue newValue) {
        var builder = BrowseValue.Builder.newBuilder()
            .copy(existing)
            .copy(newValue);

        return builder.build();
    }

    public void addValue(TagChangeEvent event) {
        LOGGER.tracef("[%s] Added event: %s", System.nanoTime(), event);

        // The new event is stored at once and the displaced one returned; unless a merge follows,
        // this plain replacement stands.
        TagChangeEvent existing = values.put(event.getTagPath(), event);

        if (existing != null) {
            QualifiedValue exQV = existing.getValue();
            QualifiedValue newQV = event.getValue();
            // Merges only when both payloads are BrowseValue; any other pair, such as a
            // BrowseValue followed by an Integer, keeps the replacement made by put.
            if (exQV.getValue() instanceof BrowseValue existingV
                && newQV.getValue() instanceof BrowseValue newV) {
                // The merged value takes the newer event's quality and timestamp, and the event
                // keeps the newer changed array indexes and initial flag.
                event = new TagChangeEvent(
                    event.getTagPath(),
                    new BasicQualifiedValue(
                        mergeBrowseValues(existingV, newV),
                        newQV.getQuality(),
                        newQV.getTimestamp()
                    ),
                    event.getChangedArrayIndexes(),
                    event.isInitial()
                );

                // Overwrites the unmerged event that the earlier put stored.
                values.put(event.getTagPath(), event);
                LOGGER.debugf("Combined browse values. Result: %s", event.getValue().getValue());
            } else {
                LOGGER.debugf("Replaced existing event '%s' with '%s'", existing, event);
            }
        }
    }

    public List<TagChangeEvent> getValues() {
        // A fresh list, so callers can change it without touching the map.
        return new ArrayList<>(values.values());
    }

    @Override
    public String toString() {
        return String.format("PropChangePushNotification[id=%s, cnt=%s]", id, values.size());
    }
}
