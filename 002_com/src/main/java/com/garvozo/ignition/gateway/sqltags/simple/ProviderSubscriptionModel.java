/*
 * Keeps, for one provider, the set of subscriptions on each tag path and passes tag changes on to
 * their listeners. On construction it registers with the system model under the provider's name
 * and loads that provider's current subscriptions, pushing each one the provider's present tag at
 * once. Later subscription events add or remove entries, and notifyTagChange sends a change to
 * every listener on that path. The map is only touched while synchronized on it, and listener
 * callbacks run outside the lock on copied lists. shutdown detaches from the system model and
 * tells each remaining subscriber that its tag is gone.
 */
package com.garvozo.ignition.gateway.sqltags.simple;

import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.gateway.sqltags.TagProvider;
import com.garvozo.ignition.gateway.sqltags.model.TagSubscription;
import com.garvozo.ignition.gateway.sqltags.model.TagSubscriptionChangeEvent;
import com.garvozo.ignition.gateway.sqltags.model.TagSubscriptionChangeListener;
import com.garvozo.ignition.gateway.sqltags.model.TagSubscriptionModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The subscription model manages a set of subscriptions and routes calls on
 * {@link #notifyTagChange} to the appropriate subscribers on a per-tag basis.
 */
public class ProviderSubscriptionModel implements TagSubscriptionChangeListener {

	/**
	 * Shared placeholder sent to subscribers on shutdown; the static block gives it a null value
	 * with NOT_FOUND quality.
	 */
	private static final Tag NOT_FOUND = new TagDefinition();

	static {
		((TagDefinition) ProviderSubscriptionModel.NOT_FOUND)
				.setValue(new BasicTagValue(null, DataQuality.NOT_FOUND));
	}

	private TagSubscriptionModel systemModel;
	/**
	 * Sets are created on the first add for a path and stay in the map, possibly empty, after
	 * their last subscription is removed.
	 */
	private Map<TagPath, Set<TagSubscription>> subscriptions;
	private TagProvider provider;

	public ProviderSubscriptionModel(TagProvider provider, TagSubscriptionModel model) {
		systemModel = model;
		this.provider = provider;

		this.subscriptions = new HashMap<TagPath, Set<TagSubscription>>();

		String providerName = provider.getInformation().getName();
		// Registers as a listener before the existing subscriptions are read, so that additions
		// made afterwards arrive through subscriptionChanged.
		systemModel.addListener(providerName, this);

		// Process the subs in the model, this will instantially notify
		addSubscriptions(model.getSubscriptions(providerName));
	}

	public void shutdown() {

		systemModel.removeListener(provider.getInformation().getName(), this);

		notifyAllRemoved();
	}

	public void subscriptionChanged(TagSubscriptionChangeEvent event) {

		synchronized (subscriptions) {

			addSubscriptions(event.getAddedSubscriptions());

			for (TagSubscription sub : event.getRemovedSubscriptions()) {

				if (subscriptions.containsKey(sub.getPath())) {
					subscriptions.get(sub.getPath()).remove(sub);
				}
			}
		}
	}

	protected void addSubscriptions(Collection<TagSubscription> subs) {

		// Null or empty input returns before taking the lock.
		if (subs == null || subs.size() == 0)
			return;

		List<TagSubscription> toNotify = new ArrayList<TagSubscription>();

		synchronized (subscriptions) {
			for (TagSubscription sub : subs) {

				Set<TagSubscription> set = subscriptions.get(sub.getPath());
				if (set == null) {
					set = new HashSet<TagSubscription>();
					subscriptions.put(sub.getPath(), set);
				}

				toNotify.add(sub);
				set.add(sub);
			}
		}

		// Now notify them all
		for (TagSubscription sub : toNotify) {

			// The provider is asked for the current tag outside the lock, and a null result sends
			// nothing to that subscriber.
			Tag t = provider.getTag(sub.getPath());

			// if it's null, its never going to change, if not, fire a
			// notification
			if (t != null) {
				sub.getListener().tagChanged(
						new TagChangeEvent(sub.getPath(), t, sub.getListener().getTagProperty()));
			}
		}
	}

	public void notifyTagChange(TagPath path, Tag tag, TagProp prop) {

		List<TagSubscription> toNotify = null;

		synchronized (subscriptions) {
			Set<TagSubscription> set = subscriptions.get(path);

			if (set != null && set.size() > 0) {
				// Copies the set so that listeners are called after the lock is released and can
				// change subscriptions without disturbing this loop.
				toNotify = new ArrayList<TagSubscription>(set);
			}
		}

		if (toNotify != null) {
			for (TagSubscription s : toNotify) {
				s.getListener().tagChanged(new TagChangeEvent(path, tag, prop));
			}
		}
	}

	/**
	 * Clear all subscriptions, and notify all relevant listeners that their tags have
	 * been destroyed.
	 */
	protected void notifyAllRemoved() {

		Map<TagPath, Set<TagSubscription>> subs;

		synchronized (subscriptions) {
			subs = subscriptions;
			// Swaps in a fresh map under the lock, so that subscriptions added from here on are
			// kept apart from the ones being told of removal.
			subscriptions = new HashMap<TagPath, Set<TagSubscription>>();
		}

		for (Map.Entry<TagPath, Set<TagSubscription>> e : subs.entrySet()) {
			TagChangeEvent evt = new TagChangeEvent(e.getKey(), NOT_FOUND, TagProp.Value);
			for (TagSubscription s : e.getValue()) {
				s.getListener().tagChanged(evt);
			}
		}
	}
}
