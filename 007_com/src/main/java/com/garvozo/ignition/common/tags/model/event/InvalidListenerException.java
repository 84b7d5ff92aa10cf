/*
 * Checked exception a tag change listener throws to signal it is invalid and should be removed.
 */
package com.garvozo.ignition.common.tags.model.event;

public class InvalidListenerException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidListenerException() {
        super();
    }

    public InvalidListenerException(String msg) {
        super(msg);
    }
}
