/*
 * Wraps a project resource as a Jython object so scripts can read its metadata, attributes and
 * data files. Data files are converted by extension in getDataForKey. JSON becomes Python values,
 * a few text types become strings, and anything else, or anything that fails to convert, is
 * returned as raw bytes. Attributes go through the same Gson-to-Python conversion as JSON files.
 * Indexing the object with a file name in Python reaches the same conversion through __finditem__.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.ResourceUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyIgnoreMethodTag;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.core.PyTuple;

public class PyResource extends PyObject {
    private final Resource resource;

    public PyResource(Resource resource) {
        this.resource = resource;
    }

    public String getCollection() {
        return resource.getCollectionName();
    }

    public String getDefiningCollection() {
        return resource.getDefiningCollectionName();
    }

    /**
     * Returns the last component of the resource path. A resource at the root path has no name, so
     * the result is null.
     */
    public @Nullable String getName() {
        StringPath.CaseSensitiveStringPath path = resource.getResourcePath().getPath();
        if (!path.isRoot()) {
            return path.getLastPathComponent();
        } else {
            return null;
        }
    }

    public PyTuple getResourceType() {
        ResourceType type = resource.getResourceType();
        // Returned as a Python tuple of module id then type id.
        return PyUtilities.tupleOf(type.moduleId(), type.typeId());
    }

    public @Nullable String getDocumentation() {
        return resource.getDocumentation();
    }

    public Map<String, Object> getFiles() {
        // Maps each data key to its converted value, in HashMap order; getFileNames gives the
        // sorted key list.
        var result = new HashMap<String, Object>();
        for (String key : resource.getDataKeys()) {
            result.put(key, getDataForKey(key));
        }

        return result;
    }

    public Object getFile(String key) {
        return getDataForKey(key);
    }

    @Override
    public PyObject __finditem__(PyObject key) {
        // Returning null for a missing key lets Jython raise its usual KeyError on subscript
        // access.
        Object data = getDataForKey(key.toString());
        return data == null ? null : Py.java2py(data);
    }

    public @Nullable Object getConfig() {
        // The .json extension sends this through the JSON branch, so a valid file comes back as
        // Python values.
        return getDataForKey("config.json");
    }

    public @Nullable Object getBackupConfig() {
        return getDataForKey("backupConfig.json");
    }

    private @Nullable Object getDataForKey(String key) {
        ImmutableBytes data = resource.getData(key).orElse(null);
        if (data == null) {
            return null;
        } else {
            // Lower-casing first makes the extension match case-insensitive, so "Data.JSON" is
            // treated as json.
            String extension = FilenameUtils.getExtension(key.toLowerCase(Locale.ROOT));
            if (extension.equals("json")) {
                try {
                    // A JSON file that fails to parse is not an error. Because json is also in the
                    // text list, it drops to the UTF-8 branch below.
                    JsonElement json = JsonParser.parseReader(data.getBytesAsReader());
                    return TypeUtilities.gsonToPy(json);
                } catch (Exception ignored) {
                    // fall back to text, then raw bytes
                }
            }

            // text-based extensions are decoded as UTF-8
            if (extension.equals("csv") ||
                extension.equals("txt") ||
                extension.equals("css") ||
                extension.equals("svg") ||
                extension.equals("json")) {
                try {
                    // REPORT makes malformed byte sequences throw instead of being replaced, so a
                    // .txt file holding binary data comes back as bytes rather than garbled text.
                    CharsetDecoder decoder = StandardCharsets.UTF_8
                        .newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT);

                    CharBuffer buffer = decoder.decode(ByteBuffer.wrap(data.getBytes()));
                    return buffer.toString();
                } catch (Exception ignored) {
                    // return as bytes
                }
            }

            // Reached for unknown extensions and for any file that failed every conversion above.
            return data.getBytes();
        }
    }

    public List<String> getFileNames() {
        return resource.getDataKeys().stream().sorted().toList();
    }

    public PyObject getAttributes() {
        PyStringMap attrs = new PyStringMap();
        // Each attribute value is converted from Gson to a Python value and stored under its key.
        resource.getAttributes().forEach((key, element) -> {
            attrs.__setitem__(key, TypeUtilities.gsonToPy(element));
        });
        return attrs;
    }

    public PyObject getAttribute(String key) {
        // A missing attribute yields null.
        return resource.getAttribute(key).map(TypeUtilities::gsonToPy).orElse(null);
    }

    public boolean isEnabled() {
        return ResourceUtil.isEnabled(resource);
    }

    public @Nullable String getId() {
        // The resource's UUID as a string, or null when it has none.
        return ResourceUtil.getUuid(resource).map(UUID::toString).orElse(null);
    }

    public boolean isSingleton() {
        return resource.isSingletonResource();
    }

    public String getSignature() {
        // The content digest rendered as a hex string.
        return resource.getContentDigest().getAsHexString();
    }

    public @Nullable String getLastModificationActor() {
        // Reported only when LastModification.verify accepts the resource; otherwise, or when no
        // modification record exists, the result is null.
        return Optional.of(resource)
            .filter(LastModification::verify)
            .flatMap(LastModification::of)
            .map(LastModification::actor)
            .orElse(null);
    }

    public @Nullable Date getLastModificationTime() {
        // Uses the same verification gate as getLastModificationActor but yields the timestamp.
        return Optional.of(resource)
            .filter(LastModification::verify)
            .flatMap(LastModification::of)
            .map(LastModification::timestamp)
            .orElse(null);
    }

    @Override
    public String toString() {
        return "<PyResource: %s>".formatted(resource.getResourceId());
    }

    /**
     * Declaring PyIgnoreMethodTag hides this getter from Python, so only Java callers reach the
     * underlying Resource.
     */
    public Resource getResource() throws PyIgnoreMethodTag {
        return resource;
    }
}
