/*
 * A GatewayFunctionException that always carries code 315 and takes no arguments.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

public class SendTagsException extends GatewayFunctionException {

    public SendTagsException() {
        super(315);
    }
}
