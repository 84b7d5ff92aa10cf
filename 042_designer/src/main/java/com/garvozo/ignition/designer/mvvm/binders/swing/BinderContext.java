package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.designer.gui.ClientPropertyAware;
import com.garvozo.ignition.designer.gui.ClientPropertyAwareObject;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Flow;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.event.TableModelListener;

/**
 * Owns everything created by binds on one or more components: flow subscriptions, Swing listeners,
 * unregister handlers and disposables. Dispose releases all of them together. The fields are plain
 * collections with no locking, so all access is expected on one thread.
 */
public class BinderContext implements Consumer<Flow.Subscription>, Disposable {

    public static final String BINDER_KEY = "BinderKey";

    private final ArrayList<Flow.Subscription> subscriptions = new ArrayList<>();

    /**
     * Sets drop duplicate registrations. Iteration order is unspecified, which matters for
     * handlers below.
     */
    private final HashSet<EventListener> listeners = new HashSet<>();

    private final HashSet<Component> boundComponents = new HashSet<>();

    private final HashSet<UnregisterHandler> handlers = new HashSet<>();

    private final HashSet<Disposable> disposables = new HashSet<>();

    private void addSubscription(Flow.Subscription subscription) {
        subscriptions.add(subscription);
    }

    /**
     * Unsubscribes from all active subscriptions by cancelling their associated flows.
     */
    public void unsubscribe() {
        // Subscriptions are cancelled but kept in the list; only dispose clears it, so calling
        // this twice cancels them twice.
        for (final Flow.Subscription subscription : subscriptions) {
            subscription.cancel();
        }
    }

    /**
     * Accepts a subscription and adds it to the list of managed subscriptions.
     *
     * @param subscription the subscription to be added for management
     */
    @Override
    public void accept(Flow.Subscription subscription) {
        addSubscription(subscription);
    }

    /**
     * Adds an event listener to the context for tracking and management purposes.
     *
     * @param listener the event listener to be added to the context
     */
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a table model listener from the set of listeners.
     *
     * @param listener the {@link TableModelListener} instance to remove
     */
    public void removeListener(TableModelListener listener) {
        // Only takes a TableModelListener, although the set holds any EventListener.
        listeners.remove(listener);
    }

    /**
     * Retrieves an unmodifiable set of listeners currently associated with this object.
     *
     * @return an unmodifiable {@code Set} containing all registered {@code EventListener} instances
     */
    public Set<EventListener> getListeners() {
        return Collections.unmodifiableSet(listeners);
    }

    /**
     * Adds the specified component to the set of bound components.
     *
     * @param component the Component to add to the collection of bound components
     */
    public void addComponent(Component component) {
        boundComponents.add(component);
    }

    /**
     * Removes the specified component from the collection of bound components.
     *
     * @param component the component to be removed from the set of bound components
     */
    public void removeComponent(Component component) {
        boundComponents.remove(component);
    }

    /**
     * Unregisters listeners by invoking their associated unregister handlers for
     * all bound components. This method iterates over the set of bound components
     * and, for each component, attempts to unregister using handlers in the internal collection.
     * Handlers are searched in order, and the first successful unregistration terminates the process
     * for that component.
     */
    public void unregisterListeners() {
        for (final Component boundComponent : boundComponents) {
            for (final UnregisterHandler handler : handlers) {
                // Handlers live in a HashSet, so "first" is whichever comes first in hash order. A
                // handler returning true keeps the rest from running for that component, and
                // handlers returning false let the following ones run as well.
                if (handler.unregister(boundComponent)) {
                    break;
                }
            }
        }
    }

    /**
     * Adds a Disposable instance to the internal collection of disposables.
     * Disposables added to the collection will be managed and disposed when required.
     *
     * @param disposable the Disposable instance to be added to the collection
     */
    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * Iterates over all registered disposables and invokes their disposal methods.
     *
     * This method is responsible for cleaning up and releasing resources associated
     * with the managed disposables within the context. Each disposable is notified
     * to perform its cleanup operation.
     */
    private void disposeDisposables() {
        for (final Disposable disposable : disposables) {
            disposable.dispose();
        }
    }

    /**
     * Adds an UnregisterHandler to the collection of handlers managed by the context.
     * The provided handler will determine whether a registered component should be unregistered.
     *
     * @param handler the UnregisterHandler to be added
     */
    public void addHandler(UnregisterHandler handler) {
        handlers.add(handler);
    }

    /**
     * Removes the specified UnregisterHandler from the bind context.
     *
     * @param handler the handler to be removed from the current context
     */
    public void removeHandler(UnregisterHandler handler) {
        handlers.remove(handler);
    }

    @Override
    public void dispose() {
        // Order matters: streams are cancelled first so no update lands mid-teardown, then
        // listeners are detached from components still recorded, then disposables run. The
        // collections are cleared last because the handlers read them while running.
        unsubscribe();
        unregisterListeners();
        disposeDisposables();
        subscriptions.clear();
        listeners.clear();
        boundComponents.clear();
        handlers.clear();
        disposables.clear();
    }

