package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderLifecycleEvent;

import org.jspecify.annotations.Nullable;

/**
 * An interface implemented by objects that have some kind of role in deciding what the value should be for a given
 * {@link com.garvozo.ignition.gateway.tags.evaluation.nodes.TagNode TagNode}.
 */
public interface TagActor {
	/**
	 * The purpose of this actor.
	 *
	 * @return the role of this actor
	 */
	ActorClassification actorClassification();

	/**
	 * Do any additional initialization for this actor.
	 *
	 * @param nodeBindings  bindings for the node associated with this actor
	 * @param props         the properties relevant to this actor
	 */
	void initialize(NodeContext nodeBindings, BoundPropertySet props);

	/**
	 * Any necessary cleanup for this actor.
	 *
	 * @param bindings bindings of the containing node
	 * @param reason   the reason for destruction
	 */
	void destroy(NodeContext bindings, ShutdownReason reason);

	/**
	 * Provide a chance to propagate the given new configuration.
	 *
	 * @param bindings the node bindings for this actor
	 * @param props    the configuration set
	 * @return true if the configuration should be propagated to other actors OR if this actor supports the given
	 * configuration as a change from the previous configuration (i.e. saved the new configuration if it is different).
	 */
	boolean attemptConfiguration(NodeContext bindings, VersionedPropertySet props);

	/**
	 * Indicate to this actor that at least one other actor may have successfully consumed a configuration. This actor
	 * is made aware that they should expect their configuration to be potentially out of date and they should clear
	 * any pending/partial configuration state.
	 * <p>
	 * The default implementation of this is a no-op
	 */
	default void noActionConfiguration() {
	}

	/**
	 * Indicate to the actor that the path of the node that this actor is associated with changes. This may be because
	 * of a name change or some other property change in the root config object.
	 * <p>
	 * The default implementation of this returns true, assuming that actors want the path change.
	 *
	 * @param newPath the new tag path
	 * @return true to continue propagating this path change, false if this path shouldn't be propagated.
	 */
	default boolean onPathChanged(TagPath newPath) {
		// Returning true keeps the path change moving to the other actors; an override returning
		// false stops that propagation.
		return true;
	}

	/**
	 * Indicate to the actor that the leased state of the node has changed.
	 * <p>
	 * The default implementation of this is a no-op
	 *
	 * @param isLeased true if this node just transitioned to a leased state
	 */
	default void onLeasedChanged(boolean isLeased) {
	}

	/**
	 * An event was fired that has been marked as being related to the provider lifecycle. Some objects, such as
	 * actors, may want to be notified about these sorts of events.
	 * <p>
	 * The default implementation of this is a no-op.
	 *
	 * @param evt the lifecycle event
	 */
	default void onProviderLifecycleChanged(ProviderLifecycleEvent evt) {
	}

	/**
	 * An opportunity for this actor to transform or log data.
	 *
	 * @param val the value to process
	 * @return a qualified value that should be promoted as the 'next' value for this actor
	 */
	QualifiedValue processValue(QualifiedValue val);

	/**
	 * Observe a new value along with some metadata about what kind of state change produced it. This can be
	 * used so actors don't need to do comparisons they know to be redundant.
	 * <p>
	 * The default implementation passes the new value to {@link #processValue(QualifiedValue)}.
	 *
	 * @param bindings  the context of the node this actor belongs to
	 * @param oldValue  the previous value, or null if we don't have a previous value
	 * @param nextValue the new qualified value
	 * @param meta      metadata about the state change that the actor should be aware of
	 */

	default void observeValue(NodeContext bindings, @Nullable QualifiedValue oldValue, QualifiedValue nextValue, ValueMeta meta) {
		// The old value and metadata are dropped here, so an actor that needs them must override
		// this method.
		processValue(nextValue);
	}

	/**
	 * In some cases actors want to provide some information about themselves when browsing this node.
	 *
	 * @param browseBuilder the builder for the browse description of the node
	 */
	default void addBrowseTraits(final NodeDescription.NodeDescriptionBuilder browseBuilder) {
		// no-op
	}

	/**
	 * Flags travel with each observed value so an actor can skip comparisons it knows are
	 * redundant, such as on a backfilled or initial value.
	 */
	record ValueMeta(boolean isBackFill, boolean isInitial) {
		/**
		 * The four shared instances cover every flag combination, so get and empty never allocate
		 * and callers may reuse the result freely.
		 */
		private static final ValueMeta NO_BACKFILL_NO_INITIAL = new ValueMeta(false, false);
		private static final ValueMeta NO_BACKFILL_YES_INITIAL = new ValueMeta(false, true);
		private static final ValueMeta YES_BACKFILL_NO_INITIAL = new ValueMeta(true, false);
		private static final ValueMeta YES_BACKFILL_YES_INITIAL = new ValueMeta(true, true);

		public static ValueMeta empty() {
			return NO_BACKFILL_NO_INITIAL;
		}

		/**
		 * Example: get(true, false) returns the backfill-only instance; equal flag pairs always
		 * yield the same object.
		 */
		public static ValueMeta get(boolean backfill, boolean initial) {
			if (!backfill && !initial) {
				return NO_BACKFILL_NO_INITIAL;
			} else if (!backfill) {
				return NO_BACKFILL_YES_INITIAL;
			} else if (!initial) {
				return YES_BACKFILL_NO_INITIAL;
			} else {
				return YES_BACKFILL_YES_INITIAL;
			}
		}
	}
}
