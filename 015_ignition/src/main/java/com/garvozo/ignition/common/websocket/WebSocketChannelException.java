/*
 * Checked failure from WebSocketChannel sends that carries the underlying cause; only this package
 * can create it.
 */
package com.garvozo.ignition.common.websocket;

public class WebSocketChannelException extends Exception {

    WebSocketChannelException(String message, Throwable cause) {
        super(message, cause);
    }
}
