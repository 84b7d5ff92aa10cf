/*
 * Carries one SystemMap under MSGID_SYSTEM_MAP; the field is package-private and stays null when
 * the no-arg constructor is used.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages;

import com.garvozo.ignition.gateway.web.models.SystemMap;

public class SystemMapMessage extends Message {
    private static final long serialVersionUID = 1L;

    SystemMap map;

    public SystemMapMessage() {
        super(Message.MSGID_SYSTEM_MAP);
    }

    public SystemMapMessage(SystemMap map) {
        super(Message.MSGID_SYSTEM_MAP);
        this.map = map;
    }

    public SystemMap getMap() {
        return map;
    }

    public void setMap(SystemMap value) {
        map = value;
    }

}