    /**
     * Retrieves an existing BinderContext associated with the specified key on the component or creates a new one
     * if none exists and associates it with the component.
     *
     * @param component the JComponent instance to check for an existing BinderContext
     * @param key       the key used to retrieve or associate the BinderContext in the component
     * @return the existing or newly created BinderContext instance
     */
    private static BinderContext getIfAbsentCreate(JComponent component, String key) {
        Object binder = component.getClientProperty(key);
        // Anything stored under the key that is not a BinderContext is overwritten with a new
        // context.
        if (binder instanceof BinderContext context) {
            return context;
        } else {
            var newContext = new BinderContext();
            // The component keeps its context in a client property, so later binds on it share it
            // and disposeAndClean can find it.
            component.putClientProperty(key, newContext);
            return newContext;
        }
    }

    /**
     * Retrieves an existing BinderContext associated with the specified key on the source component
     * or creates a new BinderContext and associates it with the source if none exists.
     *
     * @param source the ClientPropertyAware instance to check for an existing BinderContext
     * @param key    the key used to retrieve or associate the BinderContext in the source
     * @return the existing or newly created BinderContext instance
     */
    private static BinderContext getIfAbsentCreate(ClientPropertyAware source, String key) {
        Object binder = source.getClientProperty(key);
        if (binder instanceof BinderContext context) {
            return context;
        } else {
            var newContext = new BinderContext();
            source.putClientProperty(key, newContext);
            return newContext;
        }
    }

    /**
     * Retrieves an existing {@code BinderContext} associated with the provided {@code JComponent}.
     * If no {@code BinderContext} exists for the component, a new one is created and associated with it.
     * Additionally, the provided component is added to the retrieved or newly created {@code BinderContext}.
     *
     * @param component the {@code JComponent} to be concerned with obtaining the {@code BinderContext}
     * @return the existing or newly created {@code BinderContext} instance associated with the component
     */
    public static BinderContext getIfAbsentCreateThenAddComponent(JComponent component) {
        var context = getIfAbsentCreate(component, BINDER_KEY);
        context.addComponent(component);
        return context;
    }

    /**
     * Retrieves an existing {@code BinderContext} associated with the provided {@code ClientPropertyAware}
     * under the binder key. If no {@code BinderContext} exists, a new one is created, associated with the
     * source, and returned.
     * If the source is a {@code JComponent}, the component is also added to the {@code BinderContext}.
     * If the source is a {@code ClientPropertyAwareObject}, it is added as a {@code Disposable} to
     * the {@code BinderContext}.
     *
     * @param source the {@code ClientPropertyAware} instance to be associated with the {@code BinderContext}
     * @return the existing or newly created {@code BinderContext} instance associated with the source
     */
    public static BinderContext getIfAbsentCreateThenAddComponent(ClientPropertyAware source) {
        var context = getIfAbsentCreate(source, BINDER_KEY);
        // A source that is both a JComponent and a ClientPropertyAwareObject takes both branches.
        if (source instanceof JComponent component) {
            context.addComponent(component);
        }
        if (source instanceof ClientPropertyAwareObject object) {
            // The object is disposed along with the context it holds. Its own dispose may reach
            // back into this context.
            context.addDisposable(object);
        }
        return context;
    }


    /**
     * Unsubscribes a BinderContext from the specified JComponent using the provided key.
     *
     * @param component the JComponent instance from which the BinderContext is to be unsubscribed
     * @param key       the key used to retrieve the BinderContext from the component
     */
    public static void unsubscribe(JComponent component, String key) {
        Object binder = component.getClientProperty(key);
        if (binder instanceof BinderContext context) {
            // Only cancels subscriptions. Listeners, handlers and the client property stay in
            // place, so the context can be reused.
            context.unsubscribe();
        }
    }

    /**
     * Disposes the BinderContext associated with the given ClientPropertyAware instance and removes the corresponding client property.
     * This method retrieves the BinderContext from the provided source's client property using the predefined key,
     * calls its dispose method to release resources, and then clears the client property.
     *
     * @param source the ClientPropertyAware instance whose BinderContext is to be disposed and whose client property is to be removed
     */
    public static void dispose(ClientPropertyAware source) {
        Object binder = source.getClientProperty(BINDER_KEY);
        if (binder instanceof BinderContext context) {
            context.dispose();
        }
        // The property is cleared even when no context was present, so the next lookup creates a
        // fresh context.
        source.putClientProperty(BINDER_KEY, null);
    }

    /**
     * Disposes the BinderContext associated with the provided JComponent using the default BINDER_KEY,
     * removes the client property associated with the BINDER_KEY, and removes all components from the JComponent.
     *
     * @param component the JComponent whose BinderContext is to be disposed and whose client property is to be removed
     */
    public static void disposeAndClean(JComponent component) {
        Object binder = component.getClientProperty(BINDER_KEY);
        if (binder instanceof BinderContext context) {
            context.dispose();
        }
        component.putClientProperty(BINDER_KEY, null);
        // removeAll also detaches all child components, so the component should not be reused with
        // its old contents after this.
        component.removeAll();
    }

    /**
     * Interface for handling the unregistration of a component.
     * Provides a mechanism to unregister a specific component.
     */
    public interface UnregisterHandler {
        /**
         * Unregisters the given component.
         *
         * @param component the component to be unregistered.
         * @return true if the component was successfully unregistered, false otherwise.
         */
        boolean unregister(Component component);
    }
}
