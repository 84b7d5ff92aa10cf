// Stand-in for the engine's exception of a media receiver that has gone away.
package com.teamdev.jxbrowser.cast;

public final class ReceiverDisconnectedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ReceiverDisconnectedException(String message) {
        super(message);
    }
}
