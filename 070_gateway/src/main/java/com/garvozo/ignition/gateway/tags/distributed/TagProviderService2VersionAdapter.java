/*
 * Adapts tag provider service calls and their return values between this service version and older
 * peers. Invocations coming in from older callers gain the SecurityContext arguments and
 * SecurityTagPath types that later versions expect. Invocations and returns going out to older
 * targets lose those arguments, or are wrapped in CodecAdaptation objects. Each wrapper names a
 * codec that is registered with MessageCodecFactory just before use, and wrappers nest, so the
 * last check applied becomes the outermost codec. The nested codecs use Java serialization, either
 * with replaceObject hooks or with a byte-level patch of the serialized stream.
 */
package com.garvozo.ignition.gateway.tags.distributed;

import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.document.ExtendedDocument;
import com.garvozo.ignition.common.document.ExtendedDocumentArray;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.MemoryTagValuePersistence;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.SecurityTagPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.query.TagQuery;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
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
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * Every version check uses a strict less-than, so a peer at exactly a threshold version takes the
 * current path with no adaptation.
 */
public class TagProviderService2VersionAdapter extends AbstractServiceVersionAdapter {
    /**
     * The highest threshold in the adapt methods is "below 9", so a peer that reports 9 passes
     * through all four of them unchanged.
     */
    public static final int CURRENT_VERSION = 9;


    /**
     * Used only for targets below 3: for outgoing saveTagConfigs invocations and for every
     * outgoing return.
     */
    private static final ParameterVersionJavaSerializationCodec V3CODEC = new ParameterVersionJavaSerializationCodec();
    /**
     * Each codec instance below is shared and is registered with the factory again every time a
     * message needs it.
     */
    public static final ExtendedDocumentCodec EXT_DOC_CODEC = new ExtendedDocumentCodec();
    public static final MemoryTagPersistenceCodec MEMORY_TAG_PERSISTENCE_CODEC = new MemoryTagPersistenceCodec();
    /**
     * Receives the invocation's argument array and yields the Version of the query's property
     * condition. It yields null when there are fewer than two arguments, when the second argument
     * is not a TagQueryFilter, when there is no query, or when there is no PROPERTIES condition;
     * in each of those cases the serialized bytes are left unpatched.
     */
    public static final MessageCodec SUB_PROP_CODEC = new SubPropertyConditionSerializationCodec((args) -> {
        if (args.length > 1 && args[1] instanceof TagQueryFilter) {
            // Use the version reported by the query's property condition, if there is one
            TagQuery query = ((TagQueryFilter) args[1]).getQuery();
            if (query != null) {
                PropertyCondition props = query.getConditionFor(TagQuery.PROPERTIES);
                if (props != null) {
                    return props.getVersion();
                }
            }
        }
        return null;
    });

    /**
     * Methods that take an optional {@link SecurityContext} argument, added at v4.
     */
    private static final Set<String> VERSION_4_SECURITY_CONTEXT_METHODS = Set.of(
        "read",
        "write",
        "browse",
        "saveTagConfigs",
        "moveTags",
        "removeTagConfigs",
        "importTagsAsync"
    );

    /**
     * Tag group methods that take a {@link SecurityContext} argument, added at v8.
     */
    private static final Set<String> VERSION_8_SECURITY_CONTEXT_METHODS = Set.of(
        "saveTagGroups",
        "removeTagGroups"
    );

