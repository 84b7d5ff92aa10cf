package com.garvozo.ignition.common.util;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.resource.LastModification;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.adapter.ResourceTypeAdapter;
import com.garvozo.ignition.common.resourcecollection.EffectiveResource;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ResourceUtil {

    /**
     * Compared against the upper-cased name, so "con" and "Lpt1" are caught as well; a name that
     * only contains one of these, such as "CONSOLE", is not.
     */
    public static final List<String> INVALID_WINDOWS_FILENAMES = Lists.newArrayList(
        "CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
        "COM0", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9", "LPT0");
    private static final String UNICODE_CHAR_PATTERN = "\\p{L}\\p{N}\\p{P}\\p{Zs}";
    private static final String ILLEGAL_START_SYMBOLS = "[^ ./?\\\\%*:|\"<>]";
    private static final String ILLEGAL_FILE_SYMBOLS  = "[^/?\\\\%*:|\"<>]";
    /**
     * Matches names made of unicode letters, digits, punctuation and spaces that contain none of the illegal
     * file symbols, and that neither start nor end with a space, a period or another illegal file symbol.
     **/
    public static final Pattern NAME_PATTERN = Pattern.compile("[" + UNICODE_CHAR_PATTERN + "&&" + ILLEGAL_START_SYMBOLS + "]([" + UNICODE_CHAR_PATTERN + "&&" + ILLEGAL_FILE_SYMBOLS + "]*["+ UNICODE_CHAR_PATTERN + "&&" + ILLEGAL_START_SYMBOLS +"])|([" + UNICODE_CHAR_PATTERN + "&&" + ILLEGAL_START_SYMBOLS +
     "])+", Pattern.CANON_EQ);


    /**
     * Resources with no timestamp sort before dated ones; two undated ones fall back to
     * case-insensitive folder path order, and dated ones run newest first.
     */
    public static final Comparator<Resource> SORT_BY_MOST_RECENT = (a, b) -> {
        LastModification aModification = LastModification.fromJson(a.getAttribute("lastModification").orElse(null));
        LastModification bModification = LastModification.fromJson(b.getAttribute("lastModification").orElse(null));

        Date aDate = aModification != null ? aModification.getTimestamp() : null;
        Date bDate = bModification != null ? bModification.getTimestamp() : null;

        if (aDate == null) {
            // A null timestamp on one side alone puts that side first, keeping the ordering
            // consistent in both directions.
            return bDate == null ? a.getFolderPath().compareToIgnoreCase(b.getFolderPath()) : -1;
        } else if (bDate == null) {
            return 1;
        } else {
            // Operands are reversed so the later date sorts earlier.
            return bDate.compareTo(aDate);
        }
    };

    private ResourceUtil() {}

    public static String getResourceName(ProjectResourceId id) {
        return id == null ? null : id.getResourcePath().getName();
    }

    public static String subPath(ProjectResource resource) {
        if (resource == null) {
            return null;
        }
        return resource.getFolderPath();
    }

    public static String subPath(Resource resource) {
        if (resource == null) {
            return null;
        }
        return resource.getFolderPath();
    }

    /**
     * Decodes the provided resource using the given deserializer,
     * or just creates a new object if the resource has no associated object.
     * <p>
     * Will log any warnings that might come up during deserialization at the warning level.
     * Any exceptions that would prevent deserialization are directly thrown.
     *
     * @param r
     *     the resource to get the object for
     * @param deser
     *     the deserializer to use
     * @param clazz
     *     if deserialization is possible, <code>r</code> will only be decoded if it encodes an object that is
     *     assignable to <code>clazz</code>; otherwise a {@link SerializationException} is thrown.
     * @param log
     *     the {@link LoggerEx logger} to use for warnings that occur during deserialization.
     * @param <T>
     *     the type of object represented by <code>clazz</code>
     * @return the deserialized object
     * @throws Exception
     *     if the resource cannot be deserialized
     */
    @SuppressWarnings("unchecked")
    public static <T> T decodeOrCreate(
        final ProjectResource r, final XMLDeserializer deser, final Class<T> clazz, final LoggerEx log
    ) throws Exception {
        // Null, missing or zero-length data all count as no object and fall through to the
        // default.
        if (r != null && r.getData() != null && r.getData().length != 0) {
            DeserializationContext ctx = deser.deserialize(r.getData());

            // An empty root list is an error rather than a reason to build a default, since there
            // was data to read.
            if (ctx.getRootObjects().isEmpty()) {
                throw new SerializationException("No objects found.");
            }

            // The first root object must be assignable to the requested class.
            Class<?> realClazz = ctx.getRootObjects().get(0).getClass();
            if (!clazz.isAssignableFrom(realClazz))
                throw new SerializationException("Deserialized object does not match desired type. " +
                    clazz + " is not assignable from " + realClazz);

            // Warnings do not stop decoding; they are only logged, and only when a logger is
            // given.
            if (log != null && ctx.getWarnings() != null) {
                for (SerializationException ex : ctx.getWarnings()) {
                    log.warnf("Warning while deserializing project resource %s", r.getResourcePath(), ex);
                }
            }
            // Only the first root object is returned; any further roots are ignored.
            return (T)ctx.getRootObjects().get(0);
        }

        // Return a default for global props because we want there to ALWAYS be a GlobalProps instance.
        else if (clazz == GlobalProps.class) {
            return (T)GlobalProps.newInstance();
        }
        else {
            // Call the default constructor since there's no resource.
            return clazz.getDeclaredConstructor().newInstance();
        }
    }

    /**
     * Decodes the provided resource using the given deserializer,
     * or returns null if the resource has no associated object.
     *
     * @param r
     *     The resource to get the object for
     * @param deser
     *     the deserializer to use
     * @param clazz
     *     if deserialization is possible, <code>r</code> will only be decoded if it encodes an object that is
     *     assignable to <code>clazz</code>
     * @param <T>
     *     the type of object represented by <code>clazz</code>
     * @return the deserialized object
     * @throws Exception
     *     if the resource cannot be deserialized
     */
    @Nullable
    public static <T> T decodeOrNull(
        final ProjectResource r, final XMLDeserializer deser, final Class<T> clazz
    ) throws Exception {
        // Null or empty data gives null here, unlike decodeOrCreate, which builds a default.
        if (r != null && r.getData() != null && r.getData().length != 0) {
            return decodeOrNull(r.getData(), deser, clazz);
        }
        else {
            return null;
        }
    }

    /**
     * Decodes the default data of the resource using the given deserializer, or returns null if the resource has no
     * data.
     *
     * @throws Exception if the resource cannot be deserialized
     */
    @Nullable
    public static <T> T decodeOrNull(
        final Resource r, final XMLDeserializer deser, final Class<T> clazz
    ) throws Exception {
        byte[] data = r == null ? null : r.getData().map(ImmutableBytes::getBytes).orElse(null);
        return decodeOrNull(data, deser, clazz);
    }

    /**
     * Decodes the provided data using the given deserializer.
     *
     * @param data
     *     The data to decode
     * @param deser
     *     the deserializer to use
     * @param clazz
     *     if deserialization is possible, <code>data</code> will only be decoded if it encodes an object that is
     *     assignable to <code>clazz</code>
     * @param <T>
     *     the type of object represented by <code>clazz</code>
     * @return the deserialized object
     * @throws Exception
     *     if the resource cannot be deserialized
     */
    @Nullable
    public static <T> T decodeOrNull(
        final byte[] data, final XMLDeserializer deser, final Class<T> clazz
    ) throws Exception {
        if (data != null && data.length != 0) {
            DeserializationContext ctx = deser.deserialize(data);

            if (ctx.getRootObjects().size() == 0) {
                throw new SerializationException("No objects found.");
            }

            // The first root object must be assignable to the requested class.
            Class<?> realClazz = ctx.getRootObjects().get(0).getClass();
            if (!clazz.isAssignableFrom(realClazz))
                throw new SerializationException("Deserialized object does not match desired type. " +
                    clazz + " is not assignable from " + realClazz);

            // cast is checked, so no unchecked suppression is needed, unlike decodeOrCreate.
            return clazz.cast(ctx.getRootObjects().get(0));
        }
        else {
            return null;
        }
    }

    /**
     * "Fixes" resource names.
     * <p>
     * Right now this only makes sure the resource has no leading or trailing white space, and that the resource
     * isn't a "reserved" name on windows.
     *
     * @param resourceName The name of the resource
     * @return the valid resource name or null if the resource name matches a legacy resource alias not supported by
     * a valid name
     */
    @Nullable
    public static String getValidResourceName(String resourceName) {
        // Names matching the legacy errored pattern cannot be repaired, so null is returned
        // instead of a fixed name.
        if (resourceName == null || ResourceTypeAdapter.LEGACY_SINGLETON_ERRORED_NAME_PATTERN.matcher(resourceName).matches()) {
            return null;
        }

        // A legal name comes back unchanged; only illegal names are stripped and suffixed, and the
        // result is not checked again, so it may still be illegal.
        if (!isLegalName(resourceName)) {
            // Trim whitespace, check for reserved names (con, lpt1,2,3...), etc.
            String newName = StringUtils.strip(resourceName);
            if (INVALID_WINDOWS_FILENAMES.contains(newName.toUpperCase())) {
                // Example: " aux " strips to "aux", which is reserved, so it becomes "aux_".
                newName = String.format("%s_", newName);
            }
            return newName;
        }
        else {
            return resourceName;
        }
    }

    /**
     * "Fixes" resource *folder* names.
     * This means that it checks for windows reserved names
     */
    public static String getValidFolderName(String folderName) {
        // Unlike getValidResourceName there is no null check here, so a null name reaches
        // StringUtils.strip and the result is null.
        if (!isLegalName(folderName)) {
            // Trim whitespace, check for reserved names (con, lpt1,2,3...), etc.
            String newName = StringUtils.strip(folderName);
            if (INVALID_WINDOWS_FILENAMES.contains(newName.toUpperCase())) {
                newName = String.format("%s_", newName);
            }
            return newName;
        } else {
            return folderName;
        }
    }

    /**
     * Indicates if the provided name is allowed as a resource or folder name.
     *
     * @param proposedName The name of the resource or folder
     * @return true if allowed, false otherwise
     */
    public static boolean isLegalName(String proposedName) {
        // The pattern alone lets ".." through inside a name, so it is rejected separately.
        return  proposedName != null &&
            NAME_PATTERN.matcher(proposedName).matches() &&
            !proposedName.contains("..") &&
            !INVALID_WINDOWS_FILENAMES.contains(proposedName.toUpperCase());
    }

    /**
     * Indicates whether a resource is enabled. A resource without an "enabled" attribute is enabled.
     */
    public static boolean isEnabled(Resource resource) {
        return resource.getAttribute("enabled")
            .filter(JsonElement::isJsonPrimitive)
            .map(JsonElement::getAsBoolean)
            .orElse(true);
    }

    /**
     * Escapes the characters of a name that are not allowed in file names ({@code / \ ? % * : | " < >} and control
     * characters) as '%' followed by two hexadecimal digits, so the name can be used as a file or folder name.
     * {@link #unescapeIllegalCharacters(String)} reverses it.
     */
    public static String escapeIllegalCharacters(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7F || "/\\?%*:|\"<>".indexOf(c) >= 0) {
                sb.append('%').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reverses {@link #escapeIllegalCharacters(String)}. A '%' that is not followed by two hexadecimal digits is
     * kept as it is.
     */
    public static String unescapeIllegalCharacters(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '%' && i + 2 < name.length()
                && Character.digit(name.charAt(i + 1), 16) >= 0 && Character.digit(name.charAt(i + 2), 16) >= 0) {
                sb.append((char) Integer.parseInt(name.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @return the resource's "uuid" attribute, if it has a valid one
     */
    public static Optional<UUID> getUuid(Resource resource) {
        return resource.getAttribute("uuid")
            .filter(JsonElement::isJsonPrimitive)
            .flatMap(json -> {
                try {
                    return Optional.of(UUID.fromString(json.getAsString()));
                } catch (IllegalArgumentException e) {
                    return Optional.empty();
                }
            });
    }

    /**
     * @return the signature of the resource in the collection that defines it: for an inherited (effective)
     * resource, the signature of the resource it stands for
     */
    public static ResourceSignature getTrueSignature(Resource resource) {
        Resource r = resource;
        while (r instanceof EffectiveResource effective) {
            r = effective.getDelegateResource();
        }
        return r.getResourceSignature();
    }
}
