package com.garvozo.ignition.gateway.alert;

import com.garvozo.ignition.common.alert.AlertMessage;

/**
 * The handler interface for receiving AlertMessage messages.
 */
public interface AlertMessageHandler {

    /**
     * Receive the next alert message.
     */
    public void receiveAlert(AlertMessage message) throws Exception;

}