    @Override
    protected ServiceInvocation adaptIncomingServiceInvocation(int sourceVersion, ServiceInvocation invocation) {
        // Returns early, so a tag group call from a source below 4 skips the v4 block. The two
        // method sets do not overlap, so nothing is lost. Example: source 3 saveTagGroups gets the
        // system context; source 3 read gets a null context.
        if (sourceVersion < 8 && VERSION_8_SECURITY_CONTEXT_METHODS.contains(invocation.getMethodName())) {
            return addSecurityContext(invocation, SecurityContext.systemContext());
        }
        // Older callers send modifySubscription with plain TagPath arrays and the read/write
        // family without a context, so both are rebuilt here into the current signatures.
        if (sourceVersion < 4) {
            if (VERSION_4_SECURITY_CONTEXT_METHODS.contains(invocation.getMethodName())) {
                // add null security context arg
                invocation = addSecurityContext(invocation, null);
            }

            if ("modifySubscription".equals(invocation.getMethodName())) {
                // older versions send plain TagPaths, so wrap them in SecurityTagPaths
                invocation = convertTagPathToSecured(invocation);
            }
        }

        return invocation;
    }

    /**
     * Appends the SecurityContext type and value after all existing arguments, so the context
     * always becomes the last parameter. A null context still adds the slot, which keeps the
     * argument count matching the current method signature.
     */
    private ServiceInvocation addSecurityContext(ServiceInvocation invocation, @Nullable SecurityContext context) {
        return invocation.modifyArguments(
            ArrayUtils.add(invocation.getArgTypes(), SecurityContext.class),
            ArrayUtils.add(invocation.getArguments(), context) );
    }

    /**
     * Assumes modifySubscription carries the added paths at index 3 and the removed paths at index
     * 4, each either a TagPath array or null. The types at both slots are changed even when an
     * argument is null. Both arrays are written into before being passed to modifyArguments.
     */
    private ServiceInvocation convertTagPathToSecured(ServiceInvocation invocation) {
        Class<?>[] argTypes = invocation.getArgTypes();
        argTypes[3] = SecurityTagPath[].class;
        argTypes[4] = SecurityTagPath[].class;

        Object[] arguments = invocation.getArguments();
        TagPath[] added = (arguments[3] != null) ? (TagPath[]) arguments[3] : null;
        if (added != null) {
            // Each path is wrapped with a null security part. Example: two added paths give a
            // SecurityTagPath array of length 2 in the same order.
            arguments[3] = Stream.of(added).map((tagPath) -> new SecurityTagPath(tagPath, null)).toArray((a) -> new SecurityTagPath[a]);
        }
        TagPath[] removed = (arguments[4] != null) ? (TagPath[]) arguments[4] : null;
        if (removed != null) {
            arguments[4] = Stream.of(removed).map((tagPath) -> new SecurityTagPath(tagPath, null)).toArray((a) -> new SecurityTagPath[a]);
        }

        return invocation.modifyArguments(argTypes, arguments);
    }

    @Override
    protected Object adaptOutgoingServiceInvocation(int targetVersion, ServiceInvocation data) {
        // Targets below 5 get null instead of an adapted getTagCount invocation, and targets below
        // 6 get null for query, before any codec wrapping happens.
        if (targetVersion < 5 && "getTagCount".equals(data.getMethodName())) {
            return null;
        }

        if (targetVersion < 6 && "query".equals(data.getMethodName())) {
            return null;
        }

        // The two flags cover disjoint method sets. At most one applies, and removeSecurityContext
        // drops only one argument.
        boolean removeSCTagMethod = targetVersion < 4 && VERSION_4_SECURITY_CONTEXT_METHODS.contains(data.getMethodName());
        boolean removeSCTagGroupMethod = targetVersion < 8 && VERSION_8_SECURITY_CONTEXT_METHODS.contains(data.getMethodName());
        // If a security context was added to this call in a later service version, we need to remove it if targeting
        //  an older version of the backend.
        Object result = (removeSCTagMethod || removeSCTagGroupMethod) ? removeSecurityContext(data) : data;

        // targets before v8 get extended documents sent through the extended document codec
        if (targetVersion < 8) {
            // Registration has to come before wrapping, because the CodecAdaptation refers to the
            // codec only by its id.
            MessageCodecFactory.get().registerCodec(EXT_DOC_CODEC);
            result = new CodecAdaptation(EXT_DOC_CODEC.getId(), "_js_", result);
        }

        // Matches the method name regardless of case. When it applies, V3CODEC wraps the
        // extended-document adaptation already built for targets below 8, so V3CODEC is the outer
        // layer.
        if (targetVersion < 3 && "saveTagConfigs".equalsIgnoreCase(data.getMethodName())) {
            MessageCodecFactory.get().registerCodec(V3CODEC);
            result = new CodecAdaptation(V3CODEC.getId(), "_js_", result);
        }

        // Replaces result with a new invocation built from data, whose indices 3 and 4 hold plain
        // TagPath arrays.
        if (targetVersion < 4 && "modifySubscription".equals(data.getMethodName())) {
            // Secured TagPaths are converted to unsecured TagPaths
            result = convertSecuredToTagPath(data);
        }

        // Only target 6 reaches this branch for query, because targets below 6 returned null
        // above. Example: target 6 query gives SUB_PROP_CODEC wrapping EXT_DOC_CODEC wrapping the
        // unchanged invocation.
        if (targetVersion < 7 && "query".equals(data.getMethodName())) {
            MessageCodecFactory.get().registerCodec(SUB_PROP_CODEC);
            result = new CodecAdaptation(SUB_PROP_CODEC.getId(), "_js_", result);
        }

        return result;
    }

