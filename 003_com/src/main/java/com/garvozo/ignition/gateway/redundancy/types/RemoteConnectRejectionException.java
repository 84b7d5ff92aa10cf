package com.garvozo.ignition.gateway.redundancy.types;

/**
 * This exception indicates that the redundant gateway rejected the connection.
 *
 */
public class RemoteConnectRejectionException extends Exception
{
	public RemoteConnectRejectionException()
	{
		super( "The remote side has rejected the connection" );
	}

	public RemoteConnectRejectionException( String reason )
	{
		super( "The remote side has rejected the connection: " + reason );
	}
}
