/*
 * Translates TagProviderService2 invocations and return values between this gateway's version 5
 * and older peers. Incoming calls from peers below version 4 gain the SecurityContext argument and
 * SecurityTagPath arrays the current interface expects. Outgoing calls to such peers lose them
 * again. Below version 3, outgoing calls to saveTagConfigs and all returns are wrapped in a
 * CodecAdaptation naming a Java serialization codec that writes parameter objects in their older
 * form. Each adaptation is chosen by peer version and method name.
 */
package com.garvozo.ignition.gateway.tags.distributed;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.SecurityTagPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.metro.api.MessageCodec;
import com.garvozo.metro.api.codecs.CodecAdaptation;
import com.garvozo.metro.api.codecs.MessageCodecFactory;
import com.garvozo.metro.api.versioning.AbstractServiceVersionAdapter;
import com.garvozo.metro.impl.services.ServiceInvocation;
import com.garvozo.metro.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

public class TagProviderService2VersionAdapter extends AbstractServiceVersionAdapter {

    /**
     * Matches the version declared on TagProviderService2.
     */
    public static final int CURRENT_VERSION = 5;
    /**
     * One shared codec instance, registered with MessageCodecFactory each time an adaptation wraps
     * a value in it.
     */
    private static final ParameterVersionJavaSerializationCodec V3CODEC = new ParameterVersionJavaSerializationCodec();
    /**
     * Each listed method's current signature ends with a SecurityContext, which is why appending
     * or dropping the last argument is enough.
     */
    private static final Set<String> VERSION_4_SECURITY_CONTEXT_METHODS = Set.of("read",
                                                                                      "write",
                                                                                      "browse",
                                                                                      "saveTagConfigs",
                                                                                      "moveTags",
                                                                                      "removeTagConfigs",
                                                                                      "importTagsAsync");

    @Override
    protected ServiceInvocation adaptIncomingServiceInvocation(int sourceVersion, ServiceInvocation serviceInvocation) {
        // Only calls from peers below version 4 need rewriting, since newer callers already match
        // the interface.
        if (sourceVersion < 4) {
            if (VERSION_4_SECURITY_CONTEXT_METHODS.contains(serviceInvocation.getMethodName())) {
                serviceInvocation = addSecurityContext(serviceInvocation);
            }

            // modifySubscription takes no context, so it gets its own conversion of the path
            // arrays instead.
            if ("modifySubscription".equals(serviceInvocation.getMethodName())) {
                serviceInvocation = convertTagPathToSecured(serviceInvocation);
            }
        }
        return serviceInvocation;
    }

    private ServiceInvocation addSecurityContext(ServiceInvocation serviceInvocation) {
        // The argument type and the null value are appended together, so the types and values stay
        // aligned and the callee receives a null context.
        return serviceInvocation.modifyArguments(
            ArrayUtils.add(serviceInvocation.getArgTypes(), SecurityContext.class),
            ArrayUtils.add(serviceInvocation.getArguments(), null)
        );
    }

    private ServiceInvocation convertTagPathToSecured(ServiceInvocation serviceInvocation) {
        Class<?>[] argTypes = serviceInvocation.getArgTypes();
        // Positions 3 and 4 are added and removed, after subscriptionMode, subscriptionName and
        // crc.
        argTypes[3] = SecurityTagPath[].class;
        argTypes[4] = SecurityTagPath[].class;

        Object[] arguments = serviceInvocation.getArguments();
        // A null array stays null. Otherwise each TagPath is wrapped with a null second argument,
        // so two added paths become two SecurityTagPath entries.
        TagPath[] addedArg = arguments[3] != null ? (TagPath[]) arguments[3] : null;
        if (addedArg != null) {
            arguments[3] = Stream.of(addedArg)
                .map(tagPath -> new SecurityTagPath(tagPath, null))
                .toArray(SecurityTagPath[]::new);
        }
        TagPath[] removedArg = arguments[4] != null ? (TagPath[]) arguments[4] : null;
        if (removedArg != null) {
            arguments[4] = Stream.of(removedArg)
                .map(tagPath -> new SecurityTagPath(tagPath, null))
                .toArray(SecurityTagPath[]::new);
        }

        return serviceInvocation.modifyArguments(
            argTypes,
            arguments
        );
    }

    @Override
    protected Object adaptOutgoingServiceInvocation(int targetVersion, ServiceInvocation data) {
        // Returning null replaces the whole invocation, and the remaining steps are skipped.
        if (targetVersion < 5) {
            if ("getTagCount".equals(data.getMethodName())) {
                return null;
            }
        }
        // The later steps build on result, so a wrapped invocation for saveTagConfigs already
        // lacks its context.
        Object result = data;

        // Methods without a SecurityContext pass through unchanged.
        if (targetVersion < 4) {
            result = removeSecurityContext(data);
        }

        if (targetVersion < 3) {
            if ("saveTagConfigs".equalsIgnoreCase(data.getMethodName())) {
                // The codec is registered before wrapping so it can be found by the id the
                // CodecAdaptation carries alongside the string _js_ and the already adapted
                // invocation.
                MessageCodecFactory.get().registerCodec(V3CODEC);
                result = new CodecAdaptation(V3CODEC.getId(), "_js_", result);
            }
        }

        // This starts from data, not result, which matches here because modifySubscription has no
        // SecurityContext, so the removal step left it unchanged.
        if (targetVersion < 4 && "modifySubscription".equals(data.getMethodName())) {
            result = convertSecuredToTagPath(data);
        }

        return result;
    }

