package com.garvozo.ignition.gateway.tags.evaluation.nodes;

import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * The interface describing the native parts of a node.
 * <p>
 * In addition to the standard read/write handlers this also includes the ability to set a {@link NodeSubscription}
 * and whether this node is a leased node.
 */
public interface Node {

	/**
	 * Set a subscription on this node, or clear the subscription if the argument given is null.
	 *
	 * @param sub the sub to set. if null, clear the sub
	 */
	void setSubscription(@Nullable NodeSubscription sub);

	/**
	 * Set the given lease state for this node.
	 *
	 * @param leased the new lease state
	 */
	void setLeased(boolean leased);

	/**
	 * A non-blocking write. The default implementation completes with {@link QualityCode#Bad_Unsupported}.
	 *
	 * @param cf         the CompletableFuture that will end when this processing is complete
	 * @param security   the security context to validate
	 * @param value      the data
	 * @param subIndex   the sub index associated with this value, generally not used by simple types
	 */
	default void write(CompletableFuture<QualityCode> cf, SecurityContext security, Object value, Optional<SubIndex> subIndex) {
		// Writes are rejected unless a node overrides this; the future is always completed so a
		// caller never waits forever.
		cf.complete(QualityCode.Bad_Unsupported);
	}

	/**
	 * A non-blocking read. The default implementation completes with an unsupported value.
	 *
	 * @param cf the CompletableFuture that will end when this processing is complete
	 * @param ctx the security context of the read
	 * @param subIndex the sub index associated with this value, generally not used by simple types
	 */
	default void read(CompletableFuture<QualifiedValue> cf, SecurityContext ctx, Optional<SubIndex> subIndex) {
		// Reads complete at once with a fresh unsupported value, so callers never block on nodes
		// that cannot be read.
		cf.complete(QualifiedValue.UNSUPPORTED.derive());
	}
}
