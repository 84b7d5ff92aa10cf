package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.QualifiedValueListener;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

/**
 * An interface implemented for {@link TagActor} that produce values for a {@link com.garvozo.ignition.gateway.tags.evaluation.nodes.TagNode TagNode}.
 * This interface means that this actor supports write-side processing via the {@link WriteProcessor} and the ability
 * to have value subscriptions be registered on this actor via the {@link QualifiedValueListener} mechanics.
 */
public interface ValueGeneratingActor extends TagActor, WriteProcessor {

	/**
	 * A value-generating actor is always classified as VALUE unless an implementation overrides
	 * this.
	 */
	@Override
	default ActorClassification actorClassification() {
		return ActorClassification.VALUE;
	}

	/**
	 * Set the {@link QualifiedValueListener} for this actor, which receives the values this actor generates.
	 *
	 * @param listener the new listening node for this actor
	 */
	void setListener(QualifiedValueListener listener);

	/**
	 * Set the lease state of this actor. This lease state may change whether a given actor is generating values or not.
	 *
	 * @param leased the new lease state for this actor.
	 */
	void setLeased(boolean leased);

	@Override
	default QualifiedValue processValue(QualifiedValue val) {
		// Generators produce values rather than transform them, so the default result is null
		// instead of a processed value.
		return null;
	}

	/**
	 * Whether this actor should be persisting/storing the value.
	 *
	 * @param bindings bindings for the tag node.
	 * @return true if the actor should store the value, false otherwise.
	 */
	default boolean shouldPersistValue(NodeContext bindings) {
		// By default every generating actor persists its value; override to return false for
		// values that must not be stored.
		return true;
	}
}
