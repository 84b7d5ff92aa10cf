// Stands in for com.garvozo.metro.impl.protoserializers.AnyArgSerializeBuilder of the gateway network library.
package com.garvozo.metro.impl.protoserializers;

import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AnyOptionalProto.AnyOpt;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.google.protobuf.Any;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Serializes a list of values, each with the serializer registered for its class in the matching
 * list of classes, into Any messages, and names each class by the name it is registered under.
 * A null value becomes an empty Any, or, for optional arguments, an AnyOpt without a value.
 */
public class AnyArgSerializeBuilder {
    private final List<Any> anyArgs;
    private final List<AnyOpt> anyOptArgs;
    private final List<String> stringifiedArgClasses;

    private AnyArgSerializeBuilder(List<Any> anyArgs, List<AnyOpt> anyOptArgs, List<String> classes) {
        this.anyArgs = anyArgs;
        this.anyOptArgs = anyOptArgs;
        this.stringifiedArgClasses = classes;
    }

    public static Builder newBuilder(Logger logger) {
        return new Builder(logger, false);
    }

    /**
     * @param optionalArgs true to build AnyOpt arguments, which can stand for null
     */
    public static Builder newBuilder(Logger logger, boolean optionalArgs) {
        return new Builder(logger, optionalArgs);
    }

    public List<Any> getAnyArgs() {
        return anyArgs;
    }

    public List<AnyOpt> getAnyOptArgs() {
        return anyOptArgs;
    }

    public List<String> getStringifiedArgClasses() {
        return stringifiedArgClasses;
    }

    public static class Builder {
        private final Logger logger;
        private final boolean optionalArgs;
        private List<Class<?>> classes = Collections.emptyList();
        private List<?> args = Collections.emptyList();

        Builder(Logger logger, boolean optionalArgs) {
            this.logger = logger;
            this.optionalArgs = optionalArgs;
        }

        public Builder classes(List<Class<?>> classes) {
            this.classes = classes;
            return this;
        }

        public Builder args(List<?> args) {
            this.args = args;
            return this;
        }

        public AnyArgSerializeBuilder build() throws ProtobufSerializationException {
            if (classes.size() != args.size()) {
                throw new ProtobufSerializationException(
                    "%d argument classes given for %d arguments".formatted(classes.size(), args.size()));
            }
            MetroProtobufRegistry registry = MetroProtobufRegistry.get();
            List<Any> anys = new ArrayList<>(args.size());
            List<AnyOpt> anyOpts = new ArrayList<>(args.size());
            List<String> names = new ArrayList<>(args.size());
            for (int i = 0; i < args.size(); i++) {
                Class<?> declared = classes.get(i);
                Object value = args.get(i);
                Class<?> registered = registry.getRegisteredClassFor(declared);
                if (registered == null) {
                    throw new ProtobufSerializationException(
                        "No protobuf serializer is registered for argument class '%s'".formatted(declared.getName()));
                }
                names.add(registered.getName());
                if (value == null) {
                    anys.add(Any.getDefaultInstance());
                    anyOpts.add(AnyOpt.getDefaultInstance());
                } else {
                    Any any = Any.pack(registry.toMessage(registered, value));
                    anys.add(any);
                    anyOpts.add(AnyOpt.newBuilder().setValue(any).build());
                }
            }
            if (logger != null && logger.isTraceEnabled()) {
                logger.trace("Serialized {} arguments of classes {}", args.size(), names);
            }
            return new AnyArgSerializeBuilder(
                optionalArgs ? List.of() : anys, optionalArgs ? anyOpts : List.of(), names);
        }
    }
}
