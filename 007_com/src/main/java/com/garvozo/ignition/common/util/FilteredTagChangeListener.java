package com.garvozo.ignition.common.util;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A listener which receives all tag changes, but only passes on those containing one of the allowed change types,
 * optionally suppressing the initial event.
 */
public class FilteredTagChangeListener implements TagChangeListener {

    /**
     * Holds the last value that passed the filter. Changes that are filtered out do not update it,
     * so later events are compared against the last delivered value.
     */
    private final AtomicReference<QualifiedValue> previousValueRef = new AtomicReference<QualifiedValue>();
    /**
     * Volatile so the first-event flag is seen across delivery threads. The check and the reset
     * are not atomic together.
     */
    private volatile boolean initialEvent = true;
    private final TagPath tagPath;
    private final EnumSet<TagChangeType> allowedChanges;
    private final TagChangeListener delegateListener;
    private final boolean suppressInitialEvent;

    /**
     * Creates a new filter initialized to suppress the initial event. Subclasses
     * must override {@link #onFilteredTagChange(com.garvozo.ignition.common.util.FilteredTagChangeListener.FilteredTagChangeEvent)} to receive tag changes.
     *
     * @param tagPath        The tag path this listener is for.
     * @param allowedChanges The change types to pass the filter.
     */
    public FilteredTagChangeListener(TagPath tagPath, EnumSet<TagChangeType> allowedChanges) {
        this(tagPath, allowedChanges, new NoOpListener());
    }

    /**
     * Creates a new filter. Subclasses
     * must override {@link #onFilteredTagChange(com.garvozo.ignition.common.util.FilteredTagChangeListener.FilteredTagChangeEvent)} to receive tag changes.
     *
     * @param tagPath        The tag path this listener is for.
     * @param allowedChanges The change types to pass the filter.
     * @param suppressInitialEvent If true, the first evaluated tag change will not fire an event.
     */
    public FilteredTagChangeListener(TagPath tagPath, EnumSet<TagChangeType> allowedChanges, boolean suppressInitialEvent) {
        this(tagPath, allowedChanges, new NoOpListener(), suppressInitialEvent);
    }

    /**
     * Creates a new filter. Events that pass the filter will be passed to the delegate listener, ignoring the first
     * event.
     *
     * @param tagPath          The tag path this listener is for.
     * @param allowedChanges   The change types to pass the filter.
     * @param delegateListener The listener to pass positive filtered events to.
     *
     */
    public FilteredTagChangeListener(TagPath tagPath, EnumSet<TagChangeType> allowedChanges, TagChangeListener delegateListener) {
        this(tagPath, allowedChanges, delegateListener, true);
    }

    /**
     * Creates a new filter. Events will be passed to the delegate listener that pass the filter, ignoring the first
     * event if suppressInitialEvent is true.
     *
     * @param tagPath          The tag path this listener is for.
     * @param allowedChanges   The change types to pass the filter.
     * @param delegateListener The listener to pass positive filtered events to.
     * @param suppressInitialEvent If true, the first evaluated tag change will not fire an event.
     */
    public FilteredTagChangeListener(TagPath tagPath, EnumSet<TagChangeType> allowedChanges, TagChangeListener delegateListener, boolean suppressInitialEvent) {

        this.tagPath = tagPath;
        this.allowedChanges = allowedChanges;
        this.delegateListener = delegateListener;
        this.suppressInitialEvent = suppressInitialEvent;
    }

    /**
     * Called when a change event has passed the filter. Because the 'interesting' tag changes aren't known by the
     * default listener base class, most services built off of listeners will need to override this method to
     * provide the actual implementation.
     * <p/>
     * The base implementation does nothing.
     *
     * @param event The change event that has passed the filter.
     */
    protected void onFilteredTagChange(FilteredTagChangeEvent event) {
    }

    @Override
    public void tagChanged(TagChangeEvent e) throws InvalidListenerException {
        // The first event is still consumed even when it is suppressed: it is recorded as the
        // previous value, so the next event compares against it.
        if (initialEvent) {
            if (!suppressInitialEvent) {
                evaluateChangeEvent(e);
            } else {
                previousValueRef.set(e.getValue());
            }
            initialEvent = false;
        } else {
            evaluateChangeEvent(e);
        }
    }

    private void evaluateChangeEvent(TagChangeEvent e) throws InvalidListenerException {
        QualifiedValue tagValue = e.getValue();
        EnumSet<TagChangeType> changes = changeDiff(previousValueRef.get(), tagValue);
        if (changesAllowed(changes)) {
            // The previous value is swapped only after the change is allowed, so the event reports
            // the value that was last delivered.
            QualifiedValue prev = previousValueRef.getAndSet(tagValue);
            fireChangeEvent(new FilteredTagChangeEvent(e, tagValue, prev, changes));
        }
    }

    private void fireChangeEvent(FilteredTagChangeEvent event) throws InvalidListenerException {
        // The delegate runs first. If it throws, onFilteredTagChange is skipped, but the previous
        // value has already been updated.
        delegateListener.tagChanged(event); // may throw an InvalidListenerException
        onFilteredTagChange(event);
    }

    /**
     * Passes when at least one detected change type is allowed. An empty diff, meaning an
     * identical value, never passes.
     */
    final boolean changesAllowed(EnumSet<TagChangeType> changes) {
        return !Collections.disjoint(allowedChanges, changes);
    }

    final EnumSet<TagChangeType> changeDiff(QualifiedValue previousValue, QualifiedValue currentValue) {
        // With no previous value, every type counts as changed, so the first evaluated event
        // passes any non-empty filter.
        if (previousValue == null) {
            return EnumSet.allOf(TagChangeType.class);
        }
        EnumSet<TagChangeType> diff = EnumSet.noneOf(TagChangeType.class);
        if (TypeUtilities.neq(previousValue.getValue(), currentValue.getValue())) {
            diff.add(TagChangeType.ValueChange);
        }
        if (TypeUtilities.neq(previousValue.getQuality(), currentValue.getQuality())) {
            diff.add(TagChangeType.QualityChange);
        }
        if (TypeUtilities.neq(previousValue.getTimestamp(), currentValue.getTimestamp())) {
            diff.add(TagChangeType.TimestampChange);
        }
        return diff;
    }


    public static class FilteredTagChangeEvent extends TagChangeEvent {
        private final QualifiedValue currentValue;
        private final QualifiedValue previousValue;
        private final EnumSet<TagChangeType> changes;

        public FilteredTagChangeEvent(TagChangeEvent event, QualifiedValue currentValue, QualifiedValue previousValue, EnumSet<TagChangeType> changes) {
            // The base event keeps the original path and value. The current and previous values
            // are carried separately.
            super(event.getTagPath(), event.getValue());
            this.currentValue = currentValue;
            this.previousValue = previousValue;
            this.changes = changes;
        }

        public QualifiedValue getCurrentValue() {
            return currentValue;
        }

        public QualifiedValue getPreviousValue() {
            return previousValue;
        }

        public EnumSet<TagChangeType> getChanges() {
            return changes;
        }
    }

    public enum TagChangeType {
        ValueChange,
        QualityChange,
        TimestampChange
    }

    private static class NoOpListener implements TagChangeListener {
        @Override
        public void tagChanged(TagChangeEvent e) {
        }
    }


    public static void main(String[] args) {
        Set<TagChangeType> types = EnumSet.allOf(TagChangeType.class);
        System.out.println("types=" + types);

        Set<Set<TagChangeType>> powerSet = Sets.powerSet(types);
        for (Set subset : powerSet) {
            System.out.println("subset=" + subset);
        }
    }
}
