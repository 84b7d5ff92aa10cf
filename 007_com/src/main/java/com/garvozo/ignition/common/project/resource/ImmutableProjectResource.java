/*
 * Holds one project resource as an immutable value. The package-private constructor copies the
 * data and attribute maps, forces the scope of folders, and checks that module-folder paths carry
 * the folder flag. The content digest and the signature are computed on first request and then
 * cached, and the signature reuses the digest. Equality and hashing compare byte-array data by
 * content, not by reference. The nested GsonAdapter turns any ProjectResource into a JSON object,
 * and turns JSON back into a resource through ProjectResourceBuilder, so every deserialized
 * resource passes the same constructor checks.
 */
package com.garvozo.ignition.common.project.resource;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.model.ApplicationScope;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ImmutableProjectResource implements ProjectResource {

    private static final long serialVersionUID = 1L;

    /**
     * Null until getContentDigest first runs. Under contention updateAndGet may evaluate its
     * lambda more than once, which only repeats the computation.
     */
    private final AtomicReference<byte[]> digest = new AtomicReference<>();
    /**
     * Lazily filled signature cache that follows the same pattern as digest.
     */
    private final AtomicReference<ResourceSignature> signature = new AtomicReference<>();

    private final String projectName;
    private final ResourcePath resourcePath;
    private final boolean folder;
    private final String documentation;
    /**
     * The map itself is an immutable copy, but its byte arrays are the same objects the builder
     * held, and getData hands them out directly.
     */
    private final ImmutableMap<String, byte[]> data;
    private final ImmutableMap<String, JsonElement> attributes;
    /**
     * For folders this is always 7, the builder's default scope, whatever value was passed in.
     */
    private final int applicationScope;
    private final int version;
    private final boolean restricted;
    private final boolean overridable;
    private final boolean locked;

    ImmutableProjectResource(String projectName,
                             ResourcePath resourcePath,
                             int applicationScope,
                             @Nullable String documentation,
                             int version,
                             boolean folder,
                             boolean locked,
                             boolean restricted,
                             boolean overridable,
                             Map<String, byte[]> data,
                             Map<String, JsonElement> attributes) {

        // Runs before any field is set, so a module-folder path without the folder flag fails with
        // IllegalArgumentException and no object is created.
        if (resourcePath.isModuleFolder()) {
            Preconditions.checkArgument(folder, "module folder must have folder flag set");
        }

        this.projectName = projectName;
        this.resourcePath = resourcePath;
        this.documentation = documentation;
        this.data = ImmutableMap.copyOf(data);
        // Example: folder=true with applicationScope=1 stores 7, so equals, hashCode and the
        // content digest all see 7 rather than 1.
        this.applicationScope = folder ? 7 : applicationScope;
        this.restricted = restricted;
        this.overridable = overridable;
        this.locked = locked;
        this.folder = folder;
        this.attributes = ImmutableMap.copyOf(attributes);
        this.version = version;
    }

    @Override
    public String getProjectName() {
        return projectName;
    }

    @Override
    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    @Override
    public int getApplicationScope() {
        return applicationScope;
    }

    @Override
    public String getDocumentation() {
        return documentation;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public boolean isFolder() {
        return folder;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isRestricted() {
        return restricted;
    }

    @Override
    public boolean isOverridable() {
        return overridable;
    }

    @Override
    public byte[] getData(String key) {
        // Returns null for an unknown key; otherwise returns the stored array itself, not a copy.
        return data.get(key);
    }

    @Nonnull
    @Override
    public ImmutableSet<String> getDataKeys() {
        // Builds a new set on every call.
        return ImmutableSet.copyOf(data.keySet());
    }

    @Nonnull
    @Override
    public ImmutableMap<String, JsonElement> getAttributes() {
        return attributes;
    }

    @Override
    public byte[] getContentDigest() {
        // Computed once and then reused, which is sound because every input to
        // calculateContentDigest is a final field. The digest leaves out project name and path, so
        // two resources that differ only in location share a digest.
        return digest.updateAndGet(d -> {
            if (d != null) {
                return d;
            }

            return ProjectResource.calculateContentDigest(this);
        });
    }

    @Override
    public ResourceSignature getResourceSignature() {
        // Calling getContentDigest here also fills the digest cache if it is still empty.
        return signature.updateAndGet(s -> {
            if (s != null) {
                return s;
            }

            // The signature pairs the resource id with the digest, so unlike the digest it does
            // depend on project and path.
            return new ResourceSignature(getResourceId(), getContentDigest());
        });
    }

    @Override
    public ProjectResourceId getResourceId() {
        return new ProjectResourceId(projectName, resourcePath);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so other ProjectResource implementations never compare
        // equal to this one.
        if (o == null || getClass() != o.getClass()) return false;

        ImmutableProjectResource that = (ImmutableProjectResource) o;

        // Together with the containment loop below, equal sizes prove both maps have the same key
        // set.
        if (data.size() != that.data.size()) {
            return false;
        }

        for (Map.Entry<String, byte[]> entry : data.entrySet()) {
            String myKey = entry.getKey();
            byte[] myValue = entry.getValue();
            if (!that.data.containsKey(myKey)) {
                return false;
            }
            byte[] theirValue = that.data.get(myKey);
            // Arrays.equals compares contents; comparing the maps directly would compare byte
            // arrays by reference.
            if (!Arrays.equals(myValue, theirValue)) {
                return false;
            }
        }

        // Documentation may be null, hence Objects.equals. The cached digest and signature are
        // left out because they derive from these fields.
        return folder == that.folder &&
               applicationScope == that.applicationScope &&
               version == that.version &&
               restricted == that.restricted &&
               overridable == that.overridable &&
               locked == that.locked &&
               projectName.equals(that.projectName) &&
               resourcePath.equals(that.resourcePath) &&
               Objects.equals(documentation, that.documentation) &&
               attributes.equals(that.attributes);
    }

    @Override
    public int hashCode() {
        // Each data entry contributes its key hash XOR the array content hash, and the entries are
        // summed, so the result ignores map order and agrees with equals. Example: key hash 5 and
        // array hash 3 give 6.
        return Objects.hash(
            projectName,
            resourcePath,
            folder,
            documentation,
            data.entrySet().stream().mapToInt(e -> e.getKey().hashCode() ^ Arrays.hashCode(e.getValue())).sum(),
            attributes,
            applicationScope,
            version,
            restricted,
            overridable,
            locked
        );
    }

    @Override
    public String toString() {
        // Short display form of projectName/resourcePath only; it is not used for equality.
        return String.format("%s/%s", projectName, resourcePath);
    }

    /**
     * Typed on the interface, so it can serialize any ProjectResource implementation but always
     * deserializes to the builder's product.
     */
    public static class GsonAdapter implements JsonSerializer<ProjectResource>, JsonDeserializer<ProjectResource> {

        @Override
        public ProjectResource deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Each data value is decoded through the context as byte[], so the JSON form of the
            // arrays depends on the byte[] adapter registered with the caller's Gson.
            Map<String, byte[]> data = new HashMap<>();
            JsonUtilities.read(json, "data").ifPresent(elem -> {
               elem.getAsJsonObject().entrySet().forEach(e ->
                   data.put(e.getKey(), context.deserialize(e.getValue(), byte[].class))
               );
            });

            // Project name and path come only from the nested id object.
            ProjectResourceId id = ProjectResourceId.fromJson(json.getAsJsonObject().get("id"));

            // The fallbacks are version 1, restricted false, overridable true and locked false,
            // the same as the builder defaults, so keys left out by serialize read back unchanged.
            ProjectResourceBuilder builder = ProjectResource.newBuilder()
                .setProjectName(id.projectName)
                .setResourcePath(id.getResourcePath())
                .setVersion(JsonUtilities.readInteger(json, "version", 1))
                .setDocumentation(JsonUtilities.readString(json, "documentation", null))
                .setApplicationScope(ApplicationScope.parseScope(JsonUtilities.readString(json, "applicationScope", null)))
                .setRestricted(JsonUtilities.readBoolean(json, "restricted", false))
                .setOverridable(JsonUtilities.readBoolean(json, "overridable", true))
                .setLocked(JsonUtilities.readBoolean(json, "locked", false))
                .setData(data);

            // Each attribute is stored as the parsed JsonElement without conversion.
            JsonUtilities.readObject(json, "attributes").ifPresent(obj -> {
                obj.keySet().forEach(key -> builder.putAttribute(key, obj.get(key)));
            });

            // An absent key leaves the builder default of false; the builder then forces the scope
            // to 7 when this is true.
            if (JsonUtilities.readBoolean(json, "folder", false)) {
                builder.setFolder(true);
            }

            return builder.build();
        }

        @Override
        public JsonElement serialize(ProjectResource src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.add("id", src.getResourceId().toJson());

            obj.addProperty("version", src.getVersion());
            // Blank documentation is left out, so "" or whitespace-only text reads back as null.
            if (StringUtils.isNotBlank(src.getDocumentation())) {
                obj.addProperty("documentation", src.getDocumentation());
            }
            // Written as a code string through toCode and read back through parseScope.
            obj.addProperty("applicationScope", ApplicationScope.toCode(src.getApplicationScope()));
            obj.addProperty("restricted", src.isRestricted());
            obj.addProperty("overridable", src.isOverridable());
            obj.addProperty("locked", src.isLocked());

            // Written only when true, which matches the reader's default of false.
            if (src.isFolder()) {
                obj.addProperty("folder", true);
            }

            // Empty data and attribute maps are left out; the reader treats a missing key as
            // empty.
            if (!src.getDataKeys().isEmpty()) {
                Map<String, byte[]> dataMap = new HashMap<>();
                src.getDataKeys().forEach(k -> dataMap.put(k, src.getData(k)));
                // The keys are copied into a plain HashMap so the context serializes it as
                // Map.class, and each byte[] value uses the context's byte[] adapter.
                obj.add("data", context.serialize(dataMap, Map.class));
            }

            if (!src.getAttributes().isEmpty()) {
                JsonObject attributesMap = new JsonObject();
                src.getAttributes().forEach(attributesMap::add);
                obj.add("attributes", attributesMap);
            }

            return obj;
        }
    }
}
