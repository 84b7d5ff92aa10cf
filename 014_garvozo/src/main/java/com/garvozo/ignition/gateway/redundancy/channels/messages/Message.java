/*
 * Base serializable message carrying a single integer id that tells the receiver which kind of
 * message it is. Subclasses fix the id by passing one of the MSGID_ constants to the constructor
 * and add their own payload fields. A static table built by reflection maps each constant's value
 * back to its name so toString can print readable ids.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the parent object of the family of messages that will coordinate between the client and slave in a
 * redundant pair.
 */

public class Message implements Serializable {
    /**
     * Filled once in the static block and read only by toString.
     */
    private static final Map<Integer, String> msgNames;

    // maps each MSGID_ constant value to its name without the prefix, for toString()
    static {
        // The MSGID_ constants are compile-time constants, so getInt already sees their values
        // here even though they are declared below this block.
        Field[] fields = Message.class.getFields();
        msgNames = new HashMap<Integer, String>();
        try {
            for (Field f : fields) {
                if (f.getName().startsWith("MSGID_")) {
                    // Static fields need no instance, hence the null receiver.
                    Integer val = f.getInt(null);
                    // Six characters strip the MSGID_ prefix, so MSGID_TIMESYNC is stored under
                    // key 5 as TIMESYNC.
                    msgNames.put(val, f.getName().substring(6));
                }
            }
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }

    public static final int MSGID_PING_HELLO = 1;
    public static final int MSGID_GOODBYE = 2;
    public static final int MSGID_REJECTED = 3;
    public static final int MSGID_RESP_ERROR = 4;
    public static final int MSGID_TIMESYNC = 5;
    public static final int MSGID_SERVERSTARTTIME = 6;
    public static final int MSGID_CLIENT_HAPPY = 7;
    public static final int MSGID_RESP_OK = 10;
    public static final int MSGID_HANDSHAKE_HELLO = 20;
    public static final int MSGID_PING_CUR_STATE = 50;
    public static final int MSGID_MODULE_INFO = 75;
    public static final int MSGID_SYSTEM_MAP = 76;

    public static final int MSGID_CUR_DB_VERSION = 100;
    public static final int MSGID_VERSION_OK = 101;
    public static final int MSGID_VERSION_BAD_RESTORE = 102;
    public static final int MSGID_VERSION_UPDATE_TASK = 103;
    public static final int MSGID_RESTORE_INFO = 104;
    public static final int MSGID_VERSION_BAD_INCOMPATIBLE = 107;
    public static final int MSGID_REQ_RESTORE_DATA = 108;
    public static final int MSGID_REQ_RESTORE_FULL = 109;

    public static final int MSGID_NODE_INFO = 105;
    public static final int MSGID_NODE_INFO_REQ = 106;

    public static final int MSGID_NODE_ACTIVITY_LEVEL = 150;
    public static final int MSGID_NODE_ACTIVITY_LEVEL_REQUEST = 151;

    public static final int MSGID_PROTOCOL_ERR = 200;

    public static final int MSGID_RTSYNC_MSG = 300;
    public static final int MSGID_RTSYNC_OK = 301;
    public static final int MSGID_RTSYNC_XFER_FULL = 310;
    public static final int MSGID_RTSYNC_XFER_UPDATE = 311;


    private static final long serialVersionUID = 1L;
    private int msgId;

    /**
     * Leaves msgId at 0, which no MSGID_ constant uses, so toString prints [id=0] until setMsgId
     * is called.
     */
    public Message() {
    }

    public Message(int msgId) {
        this.msgId = msgId;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    @Override
    public String toString() {
        // Known ids print with their name, e.g. id 5 gives [TIMESYNC, id=5]; an id not in the
        // table, such as 999, gives [id=999].
        if (msgNames != null && msgNames.containsKey(msgId)) {
            return String.format("[%s, id=%d]", msgNames.get(msgId), msgId);
        }
        return String.format("[id=%d]", msgId);
    }

}
