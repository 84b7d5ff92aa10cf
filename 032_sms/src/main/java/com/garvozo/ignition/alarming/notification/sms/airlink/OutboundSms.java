/*
 * Immutable normalized destination number and message text handed to smsSent after a good ack;
 * toString prints both in short-prefix reflection style.
 */
package com.garvozo.ignition.alarming.notification.sms.airlink;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public record OutboundSms(String to, String message) {


    @Override
    public String toString() {
        return new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).toString();
    }
}
