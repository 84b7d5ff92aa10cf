/*
 * Immutable sender and decoded text built from a device packet; toString prints both components in
 * short-prefix reflection style for logging.
 */
package com.garvozo.ignition.alarming.notification.sms.airlink;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public record InboundSms(String from, String message) {


    @Override
    public String toString() {
        return new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).toString();
    }

}
