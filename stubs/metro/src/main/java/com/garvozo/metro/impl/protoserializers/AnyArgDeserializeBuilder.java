// Stands in for com.garvozo.metro.impl.protoserializers.AnyArgDeserializeBuilder of the gateway network library.
package com.garvozo.metro.impl.protoserializers;

import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.protocolbuffers.AnyOptionalProto.AnyOpt;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.google.protobuf.Any;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * The reverse of {@link AnyArgSerializeBuilder}: turns Any (or AnyOpt) messages back into values,
 * each with the serializer registered for its class, the classes given as classes or by their
 * registered names. An empty Any, or an AnyOpt without a value, gives null.
 */
public class AnyArgDeserializeBuilder {
    private final List<Object> args;

    private AnyArgDeserializeBuilder(List<Object> args) {
        this.args = args;
    }

    public static Builder newBuilder(Logger logger) {
        return new Builder(logger);
    }

    public List<Object> getArgs() {
        return args;
    }

    public static class Builder {
        private final Logger logger;
        private List<Any> anyArgs;
        private List<AnyOpt> anyOptArgs;
        private List<Class<?>> argClasses;
        private List<String> stringifiedArgClasses = Collections.emptyList();

        Builder(Logger logger) {
            this.logger = logger;
        }

        public Builder anyArgs(List<Any> anyArgs) {
            this.anyArgs = anyArgs;
            return this;
        }

        public Builder anyArgsOpt(List<AnyOpt> anyOptArgs) {
            this.anyOptArgs = anyOptArgs;
            return this;
        }

        public Builder argClasses(List<Class<?>> argClasses) {
            this.argClasses = argClasses;
            return this;
        }

        public Builder stringifiedArgClasses(List<String> classNames) {
            this.stringifiedArgClasses = classNames;
            return this;
        }

        public AnyArgDeserializeBuilder build() throws ProtobufDeserializationException {
            MetroProtobufRegistry registry = MetroProtobufRegistry.get();
            List<Any> anys = new ArrayList<>();
            if (anyOptArgs != null) {
                for (AnyOpt opt : anyOptArgs) {
                    anys.add(opt.hasValue() ? opt.getValue() : null);
                }
            } else if (anyArgs != null) {
                anys.addAll(anyArgs);
            }
            List<Class<?>> classes = argClasses;
            if (classes == null) {
                classes = new ArrayList<>(stringifiedArgClasses.size());
                for (String name : stringifiedArgClasses) {
                    try {
                        classes.add(registry.getJavaClassFor(name));
                    } catch (SerializableNotFoundException e) {
                        throw new ProtobufDeserializationException(e);
                    }
                }
            }
            if (classes.size() != anys.size()) {
                throw new ProtobufDeserializationException(
                    "%d argument classes given for %d arguments".formatted(classes.size(), anys.size()));
            }
            List<Object> values = new ArrayList<>(anys.size());
            for (int i = 0; i < anys.size(); i++) {
                Any any = anys.get(i);
                boolean isNull = any == null || any.getTypeUrl().isEmpty();
                values.add(isNull ? null : registry.fromAny(classes.get(i), any));
            }
            if (logger != null && logger.isTraceEnabled()) {
                logger.trace("Deserialized {} arguments of classes {}", values.size(), classes);
            }
            return new AnyArgDeserializeBuilder(values);
        }
    }
}
