/*
 * Combines two services into one. It hands out the primary's instance while the primary is usable,
 * and a fixed adapter object when the primary is not defined. It listens to both services, and on
 * each state event it re-reads the primary's state, picks a target, and republishes the targeted
 * service's state to its own listeners only when that state changes. get returns the chosen
 * instance, while getState, getChecked and getRemoteVersion follow whichever service is targeted.
 * shutdown detaches it from both services.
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

	enum Target {
		Unsure,
		Primary,
		Secondary
	}

	LoggerEx logger = null;

	Service<T> primaryService;
	/**
	 * Only this service's state and remote version are used; the object served in its place is
	 * adapter.
	 */
	Service<?> secondaryService;

	/**
	 * The starting target is Primary, matching the instance the constructor takes from
	 * primaryService. update swaps the instance only when the target changes.
	 */
	Target currentTarget = Target.Primary;

	T currentTargetInstance;

	T adapter;

	ServiceState currentState;

	List<ServiceStateListener> listeners = new CopyOnWriteArrayList<>();

	public FallbackService(Service<T> primaryService, Service<?> secondaryService, T adapter, LoggerEx logger) {
		this.logger = (logger != null) ? logger : LoggerEx.newBuilder().build(getClass());
		this.currentState = ServiceState.Unknown;
		this.primaryService = primaryService;
		this.secondaryService = secondaryService;
		this.adapter = adapter;

		// This must be set here, because the starting target is already Primary and update will
		// not fill in the instance unless the target changes.
		this.currentTargetInstance = primaryService.get();

		primaryService.addStateChangeListener(this);
		secondaryService.addStateChangeListener(this);

		// Settles the initial target and state at once instead of waiting for a first event; the
		// argument is not read.
		this.serviceStateChanged(null);
	}

	public void shutdown() {
		primaryService.removeStateChangeListener(this);
		secondaryService.removeStateChangeListener(this);
	}

	@Override
	public ServiceState getState() {
		// Report the state of whichever service is currently targeted
		if (currentTarget == Target.Secondary)
			return secondaryService.getState();
		else
			return primaryService.getState();
	}

	@Override
	public T get() {
		return currentTargetInstance;
	}

	@Override
	public T getChecked() throws ServiceUnavailableException {
		// This asks the targeted service for its live state rather than reading the cached
		// currentState.
		if (getState() == ServiceState.Available)
			return get();
		else
			throw new ServiceUnavailableException("[unknown]", null);
	}

	@Override
	public int getRemoteVersion() {
		return (currentTarget == Target.Secondary)
				? secondaryService.getRemoteVersion()
				: primaryService.getRemoteVersion();
	}

	@Override
	public void addStateChangeListener(ServiceStateListener listener) {
		listeners.add(listener);
		// A new listener at once receives the current state, which may still be Unknown.
		listener.serviceStateChanged(currentState);
	}

	@Override
	public void removeStateChangeListener(ServiceStateListener listener) {
		listeners.remove(listener);
	}

	protected void updateState(ServiceState state) {
		// Repeated states are dropped, so listeners hear only real changes.
		if (currentState != state) {
			logger.debugf("Changing service state %s -> %s", currentState, state);
			currentState = state;
			for (ServiceStateListener l : listeners)
				l.serviceStateChanged(currentState);
		}
	}

	@Override
	public void serviceStateChanged(ServiceState state) {
		// The incoming state is ignored. Primary Available picks Primary and primary NotDefined
		// picks Secondary. Any other primary state leaves t null, so the current target stays.
		Target t = null;
		ServiceState p = primaryService.getState();
		if (p == ServiceState.Available) {
			t = Target.Primary;
		} else if (p == ServiceState.NotDefined) {
			t = Target.Secondary;
		}
		update(t);
	}

	protected void update(Target t) {
		if (t != null && currentTarget != t) {
			logger.debugf("Changing target from '%s' -> '%s'", currentTarget, t);
			// Listeners see Unknown before the instance swap, then the new target's real state
			// from the final updateState. Switching to Secondary while it is Available, for
			// example, yields Unknown and then Available.
			updateState(ServiceState.Unknown);
			currentTargetInstance = (t == Target.Primary) ? primaryService.get() : adapter;
			currentTarget = t;
			if (currentTarget == Target.Secondary)
				logger.info("Falling back to previous version adapter for service.");
		}

		// This runs even when the target is unchanged, so a state change on the targeted service
		// still reaches listeners.
		updateState(currentTarget == Target.Primary ? primaryService.getState() : secondaryService.getState());
	}
}
