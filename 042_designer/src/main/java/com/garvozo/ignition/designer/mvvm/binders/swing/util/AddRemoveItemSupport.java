package com.garvozo.ignition.designer.mvvm.binders.swing.util;

import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;
import com.garvozo.ignition.designer.mvvm.binders.swing.DisposeUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Used for handling the 'enabled' state (and also selection) of an add/remove component pair.
 * A structure list wrapper (plus selection).
 * <p>
 * Use this in context with a bindable table or something
 * to keep the add/remove buttons in sync with the list and selection.
 */
public class AddRemoveItemSupport<T> implements Disposable {

    /**
     * Starts false and only changes through updateRemoveState, so remove stays disabled until data
     * or selection emits.
     */
    private final PropertyPublisher<Boolean> removeEnabled = new PropertyPublisher<>(false);
    private final PropertyPublisher<List<T>> items;
    private final PropertyPublisher<T> selection;
    private final Supplier<T> creator;
    private final int minimumItemCount;

    public void reinitialize() {
        // Re-emits the current enabled value so bindings attached after construction pick it up.
        removeEnabled.resubmit();
    }

    /**
     * Basic constructor for items list property and selection property.
     * The minimum number of items to allow before disabling remove will default to 0.
     *
     * @param data              list property
     * @param selection         selection property (should be the main selection in the list property)
     * @param creator           creates new items on add
     * @see #AddRemoveItemSupport(PropertyPublisher, PropertyPublisher, Supplier, int)
     */
    public AddRemoveItemSupport(PropertyPublisher<List<T>> data, PropertyPublisher<T> selection, Supplier<T> creator) {
        // A minimum of 0 means remove is enabled whenever something is selected and the list has
        // at least one item.
        this(data, selection, creator, 0);
    }

    /**
     * Basic constructor for items list property and selection property.
     *
     * @param data              list property
     * @param selection         selection property (should be the main selection in the list property)
     * @param creator           creates new items on add
     * @param minimumItemCount  remove is only enabled while data holds more items than this
     */
    public AddRemoveItemSupport(PropertyPublisher<List<T>> data, PropertyPublisher<T> selection, Supplier<T> creator, int minimumItemCount) {
        items = data;
        this.selection = selection;
        this.creator = creator;
        this.minimumItemCount = minimumItemCount;

        // Watch for data and selection changes
        bind(data, selection);
    }

    /**
     * Binds to the properties.
     */
    private void bind(PropertyPublisher<List<T>> data, PropertyPublisher<T> selection) {
        // Any change to the list or the selection recomputes the remove state; the emitted value
        // itself is ignored.
        data.subscribe(PropertySubscriber.create(null, it -> updateRemoveState()));
        selection.subscribe(PropertySubscriber.create(null, it -> updateRemoveState()));
    }

    /**
     * Adds a new item to the list and makes it the selected item. This method's default behavior is:
     * <p>
     * <ol>
     *     <li>Creates a new item using the provided creator supplier.</li>
     *     <li>Adds the item to the list (at the end).</li>
     *     <li>Makes the new item the current selected item.</li>
     *     <li>Re-evaluates the remove button enable/disable state.</li>
     * </ol>
     *
     * @return the newly created item
     */
    public T add() {
        if (creator == null) {
            throw new IllegalStateException("No creator has been supplied");
        }

        // Add the item to data
        var list = new ArrayList<>(items.lastEmission());
        // Creating the item only after the copy is taken means a failing creator leaves the list
        // untouched.
        var item = creator.get();
        list.add(item);
        items.submitDistinct(list);

        // Make it the selection
        selection.submit(item);

        // Trigger a re-eval of the button enable state
        updateRemoveState();
        return item;
    }

    /**
     * Removes the currently selected item from the list, and then tries
     * to set the selected item to the same index. If that index no longer exists, the previous one is selected.
     *
     * @return the newly selected item if it could be set; otherwise, {@code null}
     */
    public T removeSelected() {
        // With no selection nothing is removed and null is returned, leaving the list and button
        // state as they were.
        T selectedItem = selection.lastEmission();
        if (selectedItem == null) {
            return null;
        }

        // Find it in the new list
        var list = new ArrayList<>(items.lastEmission());
        // indexOf uses equals, so with duplicate items the first equal one is removed, not
        // necessarily the row the user picked.
        int selectedIndex = list.indexOf(selectedItem);
        if (selectedIndex == -1) {
            // The selection isn't in the list, so there is nothing to remove
            return null;
        }
        // Remove it
        list.remove(selectedIndex);
        // Submit
        items.submitDistinct(list);

        // Select the item now at the same index, or the previous one if the removed item was last
        if (list.size() <= selectedIndex) {
            // Example: removing index 2 from a 3-item list leaves size 2, so index 1, the new last
            // item, is selected; removing the only item gives -1.
            selectedIndex--;
        }
        T item = selectedIndex < 0 ? null : list.get(selectedIndex);
        // Submit (null is ok)
        selection.submit(item);

        // Trigger a re-eval of the button enable state
        updateRemoveState();
        return item;
    }

    private void updateRemoveState() {
        // Remove is enabled only with a selection and more items than the minimum; with minimum 1,
        // a single-item list cannot be emptied.
        removeEnabled.submitDistinct(selection.lastEmission() != null && items.lastEmission().size() > minimumItemCount);
    }

    /**
     * Gets the remove enabled value. This is useful to support custom bindings.
     *
     * @return remove enabled value
     */
    public PropertyPublisherReadOnly<Boolean> removeEnabled() {
        return removeEnabled.readOnly();
    }

    /**
     * Creates a binding source to bind to add / remove / etc. Consider this sort of an API
     * in glue form for component binding to these features, without doing 'stupid' things like
     * grabbing the publisher or writing to the publisher directly (the BindingSource hides that,
     * so you simply bind based upon actions.)
     *
     * @return non-null binding source.
     */
    public BindingSource createBindingSource() {
        return new BindingSource(
                this::add,
                this::removeSelected,
                removeEnabled.readOnly()
        );
    }

    @Override
    public void dispose() {
        // DisposeUtilities.disposeAll(this) handles all teardown; subscriptions made in bind are
        // not released here.
        DisposeUtilities.disposeAll(this);
    }

    /**
     * Strongly typed binding source
     */
    public record BindingSource(

        /**
         * Whenever add is requested
         */
        Runnable onAdd,

        /**
         * When remove is requested
         */
        Runnable onRemoveSelected,

        /**
         * Remove is enabled property
         */
        PropertyPublisherReadOnly<Boolean> removeEnabled
    ) {

    }
}