    /**
     * The inverse of convertTagPathToSecured. getPath keeps the plain path and drops the security
     * part. A null array stays null, but its declared type still becomes TagPath array.
     */
    private Object convertSecuredToTagPath(ServiceInvocation invocation) {
        Class<?>[] argTypes = invocation.getArgTypes();
        argTypes[3] = TagPath[].class;
        argTypes[4] = TagPath[].class;

        Object[] arguments = invocation.getArguments();
        SecurityTagPath[] added = (arguments[3] != null) ? (SecurityTagPath[]) arguments[3] : null;
        if (added != null) {
            arguments[3] = Stream.of(added).map(SecurityTagPath::getPath).toArray((a) -> new TagPath[a]);
        }
        SecurityTagPath[] removed = (arguments[4] != null) ? (SecurityTagPath[]) arguments[4] : null;
        if (removed != null) {
            arguments[4] = Stream.of(removed).map(SecurityTagPath::getPath).toArray((a) -> new TagPath[a]);
        }

        return invocation.modifyArguments(argTypes, arguments);
    }

    /**
     * Drops only the first argument whose declared type is SecurityContext or a subtype of it.
     * Other arguments keep their order, shifted down by one. If no such type is found, the
     * invocation is returned unchanged.
     */
    private ServiceInvocation removeSecurityContext(ServiceInvocation data) {
        Class<?>[] argTypes = data.getArgTypes();
        int securityContextIndex = -1;
        // The search uses the declared argument types, not the values, so a null context passed as
        // an argument is still found and removed.
        for (int i = 0; i < argTypes.length;i++) {
            if(SecurityContext.class.isAssignableFrom(argTypes[i])) {
                securityContextIndex = i;
                break;
            }
        }

        if (securityContextIndex >= 0) {
            return data.modifyArguments(
                ArrayUtils.remove(data.getArgTypes(), securityContextIndex),
                ArrayUtils.remove(data.getArguments(), securityContextIndex));
        } else {
            return data;
        }
    }


    @Override
    protected Object adaptIncomingServiceReturn(int remoteVersion, ServiceInvocation invocation, Object result) {
        // Returns from older peers need no adaptation, so the result passes through as received.
        return result;
    }

