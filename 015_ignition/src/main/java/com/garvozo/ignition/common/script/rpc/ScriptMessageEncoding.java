/*
 * Names the two payload encodings that wrap and unwrap in ScriptMessagingRpc switch on.
 */
package com.garvozo.ignition.common.script.rpc;

public enum ScriptMessageEncoding {
    JavaSerialization,
    Protobuf;

    public static final String MESSAGE_TYPE = "ScriptMessageEncoding";
}
