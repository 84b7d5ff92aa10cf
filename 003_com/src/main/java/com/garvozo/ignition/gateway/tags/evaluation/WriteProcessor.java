package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Not all tag implementations allow for writes (notably a pure query tag). This would only have to be implemented for providers that are writable.
 */
public interface WriteProcessor {

	/**
	 * Object that should be returned from an implementation of WriteProcessor.processWrite(...) to indicate that it handled the write.
	 */
	Object WRITE_HANDLED_SENTINEL = new Object();

	/**
	 * Write a new value. It is assumed that at this point any ordering issues are done, and the result of this change will either be reported through QualifiedValueListener or a situation where the node should go bad.
	 *
	 * @param node the node to write to
	 * @param immediateResult a complete object will be set with the status code representing the known rapid result of the write operation, null if not known
	 * @param securityContext the security context to check
	 * @param newValue the new value of the nodeDesc
	 * @param explicitIndex a subindex of the value, only applies in the case where the node is a structure
	 */
	Object processWrite(
			NodeContext node,
			CompletableFuture<QualityCode> immediateResult,
			SecurityContext securityContext,
			Object newValue,
			Optional<SubIndex> explicitIndex);

}