    @Override
    public Object adaptOutgoingServiceReturn(int targetVersion, ServiceInvocation invocationData,
            Object result) {

        // The cast requires that getProperties returns a TagProviderProps. The builder copies
        // every property, then overrides only the edit rights with noRights.
        if (targetVersion < 2 && "getProperties".equalsIgnoreCase(invocationData.getMethodName())) {
            // targets before v2 get the provider properties with no edit rights
            result = TagProviderProps.newBuilder()
                    .copy((TagProviderProps) result)
                    .editRights(EditRights.noRights())
                    .build();
        }

        // Wrappers nest, with MEMORY_TAG_PERSISTENCE_CODEC innermost, then EXT_DOC_CODEC, then
        // V3CODEC outermost. Example: target 1 getProperties becomes V3(EXT(MEM(props with no edit
        // rights))). Target 8 gets only the MEM layer.
        if (targetVersion < 9) {
            MessageCodecFactory.get().registerCodec(MEMORY_TAG_PERSISTENCE_CODEC);
            result = new CodecAdaptation(MEMORY_TAG_PERSISTENCE_CODEC.getId(), "_js_", result);
        }

        // targets before v8 get extended documents sent through the extended document codec
        if (targetVersion < 8) {
            MessageCodecFactory.get().registerCodec(EXT_DOC_CODEC);
            result = new CodecAdaptation(EXT_DOC_CODEC.getId(), "_js_", result);
        }

        if (targetVersion < 3) {
            MessageCodecFactory.get().registerCodec(V3CODEC);
            result = new CodecAdaptation(V3CODEC.getId(), "_js_", result);
        }

        return result;
    }




    /**
     * Java serialization codec. Replaces {@link Parameter} objects with {@link BasicProperty} and
     * {@link ParameterValue} objects with their values.
     */
    protected static class ParameterVersionJavaSerializationCodec implements MessageCodec {
        public static final String ID = "_js_tps_v3";

        @Override
        public String getId() {
            return ID;
        }

