/*
 * Adapts TagProviderService2 calls between gateways that run different versions of that service.
 * Incoming invocations and returns pass through unchanged. On the outgoing side, a saveTagConfigs
 * invocation to a peer below version 3, and every return to such a peer, is wrapped in a
 * CodecAdaptation naming a Java serialization codec. While writing, that codec replaces each
 * Parameter with a BasicProperty and each ParameterValue with its plain value. A getProperties
 * return to a peer below version 2 also has its edit rights removed before wrapping.
 */
package com.garvozo.ignition.gateway.tags.distributed;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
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

import org.apache.log4j.Logger;

public class TagProviderService2VersionAdapter extends AbstractServiceVersionAdapter {

    /**
     * Same number as the version declared on TagProviderService2.
     */
    public static final int CURRENT_VERSION = 3;

    @Override
    protected ServiceInvocation adaptIncomingServiceInvocation(int sourceVersion, ServiceInvocation invocation) {
        return invocation;
    }

    @Override
    protected Object adaptOutgoingServiceInvocation(int targetVersion, ServiceInvocation data) {
        Object result = data;
        // The method name is compared case-insensitively. For example, with targetVersion 2,
        // saveTagConfigs is wrapped while read is sent unchanged; with targetVersion 3 nothing is
        // wrapped.
        if (targetVersion < 3 && "saveTagConfigs".equalsIgnoreCase(data.getMethodName())) {
            // The codec is registered with the shared factory before its id is placed in the
            // adaptation.
            MessageCodecFactory.get().registerCodec(V3CODEC);
            result = new CodecAdaptation(V3CODEC.getId(), "_js_", result);
        }
        return result;
    }

    @Override
    protected Object adaptIncomingServiceReturn(int remoteVersion, ServiceInvocation invocation, Object result)
        throws Exception {
        return result;
    }

    @Override
    public Object adaptOutgoingServiceReturn(int targetVersion, ServiceInvocation invocationData, Object result)
        throws Exception {
        // The cast assumes getProperties returned a TagProviderProps. This step runs before the
        // wrap below, so the copy with no edit rights is what gets serialized.
        if (targetVersion < 2 && "getProperties".equalsIgnoreCase(invocationData.getMethodName())) {
            result =
                TagProviderProps.newBuilder()
                .copy((TagProviderProps) result)
                .editRights(EditRights.noRights())
                .build();
        }
        // This applies to every method's return, not just saveTagConfigs. For example, target 1
        // with getProperties takes both branches, target 2 with read takes only this one, and
        // target 3 takes neither.
        if (targetVersion < 3) {
            MessageCodecFactory.get().registerCodec(V3CODEC);
            result = new CodecAdaptation(V3CODEC.getId(), "_js_", result);
        }
        return result;
    }

    /**
     * One static instance is shared by every adaptation and is registered again on each use.
     */
    private static final ParameterVersionJavaSerializationCodec V3CODEC =
        new ParameterVersionJavaSerializationCodec();

    protected static class ParameterVersionJavaSerializationCodec implements MessageCodec {
        public static final String ID = "_js_tps_v3";

        protected static final Logger logger = Logger.getLogger("metro.Codecs.JavaSerializationCodec");

        public String getId() {
            return ID;
        }

        /**
         * The stream is closed in finally before toByteArray is called, so any buffered block data
         * has been flushed into bout by then.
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
            // A value that is not Serializable fails here with a ClassCastException before any
            // bytes are written.
            byte[] dataBytes = serialize((Serializable) data);
            // The check means the string formatting and data.toString() run only when debug
            // logging is on.
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Serialized object into %d bytes: '%s'",
                                           dataBytes.length, data.toString())
                );
            }
            return new ByteArrayInputStream(dataBytes);
        }

        /**
         * No mapping is reversed on read: a stream written by this codec yields BasicProperty
         * objects and plain values where the sender had Parameter and ParameterValue.
         */
        public Object decode(InputStream inputStream) throws Exception {
            ObjectInputStream in = null;
            try {
                in = createObjectInputStream(inputStream);
                return in.readObject();
            } finally {
                IOUtils.closeQuietly(in);
            }
        }

        /**
         * Subclasses can override this hook to supply a different ObjectInputStream.
         */
        protected ObjectInputStream createObjectInputStream(InputStream is) throws IOException {
            return new ObjectInputStream(is);
        }

        @SuppressWarnings("StaticNonFinalUsedInInitialization")
        protected static class CustomObjectOutputStream extends ObjectOutputStream {

            public CustomObjectOutputStream(OutputStream out) throws IOException {
                super(out);
                // Java serialization calls replaceObject only after this is enabled; without it,
                // Parameter and ParameterValue would be written as they are.
                enableReplaceObject(true);
            }

            @SuppressWarnings("IfCanBeSwitch")
            @Override
            protected Object replaceObject(Object obj) throws IOException {
                if (obj instanceof Parameter) {
                    // Only the name is kept, and the property type is always set to Object.class.
                    return new BasicProperty(((Parameter) obj).getName(), Object.class);
                }
                else if (obj instanceof ParameterValue) {
                    return ((ParameterValue) obj).getValue();
                }

                // Any other object falls through to the default replaceObject.
                return super.replaceObject(obj);
            }

        }
    }

}
