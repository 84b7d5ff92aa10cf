package com.garvozo.ignition.gateway.redundancy.types;

/***************************************************************************
 * Thrown when a message is potentially sent to a node that is not connected
 * to the cluster (either the connection is down or it is not yet
 * authenticated).
 * 
 *
 */
@SuppressWarnings("serial")
public class NotConnectedException extends Exception { }