        /**
         * Serializes through the replacing stream into memory. The stream is closed quietly in
         * finally, and the array is read afterwards so that every buffered byte is included.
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

        /**
         * Requires data to be Serializable, otherwise the cast throws. The formatted debug message
         * is built only when debug logging is on.
         */
        public InputStream encode(Object data) throws Exception {
            byte[] dataBytes = serialize((Serializable) data);
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Serialized object into %d bytes: '%s'", dataBytes.length,
                        data));
            }
            return new ByteArrayInputStream(dataBytes);
        }

        /**
         * Decoding uses a plain ObjectInputStream with no replacement step, so it reads back
         * whatever substitute objects the encoder wrote.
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

        protected ObjectInputStream createObjectInputStream(InputStream is) throws IOException {
            return new ObjectInputStream(is);
        }

        /**
         * This subclass exists for its {@link #replaceObject(Object)} implementation
         */
        protected static class CustomObjectOutputStream extends ObjectOutputStream {


            public CustomObjectOutputStream(OutputStream out) throws IOException {
                super(out);
                // Java serialization calls replaceObject only after enableReplaceObject(true), so
                // without this line the Parameter substitutions would never run.
                enableReplaceObject(true);
            }

            @Override
            protected Object replaceObject(Object obj) throws IOException {
                if (obj instanceof Parameter) {
                    // The replacement keeps only the parameter name and declares its type as
                    // Object, so any other Parameter state is not written.
                    return new BasicProperty<>(((Parameter) obj).getName(), Object.class);
                } else if (obj instanceof ParameterValue) {
                    // The ParameterValue wrapper is replaced by its held value, so the reader sees
                    // the bare value.
                    return ((ParameterValue) obj).getValue();
                } else {
                    return super.replaceObject(obj);
                }
            }
        }

        /**
         * A logger shared by every instance of this codec.
         */
        protected static final Logger logger = Logger.getLogger("metro.Codecs.JavaSerializationCodec");
    }


    /**
     * Java serialization codec that serializes deep copies of {@link ExtendedDocument} and
     * {@link ExtendedDocumentArray} objects.
     */
    public static class ExtendedDocumentCodec implements MessageCodec {
        public static final String ID = "_js_tps_ext_doc";

        @Override
        public String getId() {
            return ID;
        }

        /**
         * Unlike the other codecs, this one writes no debug log when encoding.
         */
        public InputStream encode(Object data) throws Exception {
            byte[] dataBytes = serialize((Serializable) data);
            return new ByteArrayInputStream(dataBytes);
        }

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
         * Same in-memory serialization as the Parameter codec, but the replacing stream here
         * substitutes deep copies of documents.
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

        protected ObjectInputStream createObjectInputStream(InputStream is) throws IOException {
            return new ObjectInputStream(is);
        }

        protected static class CustomObjectOutputStream extends ObjectOutputStream {
            public CustomObjectOutputStream(OutputStream out) throws IOException {
                super(out);
                // Required so that replaceObject is actually called for each object written.
                enableReplaceObject(true);
            }

            @Override
            protected Object replaceObject(Object obj) throws IOException {
                if (obj instanceof ExtendedDocument) {
                    // serialize a deep copy of the document
                    return ((ExtendedDocument) obj).deepCopy();
                } else if (obj instanceof ExtendedDocumentArray) {
                    // Arrays of documents get the same treatment as single documents: a deep copy
                    // is written in place of the original.
                    return ((ExtendedDocumentArray) obj).deepCopy();
                } else {
                    return super.replaceObject(obj);
                }
            }
        }
    }

    /**
     * Serializes a {@link ServiceInvocation} and, when the version taken from its arguments is older, rewrites the
     * serialization UID of the property condition to the one that version expects. Decoding is not supported.
     **/
    public static class SubPropertyConditionSerializationCodec implements MessageCodec {
        public static final String ID = "_js_spcs_v1";

        /**
         * Three fixed byte sequences of the same length, so the in-place overwrite never changes
         * the length of the stream. Serialized output is searched for CurrentUid, and the match is
         * replaced with one of the other two.
         */
        private static final byte[] CurrentUid = new byte[]{(byte) 46, (byte) 98, (byte) 54, (byte) 20, (byte) -5, (byte) -105, (byte) -52, (byte) -103};
        private static final byte[] Before8_1_19 = new byte[]{(byte) -119, (byte) -51, (byte) 118, (byte) -103, (byte) 95, (byte) -15, (byte) 63, (byte) -19};
        private static final byte[] Before8_1_21 = new byte[]{(byte) 109, (byte) 32, (byte) -82, (byte) -72, (byte) 5, (byte) -120, (byte) -31, (byte) -26};

        /**
         * Supplied by the adapter as the lambda that reads the property condition's version from
         * the invocation arguments.
         */
        private final Function<Object[], Version> versionExtractor;


        public SubPropertyConditionSerializationCodec(Function<Object[], Version> versionExtractor) {
            this.versionExtractor = versionExtractor;
        }

        @Override
        public String getId() {
            return ID;
        }

        /**
         * Requires a Serializable value. When the value is not a ServiceInvocation, serialize
         * skips the patch entirely.
         */
        public InputStream encode(Object data) throws Exception {
            byte[] dataBytes = serialize((Serializable) data);
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Serialized object into %d bytes: '%s'", dataBytes.length,
                        data));
            }
            return new ByteArrayInputStream(dataBytes);
        }

        @Override
        public Object decode(InputStream inputStream) throws Exception {
            return null;
        }


        /**
         * The object is serialized first with a plain ObjectOutputStream, with no replacement
         * step, and then the finished bytes are patched. A null version, or a version with no
         * older UID, returns the bytes untouched.
         */
        protected byte[] serialize(Serializable object) throws IOException {
            Version version;
            if (object instanceof ServiceInvocation) {
                version = versionExtractor.apply(((ServiceInvocation) object).getArguments());
            } else {
                version = null;
            }

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(bout);
                oos.writeObject(object);
            } finally {
                IOUtils.closeQuietly(oos);
            }

            byte[] bytes = bout.toByteArray();

            if (version != null) {
                byte[] newUid = getUidForVersion(version);
                if (newUid != null) {
                    replaceUid(bytes, newUid);
                }
            }
            return bytes;
        }

        /**
         * Patches only the first occurrence of CurrentUid and overwrites in place. When the
         * sequence is absent, the bytes are left unchanged.
         */
        private void replaceUid(byte[] bytes, byte[] newBytes) {
            int index = indexOf(bytes, CurrentUid);
            if (index >= 0) {
                System.arraycopy(newBytes, 0, bytes, index, newBytes.length);
            }
        }

        /**
         * Brute-force search that returns the lowest start index where subset fully matches.
         * Example: a 10-byte array and an 8-byte subset check starts 0, 1 and 2 only. When the
         * subset is longer than the array, the loop never runs and the result is -1.
         */
        public int indexOf(byte[] bytes, byte[] subset) {
            for (int index = 0; index < (bytes.length - subset.length + 1); index++) {
                boolean found = true;
                for (int subIndex = 0; subIndex < subset.length; subIndex++) {
                    if (bytes[index + subIndex] != subset[subIndex]) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    return index;
                }
            }
            return -1;
        }

        private byte[] getUidForVersion(Version version) {
            // Example: version 8.1.20 is not below 8.1.19 but is below 8.1.21, so Before8_1_21 is
            // chosen. Version 8.1.21 or later yields null and leaves the stream as written.
            if (version.compareTo(new Version(8, 1, 19, 0)) < 0) {
                logger.debug(String.format("%s version detected. Using SubPropertyCondition serializationUid for < 8.1.19", version));
                return Before8_1_19;
            } else if (version.compareTo(new Version(8, 1, 21, 0)) < 0) {
                logger.debug(String.format("%s version detected. Using SubPropertyCondition serializationUid for < 8.1.21", version));
                return Before8_1_21;
            } else {
                return null;
            }
        }
        /**
         * A logger shared by all instances, used for the encode size message and the version
         * selection messages.
         */
        protected static final Logger logger = Logger.getLogger("metro.Codecs.SubPropertyConditionSerializationCodec");

    }


    /**
     * Java serialization codec. Replaces {@link MemoryTagValuePersistence} and {@link WellKnownTagProps#ValuePersistence }
     * objects
     * with strings and basic props to allow them to be parsed on older versions that do not know about them.
     */
    public static class MemoryTagPersistenceCodec implements MessageCodec {
        public static final String ID = "_js_tps_mem_tag_persistence";

        @Override
        public String getId() {
            return ID;
        }

        /**
         * In-memory serialization through the replacing stream. The stream is closed quietly, then
         * the buffer is copied out.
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
            byte[] dataBytes = serialize((Serializable) data);
            return new ByteArrayInputStream(dataBytes);
        }

        /**
         * Reads back the substituted strings and basic properties as they were written; no reverse
         * mapping is applied.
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

        protected ObjectInputStream createObjectInputStream(InputStream is) throws IOException {
            return new ObjectInputStream(is);
        }

        /**
         * This subclass exists for its {@link #replaceObject(Object)} implementation
         */
        protected static class CustomObjectOutputStream extends ObjectOutputStream {


            public CustomObjectOutputStream(OutputStream out) throws IOException {
                super(out);
                // Enables the replaceObject hook; without it, the persistence values and the
                // property would be written as they are.
                enableReplaceObject(true);
            }

            @Override
            protected Object replaceObject(Object obj) throws IOException {
                // Only values of type MemoryTagValuePersistence are converted here, each written
                // as the String returned by name().
                if (obj instanceof MemoryTagValuePersistence) {
                    // send the persistence setting by name
                    return ((MemoryTagValuePersistence) obj).name();
                } else if (obj instanceof Property && WellKnownTagProps.ValuePersistence.equals(obj)) {
                    return BasicProperty.of(WellKnownTagProps.ValuePersistence.getName());
                } else {
                    return super.replaceObject(obj);
                }
            }
        }

    }
}
