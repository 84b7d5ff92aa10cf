/*
 * Gathers tag change events for one push message and keeps at most one event per tag path. Each
 * instance takes an id from a counter shared by the class. When a second event arrives for a path
 * already held and both values are browse values, the two are merged into a new event. Otherwise
 * the later event replaces the earlier one. getValues hands out a fresh list of the events held.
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
     * This counter is shared by every instance, so ids rise across messages and start at 1,
     * because incrementAndGet runs before the first read.
     */
    private static final AtomicLong IDGEN = new AtomicLong(0);
    /**
     * Latest change event per tag path from a single push
     */
    private Map<TagPath, TagChangeEvent> values = new HashMap<>();
    private long id;

    public PropertyChangePushNotification() {
        id = IDGEN.incrementAndGet();
        LOGGER.tracef("[%s] New message created.", id);
    }

    public long getId() {return id;}

    public int getSize() {
        return values.size();
    }

    protected BrowseValue mergeBrowseValues(BrowseValue existing, BrowseValue newValue) {
        // Copy order matters to the builder: existing is copied first, then newValue is copied
        // over it.
        return BrowseValue.Builder.newBuilder().copy(existing).copy(newValue).build();
    }

    public void addValue(TagChangeEvent event) {

        LOGGER.tracef("[%s] Added event: %s", System.nanoTime(), event);

        // put stores the new event and returns the previous one, so the map already holds the new
        // event when a merge starts. The merged event below then overwrites it.
        TagChangeEvent existing = values.put(event.getTagPath(), event);
        if (existing != null) {
            QualifiedValue exQV = existing.getValue();
            QualifiedValue newQV = event.getValue();

            if (exQV.getValue() instanceof BrowseValue && newQV.getValue() instanceof BrowseValue) {
                // The merged event takes its quality and timestamp from the newer value, and it
                // keeps the newer event's changed array indexes and initial flag.
                event = new TagChangeEvent(event.getTagPath(), new BasicQualifiedValue(mergeBrowseValues((BrowseValue)exQV.getValue(), (BrowseValue)newQV.getValue()), newQV.getQuality(), newQV.getTimestamp()), event.getChangedArrayIndexes(), event.isInitial());
                values.put(event.getTagPath(), event);
                LOGGER.debugf("Combined browse values. Result: %s", event.getValue().getValue());
            }
            else {
                LOGGER.debugf("Replaced existing event '%s' with '%s'", existing, event);
            }
        }
    }

    public List<TagChangeEvent> getValues() {
        // The list is a copy, so callers can change it without touching the map. Its order follows
        // HashMap iteration, not the order of addValue calls.
        return new ArrayList<>(values.values());
    }

    @Override
    public String toString() {
        return String.format("PropChangePushNotification[id=%s, cnt=%s]", id, values.size());
    }
}
