/*
 * Binds a FlowPanel's cells and its selection to view-model properties. bind rebuilds the panel's
 * cells from each published list using the supplied factory. bindSelection maps a published value
 * onto the matching cell and reports user selections back through the callback. The selection
 * listener is recorded on the context, with the panel added as a disposable, so the context's
 * handler can detach the listener later.
 */
package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.designer.gui.flowpane.FlowCell;
import com.garvozo.ignition.designer.gui.flowpane.FlowPanel;
import com.garvozo.ignition.designer.gui.flowpane.event.FlowPanelSelectionListener;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class FlowPanelBinders extends AbstractBinders {

    private FlowPanelBinders() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    static <T> void bind(
        FlowPanel<T> flowPanel,
        PropertyPublisherReadOnly<List<T>> values,
        Function<T, FlowCell<T>> create,
        BinderContext binderContext) {

        BinderContext context = getContext(flowPanel, binderContext);

        /* View Tree PUB/SUB */
        values.subscribe(PropertySubscriber.create(
            context,
            sections -> {
                // Each publish builds a new cell for every value and replaces all existing cells
                // at once. An empty list leaves the panel with no cells.
                List<FlowCell<T>> list = new ArrayList<>();

                for (var value : sections) {
                    FlowCell<T> cell = create.apply(value);
                    list.add(cell);
                }

                flowPanel.setCells(list);
            })
        );
    }

    static <T> void bindSelection(
        FlowPanel<T> flowPanel,
        PropertyPublisherReadOnly<T> selection,
        Consumer<T> callback,
        BinderContext binderContext) {

        BinderContext context = getContext(flowPanel, binderContext);

        /* View Tree PUB/SUB */
        selection.subscribe(PropertySubscriber.create(
            context,
            section -> {
                for (var cell : flowPanel.getCells()) {
                    // Cells are matched by identity, not equals, so the published value must be
                    // the same instance that built the cell. An equal but separate copy selects
                    // nothing, and the current selection stays.
                    if (cell.getValue() == section) {
                        flowPanel.setSelectedCell(cell);
                        // Only the first cell holding that instance is selected.
                        break;
                    }
                }
            }));

        // The callback receives the value of the cell that became selected, not the cell itself.
        FlowPanelSelectionListener<T> selectionListener = cell -> callback.accept(cell.getValue());
        flowPanel.addSelectionListener(selectionListener);
        // The panel itself, not the listener, is registered as the disposable.
        context.addDisposable(flowPanel);
        context.addListener(selectionListener);

        context.addHandler(component -> {
            // The raw FlowPanel pattern matches a panel of any item type. Every
            // FlowPanelSelectionListener recorded in the context is removed from it.
            if (component instanceof FlowPanel boundFlowPanel) {
                for (var listener : context.getListeners()) {
                    if (listener instanceof FlowPanelSelectionListener<?> boundSelectionListener) {
                        boundFlowPanel.removeSelectionListener(boundSelectionListener);
                    }
                }

                return true;
            }

            return false;
        });
    }
}
