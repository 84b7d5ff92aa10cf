package com.garvozo.ignition.gateway.redundancy.types;

/**
 * How much history of long operations a node keeps, so that they can be
 * re-joined by the new active gateway in the event of failover.
 * 
 */

public enum HistoryLevel {
	/**
	 * RedundancyState(NodeRole) starts a Backup at Partial and other roles at Full.
	 */
	Partial,    /* Some historical operations will be lost on failure */
	Full;       /* Full history must always be maintained */
}
