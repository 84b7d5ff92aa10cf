package com.garvozo.xopc.driver.util;

/**
 * Thrown by a driver when an address does not exist on its device or cannot be handled.
 */
public class AddressNotFoundException extends Exception {

    /**
     * The message is passed unchanged to Exception; no cause is attached.
     */
    public AddressNotFoundException(String message) {
        super(message);
    }

}
