/*
 * Lists the message security modes that connection settings can store.
 */
package com.garvozo.opcua.types.enums;

@Deprecated
public enum MessageSecurityMode {
    Invalid, None, Sign, SignAndEncrypt
}
