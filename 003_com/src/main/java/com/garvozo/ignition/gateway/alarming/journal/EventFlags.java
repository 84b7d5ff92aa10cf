package com.garvozo.ignition.gateway.alarming.journal;

/**
 * A place to put constants for raw event state flags.
 * 
 *
 */
public class EventFlags {
    /**
     * Bit values for the flags mask of storeRawEvent; each is a distinct power of two so they can
     * be combined with OR, e.g. SYSTEM_EVENT_FLAG | IS_ACKED_FLAG = 9.
     */
    public static final int SYSTEM_EVENT_FLAG = 1;
    public static final int SHELVED_EVENT_FLAG = 2;
    public static final int SYSTEM_ACK_FLAG = 4;
    public static final int IS_ACKED_FLAG = 8;
    public static final int IS_CLEAR_FLAG = 16;
    
    /** This class is not meant to be instantiated */
    private EventFlags() {}
}
