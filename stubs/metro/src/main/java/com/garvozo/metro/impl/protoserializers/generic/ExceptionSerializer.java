// Stands in for com.garvozo.metro.impl.protoserializers.generic.ExceptionSerializer of the gateway network library.
package com.garvozo.metro.impl.protoserializers.generic;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.ExceptionProto.ExceptionPB;
import com.garvozo.metro.protocolbuffers.ExceptionProto.StackTraceElementPB;
import com.google.protobuf.Message;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A throwable as its class name, message, stack trace and cause, for protobuf messages and, as a
 * Gson serializer, for JSON. Reading one back makes an instance of the same class where that class
 * is here and takes a message, and otherwise an Exception whose message names the class.
 */
public class ExceptionSerializer implements ProtobufSerializable<Throwable, ExceptionPB>, JsonSerializer<Throwable> {

    @Override
    public ExceptionPB getProtoMsgInstance() {
        return ExceptionPB.getDefaultInstance();
    }

    @Override
    public ExceptionPB toProtobufMessage(Throwable throwable) {
        return toPb(throwable, new IdentityHashMap<>());
    }

    private ExceptionPB toPb(Throwable throwable, Map<Throwable, Boolean> seen) {
        seen.put(throwable, Boolean.TRUE);
        ExceptionPB.Builder builder = ExceptionPB.newBuilder().setClassName(throwable.getClass().getName());
        if (throwable.getMessage() != null) {
            builder.setMessage(throwable.getMessage());
        }
        for (StackTraceElement element : throwable.getStackTrace()) {
            StackTraceElementPB.Builder eb = StackTraceElementPB.newBuilder()
                .setDeclaringClass(element.getClassName())
                .setMethodName(element.getMethodName())
                .setLineNumber(element.getLineNumber());
            if (element.getFileName() != null) {
                eb.setFileName(element.getFileName());
            }
            builder.addStackTrace(eb);
        }
        Throwable cause = throwable.getCause();
        if (cause != null && !seen.containsKey(cause)) {
            builder.setCause(toPb(cause, seen));
        }
        return builder.build();
    }

    @Override
    public Throwable fromProtobufMessage(Message message) {
        ExceptionPB pb = (ExceptionPB) message;
        String text = pb.hasMessage() ? pb.getMessage() : null;
        Throwable cause = pb.hasCause() ? fromProtobufMessage(pb.getCause()) : null;
        Throwable throwable = instantiate(pb.getClassName(), text, cause);
        StackTraceElement[] trace = new StackTraceElement[pb.getStackTraceCount()];
        for (int i = 0; i < trace.length; i++) {
            StackTraceElementPB e = pb.getStackTrace(i);
            trace[i] = new StackTraceElement(e.getDeclaringClass(), e.getMethodName(),
                e.hasFileName() ? e.getFileName() : null, e.getLineNumber());
        }
        throwable.setStackTrace(trace);
        return throwable;
    }

    private static Throwable instantiate(String className, String text, Throwable cause) {
        try {
            Class<?> clazz = Class.forName(className, false, ExceptionSerializer.class.getClassLoader());
            if (Throwable.class.isAssignableFrom(clazz)) {
                try {
                    Constructor<?> c = clazz.getConstructor(String.class, Throwable.class);
                    return (Throwable) c.newInstance(text, cause);
                } catch (NoSuchMethodException e) {
                    Constructor<?> c = clazz.getConstructor(String.class);
                    Throwable t = (Throwable) c.newInstance(text);
                    if (cause != null && t.getCause() == null) {
                        t.initCause(cause);
                    }
                    return t;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError notUsable) {
            // falls through to the generic exception below
        }
        return new Exception(text == null ? className : className + ": " + text, cause);
    }

    @Override
    public JsonElement serialize(Throwable throwable, Type type, JsonSerializationContext context) {
        return toJson(throwable, new IdentityHashMap<>());
    }

    private JsonObject toJson(Throwable throwable, Map<Throwable, Boolean> seen) {
        seen.put(throwable, Boolean.TRUE);
        JsonObject json = new JsonObject();
        json.addProperty("class", throwable.getClass().getName());
        json.addProperty("message", throwable.getMessage());
        JsonArray trace = new JsonArray();
        for (StackTraceElement element : throwable.getStackTrace()) {
            trace.add(element.toString());
        }
        json.add("stackTrace", trace);
        Throwable cause = throwable.getCause();
        if (cause != null && !seen.containsKey(cause)) {
            json.add("cause", toJson(cause, seen));
        }
        return json;
    }
}
