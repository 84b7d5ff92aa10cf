package com.garvozo.ignition.gateway.redundancy.channels.tcp;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.net.Socket;

/**
 * Used so that clients can find out it's pointless to try and connect.
 */
public class TCPServerRejectChannel extends AbstractTCPChannel {


	
	public TCPServerRejectChannel(GatewayContext context, Socket socket) {		
		// No owner or synchronizer is given; this channel only answers one message with a 10
		// second failure timeout.
		super(context, null, null, 10000);
		setSocket(socket);		

	}
	
	@Override
	protected String getLoggerName() {
		return super.getLoggerName() + ".RejectedNodeTCPChannel";
	}

	//the actual work to be performed
	@Override		
	protected void runProtocol() throws Exception {
		
		// The client's message is read only so the reply follows it; its content is ignored.
		expectMessage();  // want it to complain if nothing is available
		//get whatever message - be nice
		sendMessage(MSG_REJECTED);
		// The socket reference is dropped once the rejection is sent.
		setSocket(null);
		
	}
	
}
