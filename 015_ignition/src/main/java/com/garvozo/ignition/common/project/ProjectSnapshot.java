/*
 * Keeps a project's name, manifest and resource signatures as one value, and converts that value
 * to and from JSON. The constructor rejects a null name or manifest and copies the signatures into
 * an ImmutableSet, so later changes to the caller's set never reach the snapshot. Equality and
 * hashing use all three values. GsonAdapter writes the manifest through the Gson context and each
 * signature through ResourceSignature's own adapter, and reading takes the same path in reverse.
 */
package com.garvozo.ignition.common.project;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.project.resource.ResourceSignature;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * An immutable record of the state of one project at some point: its name, its manifest and the
 * signatures of the resources it held. Comparing a snapshot with the current project tells what
 * changed since.
 */
public class ProjectSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String projectName;
    private final ProjectManifest projectManifest;
    private final ImmutableSet<ResourceSignature> signatures;

    /**
     * @param projectName     the name of the project snapshotted
     * @param projectManifest the manifest for the snapshotted project
     * @param signatures      the signatures of the resources contained in the project
     */
    public ProjectSnapshot(
        @Nonnull String projectName,
        @Nonnull ProjectManifest projectManifest,
        @Nonnull Set<ResourceSignature> signatures
    ) {
        // Failing here keeps projectName non-null, which equals relies on when it calls
        // projectName.equals without a null check.
        this.projectName = Objects.requireNonNull(projectName);
        this.projectManifest = Objects.requireNonNull(projectManifest);
        // Guava's copyOf throws NullPointerException on a null element and drops duplicates, so
        // the stored set holds each distinct signature once.
        this.signatures = ImmutableSet.copyOf(signatures);
    }

    public String getProjectName() {
        return projectName;
    }

    public ProjectManifest getProjectManifest() {
        return projectManifest;
    }

    public ImmutableSet<ResourceSignature> getSignatures() {
        return signatures;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means an instance of a subclass never
        // equals a plain ProjectSnapshot.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProjectSnapshot that = (ProjectSnapshot) o;
        // The signatures are compared as sets, so two snapshots with the same signatures in a
        // different order are equal.
        return projectName.equals(that.projectName)
            && Objects.equals(projectManifest, that.projectManifest)
            && signatures.equals(that.signatures);
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectName, projectManifest, signatures);
    }

    @Override
    public String toString() {
        // Only the signature count is printed, which keeps log lines short for large projects.
        return String.format("ProjectSnapshot[%s, %d resources]", projectName, signatures.size());
    }

    /**
     * Writes a snapshot as {"projectName": ..., "projectManifest": ..., "signatures": [...]}.
     */
    public static class GsonAdapter implements JsonSerializer<ProjectSnapshot>, JsonDeserializer<ProjectSnapshot> {

        private static final String PROJECT_NAME = "projectName";
        private static final String PROJECT_MANIFEST = "projectManifest";
        private static final String SIGNATURES = "signatures";

        /**
         * One signature adapter is created per GsonAdapter and reused for every element, in both
         * directions.
         */
        private final ResourceSignature.GsonAdapter signatureAdapter = new ResourceSignature.GsonAdapter();

        @Override
        public ProjectSnapshot deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            String name = obj.get(PROJECT_NAME).getAsString();
            ProjectManifest manifest = context.deserialize(obj.get(PROJECT_MANIFEST), ProjectManifest.class);
            // A HashSet is enough here because the constructor copies it into an ImmutableSet
            // anyway.
            Set<ResourceSignature> signatures = new HashSet<>();
            JsonElement array = obj.get(SIGNATURES);
            // A missing or non-array "signatures" member gives a snapshot with no signatures
            // instead of an error.
            if (array != null && array.isJsonArray()) {
                for (JsonElement e : array.getAsJsonArray()) {
                    signatures.add(signatureAdapter.deserialize(e, ResourceSignature.class, context));
                }
            }
            return new ProjectSnapshot(name, manifest, signatures);
        }

        @Override
        public JsonElement serialize(ProjectSnapshot src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty(PROJECT_NAME, src.projectName);
            obj.add(PROJECT_MANIFEST, context.serialize(src.projectManifest, ProjectManifest.class));
            JsonArray array = new JsonArray();
            // Array order carries no meaning, because equals compares the signatures as a set.
            for (ResourceSignature signature : src.signatures) {
                array.add(signatureAdapter.serialize(signature, ResourceSignature.class, context));
            }
            obj.add(SIGNATURES, array);
            return obj;
        }
    }
}
