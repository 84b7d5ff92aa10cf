package com.garvozo.ignition.common.rpc.proto.gen;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read access shared by Error and its builder; field numbers fix the wire layout and must not
 * change.
 */
public interface ErrorOrBuilder extends
        MessageOrBuilder {

    /**
     * <code>string message = 1;</code>
     * @return The message.
     */
    String getMessage();

    /**
     * <code>string message = 1;</code>
     * @return The bytes for message.
     */
    ByteString getMessageBytes();

    /**
     * <code>string class_name = 2;</code>
     * @return The className.
     */
    String getClassName();

    /**
     * <code>string class_name = 2;</code>
     * @return The bytes for className.
     */
    ByteString getClassNameBytes();

    /**
     * <code>repeated .ignition.rpc.Error.StackTrace stacktrace = 3;</code>
     */
    List<Error.StackTrace>
            getStacktraceList();

    /**
     * <code>repeated .ignition.rpc.Error.StackTrace stacktrace = 3;</code>
     */
    Error.StackTrace getStacktrace(int index);

    /**
     * <code>repeated .ignition.rpc.Error.StackTrace stacktrace = 3;</code>
     */
    int getStacktraceCount();

    /**
     * <code>repeated .ignition.rpc.Error.StackTrace stacktrace = 3;</code>
     */
    List<? extends Error.StackTraceOrBuilder>
            getStacktraceOrBuilderList();

    /**
     * <code>repeated .ignition.rpc.Error.StackTrace stacktrace = 3;</code>
     */
    Error.StackTraceOrBuilder getStacktraceOrBuilder(
            int index);

    /**
     * <code>optional int32 error_number = 4;</code>
     * @return Whether the errorNumber field is set.
     */
    boolean hasErrorNumber();

    /**
     * <code>optional int32 error_number = 4;</code>
     * @return The errorNumber.
     */
    int getErrorNumber();

    /**
     * <code>optional .ignition.rpc.Error cause = 5;</code>
     * @return Whether the cause field is set.
     */
    boolean hasCause();

    /**
     * <code>optional .ignition.rpc.Error cause = 5;</code>
     * @return The cause.
     */
    Error getCause();

    /**
     * <code>optional .ignition.rpc.Error cause = 5;</code>
     */
    ErrorOrBuilder getCauseOrBuilder();
}
