package com.garvozo.ignition.common.messages;

/**
 * One handshake between a designer and the gateway: the request sent and the response received.
 */
public record HandshakeExchange(HandshakeRequest request, HandshakeResponse response) {
}