    private Object convertSecuredToTagPath(ServiceInvocation serviceInvocation) {
        Class<?>[] argTypes = serviceInvocation.getArgTypes();
        argTypes[3] = TagPath[].class;
        argTypes[4] = TagPath[].class;

        Object[] arguments = serviceInvocation.getArguments();
        // getPath unwraps each entry back to a plain TagPath, and null arrays stay null.
        SecurityTagPath[] addedArg = arguments[3] != null ? (SecurityTagPath[]) arguments[3] : null;
        if (addedArg != null) {
            arguments[3] = Stream.of(addedArg)
                .map(SecurityTagPath::getPath)
                .toArray(TagPath[]::new);
        }
        SecurityTagPath[] removedArg = arguments[4] != null ? (SecurityTagPath[]) arguments[4] : null;
        if (removedArg != null) {
            arguments[4] = Stream.of(removedArg)
                .map(SecurityTagPath::getPath)
                .toArray(TagPath[]::new);
        }

        return serviceInvocation.modifyArguments(
            argTypes,
            arguments
        );
    }

    private ServiceInvocation removeSecurityContext(ServiceInvocation data) {
        Class<?>[] argTypes = data.getArgTypes();

        // A value of -1 means no SecurityContext parameter was found. The loop stops at the first
        // assignable type, so at most one argument is removed.
        int securityContextIndex = -1;
        for (int i = 0; i < argTypes.length; i++) {
            if (SecurityContext.class.isAssignableFrom(argTypes[i])) {
                securityContextIndex = i;
                break;
            }
        }
        if (securityContextIndex >= 0) {
            // Removing the type and the value at the same index keeps the arrays aligned. For
            // example, write's types List, List, SecurityContext become List, List.
            return data.modifyArguments(
                ArrayUtils.remove(data.getArgTypes(), securityContextIndex),
                ArrayUtils.remove(data.getArguments(), securityContextIndex)
            );
        }
        return data;
    }

    @Override
    protected Object adaptIncomingServiceReturn(int remoteVersion, ServiceInvocation invocation, Object result) throws Exception {
        // Returns arriving from other peers pass through unchanged.
        return result;
    }

    @Override
    public Object adaptOutgoingServiceReturn(int targetVersion, ServiceInvocation invocationData, Object result) throws Exception {
        if (targetVersion < 2) {
            if ("getProperties".equalsIgnoreCase(invocationData.getMethodName())) {
                // Copies every other property and replaces only the edit rights.
                result = TagProviderProps.newBuilder().copy((TagProviderProps) result).editRights(EditRights.noRights())
                    .build();
            }
        }

        // Applies to every method's return value for peers below version 3, after any
        // getProperties rewrite.
        if (targetVersion < 3) {
            MessageCodecFactory.get().registerCodec(V3CODEC);
            result = new CodecAdaptation(V3CODEC.getId(), "_js_", result);
        }

        return result;
    }

    protected static class ParameterVersionJavaSerializationCodec implements MessageCodec {
        public static final String ID = "_js_tps_v3";
        protected static final Logger logger = Logger.getLogger("metro.Codecs.JavaSerializationCodec");

        public ParameterVersionJavaSerializationCodec() {
        }

        public String getId() {
            return ID;
        }

        /**
         * Writing through CustomObjectOutputStream rewrites parameter objects as they are
         * serialized. The stream is closed even when writeObject fails, and the bytes are read
         * only afterwards.
         */
        protected byte[] serialize(Serializable object) throws IOException {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;

            try {
                oos = new CustomObjectOutputStream(bout);
                oos.writeObject(object);
            } finally {
                IOUtils.closeQuietly(oos);
            }

            return bout.toByteArray();
        }

        public InputStream encode(Object data) throws Exception {
            // Data that is not Serializable fails this cast with ClassCastException.
            byte[] dataBytes = this.serialize((Serializable) data);
            // The check means toString is called on the data only when debug logging is on.
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Serialized object into %d bytes: '%s'", dataBytes.length, data.toString()));
            }

            return new ByteArrayInputStream(dataBytes);
        }

        /**
         * Reads with a plain ObjectInputStream, so values this codec encoded come back as
         * BasicProperty objects and bare values.
         */
        public Object decode(InputStream inputStream) throws Exception {
            ObjectInputStream in = null;

            Object decoded;
            try {
                in = this.createObjectInputStream(inputStream);
                decoded = in.readObject();
            } finally {
                IOUtils.closeQuietly(in);
            }

            return decoded;
        }

        /**
         * The input stream decode uses is created here, so a subclass can override how decoding
         * reads.
         */
        protected ObjectInputStream createObjectInputStream(InputStream is) throws IOException {
            return new ObjectInputStream(is);
        }

        /**
         * Writes parameters in the older form: a {@link Parameter} becomes a plain {@link BasicProperty} and a
         * {@link ParameterValue} becomes its bare value.
         */
        protected static class CustomObjectOutputStream extends ObjectOutputStream {
            public CustomObjectOutputStream(OutputStream out) throws IOException {
                super(out);
                // ObjectOutputStream calls replaceObject only when replacement is enabled, so
                // without this line no parameters would be rewritten.
                this.enableReplaceObject(true);
            }

            @Override
            protected Object replaceObject(Object obj) throws IOException {
                if (obj instanceof Parameter) {
                    // Only the name is kept, with Object as the property type.
                    return new BasicProperty(((Parameter) obj).getName(), Object.class);
                } else if (obj instanceof ParameterValue) {
                    // The wrapped value is written in place of its ParameterValue.
                    return ((ParameterValue) obj).getValue();
                } else {
                    return super.replaceObject(obj);
                }
            }
        }
    }
}
