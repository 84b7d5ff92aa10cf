package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.opc.ServerNodeId;

import java.util.Optional;

public interface OPCWriteRequest {

	/**
	 * The new value to be written to the target
	 * @return a new value
	 */
	public Object getValue();

	/**
	 * Identifies the target node that receives getValue.
	 */
	public ServerNodeId getNodeId();

	/**
	 * When performing a write operation, it might be desirable to only write to a subset of
	 * a node. If this is the case, an index can be specified. If empty, the write operation writes
	 * to the entire target.
	 * @return index to write to or empty
	 */
	default Optional<IndexRange> getIndexRange() {
		return Optional.empty();
	}

}
