package com.garvozo.ignition.gateway.redundancy.types;

/***************************************************************************
 * Thrown when an invalid Cluster Message is received by one node.
 * 
 *
 */
@SuppressWarnings("serial")
public class ProtocolException extends Exception
{
	/**
	 * Construct an exception with no underlying cause.
	 */
	public ProtocolException(String msg)
	{
		// The message is the only detail callers receive.
		super(msg);
	}
}
