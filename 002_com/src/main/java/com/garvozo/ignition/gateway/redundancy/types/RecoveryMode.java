package com.garvozo.ignition.gateway.redundancy.types;

/**
 * How the Master takes back responsibility once it is available again.
 * 
 */

public enum RecoveryMode {
	Automatic,    /* Automatically take back responsibility */
	/**
	 * Manual leaves responsibility with the peer until the master is directed to take it.
	 */
	Manual;       /* Wait until specifically directed to take responsibility */
}
