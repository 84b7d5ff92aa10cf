package com.garvozo.ignition.designer.mvvm.binders.swing.util;

import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;
import com.garvozo.ignition.designer.mvvm.binders.swing.DisposeUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Keeps move up/down enabled states in step with a list property and its selection, and performs
 * the moves.
 */
public class ReorderItemSupport<T> implements Disposable {

    private final PropertyPublisher<Boolean> upEnabled = new PropertyPublisher<>(false);
    private final PropertyPublisher<Boolean> downEnabled = new PropertyPublisher<>(false);
    private final PropertyPublisher<List<T>> items;
    private final PropertyPublisherReadOnly<T> selection;

    // Used for retaining selection after reorder
    private final Consumer<T> selectionSetter;

    /**
     * Re-emits both enabled values so bindings made after construction see the current state.
     */
    public void reinitialize() {
        upEnabled.resubmit();
        downEnabled.resubmit();
    }

    /**
     * @param selectionSetter used for retaining selection. required to keep selection after reordering
     */
    public ReorderItemSupport(PropertyPublisher<List<T>> items, PropertyPublisherReadOnly<T> selection, Consumer<T> selectionSetter) {
        this.items = items;
        this.selection = selection;
        this.selectionSetter = selectionSetter;

        // Watch for items and selection changes
        bind(items, selection);
    }

    private void bind(PropertyPublisher<List<T>> items, PropertyPublisherReadOnly<T> selection) {
        // Either a list change or a selection change recomputes both up and down states.
        items.subscribe(PropertySubscriber.create(null, it -> updateStates()));
        selection.subscribe(PropertySubscriber.create(null, it -> updateStates()));
    }

    public void moveSelectedUp() {
        // Only an explicit false blocks the move; the guard relies on the published state being
        // current.
        if (Boolean.FALSE.equals(upEnabled.lastEmission())) return;
        // Captured before the move because the list change may clear or alter the selection; it is
        // restored through selectionSetter.
        var selected = selection.lastEmission();
        moveItemAtIndexUp(getSelectedIndex());
        selectionSetter.accept(selected);
        updateStates();
    }

    public void moveSelectedDown() {
        if (Boolean.FALSE.equals(downEnabled.lastEmission())) return;
        var selected = selection.lastEmission();
        // Moving down is done as moving the next item up: example, selected index 1 swaps with
        // index 2 by lifting the item at 2.
        moveItemAtIndexUp(getSelectedIndex() + 1);
        selectionSetter.accept(selected);
        updateStates();
    }

    private void moveItemAtIndexUp(int index) {
        // The displaced item is the one just above index; index must be at least 1 and within the
        // list.
        final int displacedIndex = index - 1;

        var editableItems = new ArrayList<>(items.lastEmission());

        final T displacedItem = items.lastEmission().get(displacedIndex);
        // remove(Object) drops the first equal element, so with duplicate items the swap can act
        // on a different position.
        editableItems.remove(displacedItem);
        // Reinserting the displaced item at index after removal places it just below the moved
        // item, completing the swap.
        editableItems.add(index, displacedItem);

        // Submitted unmodifiable so downstream consumers cannot change the list outside this
        // class.
        items.submitDistinct(Collections.unmodifiableList(editableItems));
    }

    private void updateStates() {
        updateUpState();
        updateDownState();
    }

    private void updateUpState() {
        upEnabled.submitDistinct(evaluateUpState());
    }

    private boolean evaluateUpState() {
        if (selection.lastEmission() == null) return false;
        // A selection not found in the list gives index -1, which leaves up disabled.
        return getSelectedIndex() > 0;
    }

    private void updateDownState() {
        downEnabled.submitDistinct(evaluateDownState());
    }

    private boolean evaluateDownState() {
        if (selection.lastEmission() == null) return false;
        // Down is disabled at the last index and for a selection not found in the list.
        final int index = getSelectedIndex();
        return index >= 0 && index != items.lastEmission().size() - 1;
    }

    private int getSelectedIndex() {
        // Equality-based lookup: the first item equal to the selection counts as its position.
        return items.lastEmission().indexOf(selection.lastEmission());
    }

    /**
     * Gets the move up enabled value. This is useful to support custom bindings.
     *
     * @return move up enabled value
     */
    public PropertyPublisherReadOnly<Boolean> upEnabled() {
        return upEnabled.readOnly();
    }

    /**
     * Gets the move down enabled value. This is useful to support custom bindings.
     *
     * @return move down enabled value
     */
    public PropertyPublisherReadOnly<Boolean> downEnabled() {
        return downEnabled.readOnly();
    }

    /**
     * Creates a binding source to bind to move up / move down. Consider this sort of an API
     * in glue form for component binding to these features, without doing 'stupid' things like
     * grabbing the publisher or writing to the publisher directly (the BindingSource hides that,
     * so you simply bind based upon actions.)
     *
     * @return non-null binding source.
     */
    public BindingSource createBindingSource() {
        return new BindingSource(
                this::moveSelectedUp,
                this::moveSelectedDown,
                upEnabled.readOnly(),
                downEnabled.readOnly()
        );
    }

    @Override
    public void dispose() {
        DisposeUtilities.disposeAll(this);
    }

    /**
     * Strongly typed binding source
     */
    public record BindingSource(

            /**
             * Whenever move selection up is requested
             */
            Runnable moveSelectionUp,

            /**
             * When move selection down is requested
             */
            Runnable moveSelectionDown,

            /**
             * move up is enabled property
             */
            PropertyPublisherReadOnly<Boolean> upEnabled,

            /**
             * move down is enabled property
             */
            PropertyPublisherReadOnly<Boolean> downEnabled
    ) {

    }
}
