/*
 * Wraps two services and hands out the primary's instance while the primary is available,
 * switching to a supplied adapter when the primary reports NotDefined. The class registers as a
 * state listener on both services. Each callback re-checks the primary's state, picks a target and
 * passes the chosen service's state on to its own listeners. State, remote version and validation
 * queries go to the service currently targeted, while get returns the instance cached at the last
 * switch.
 */
package com.garvozo.ignition.gateway.tags.distributed.client.compatibility;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.metro.api.ex.ServiceUnavailableException;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FallbackService<T> implements Service<T>, ServiceStateListener {
    LoggerEx logger = null;
    Service<T> primaryService;
    /**
     * Only this service's state, version, validation flag and listener registration are used. On
     * fallback, the instance handed out is adapter.
     */
    Service<?> secondaryService;

    Target currentTarget = Target.Primary;
    /**
     * Starts as primaryService.get() and is replaced only in update when the target changes.
     */
    T currentTargetInstance;
    T adapter;

    /**
     * The state last broadcast to listeners. updateState fires only when the new state differs
     * from it.
     */
    ServiceState currentState;

    List<ServiceStateListener> listeners = new CopyOnWriteArrayList<>();

    public FallbackService(Service<T> primaryService, Service<?> secondaryService, T adapter, LoggerEx logger) {
        this.logger = logger != null ? logger : LoggerEx.newBuilder().build(this.getClass());
        this.currentState = ServiceState.Unknown;
        this.primaryService = primaryService;
        this.secondaryService = secondaryService;
        this.adapter = adapter;
        this.currentTargetInstance = primaryService.get();

        primaryService.addStateChangeListener(this);
        secondaryService.addStateChangeListener(this);
        // Both listeners are registered before this first selection, so later changes are not
        // missed and the initial state gets broadcast.
        serviceStateChanged(null);
    }


    public void shutdown() {
        primaryService.removeStateChangeListener(this);
        secondaryService.removeStateChangeListener(this);
    }

    @Override
    public ServiceState getState() {
        if (currentTarget == Target.Secondary) {
            return secondaryService.getState();
        } else {
            return primaryService.getState();
        }
    }

    @Override
    public T get() {
        return currentTargetInstance;
    }

    @Override
    public T getChecked() throws ServiceUnavailableException {
        // This checks the current target's delegated state, not currentState.
        if (getState() != ServiceState.Available)
            throw new ServiceUnavailableException("[unknown]", null);
        else
            return get();
    }

    @Override
    public int getRemoteVersion() {
        return currentTarget == Target.Secondary ? secondaryService.getRemoteVersion() : primaryService.getRemoteVersion();
    }

    @Override
    public boolean wasValidated() {
        return currentTarget == Target.Secondary ? secondaryService.wasValidated() : primaryService.wasValidated();
    }


    @Override
    public void addStateChangeListener(ServiceStateListener listener) {
        listeners.add(listener);
        // A new listener immediately receives the current state, so it does not need a separate
        // query.
        listener.serviceStateChanged(currentState);
    }

    @Override
    public void removeStateChangeListener(ServiceStateListener listener) {
        listeners.remove(listener);
    }

    protected void updateState(ServiceState state) {
        if (currentState != state) {
            logger.debugf("Changing service state %s -> %s", currentState, state);
            currentState = state;
            for (ServiceStateListener listener : listeners) {
                listener.serviceStateChanged(currentState);
            }
        }
    }

    @Override
    public void serviceStateChanged(ServiceState state) {
        Target target = null;
        ServiceState primaryState = primaryService.getState();

        // Any other primary state leaves target null. update then keeps the current target, so a
        // fallback already in place stays on Secondary and only its state is refreshed.
        if (primaryState == ServiceState.Available) {
            target = Target.Primary;
        } else if (primaryState == ServiceState.NotDefined) {
            target = Target.Secondary;
        }

        update(target);
    }

    protected void update(Target t) {
        if (t != null && currentTarget != t) {
            logger.debugf("Changing target from '%s' -> '%s'", currentTarget, t);
            // Listeners see Unknown before the instance is swapped. The real state of the new
            // target is broadcast at the end of this method.
            updateState(ServiceState.Unknown);
            currentTargetInstance = t == Target.Primary ? primaryService.get() : adapter;
            currentTarget = t;
            if (currentTarget == Target.Secondary)
                logger.info("Falling back to previous version adapter for service.");
        }
        // This runs even when the target is unchanged, so a state change in the current service
        // still reaches listeners.
        updateState(currentTarget == Target.Primary ? primaryService.getState() : secondaryService.getState());
    }

    enum Target {
        Unsure, Primary, Secondary
    }
}
