package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.gateway.auth.config.ConfigUtils;

import java.lang.reflect.Type;
import java.time.Instant;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link AuthTokenRecord} concrete implementation. This implementation provides a {@link #project} field that can be
 * used to associate an auth token with a particular project. Project names are compared case-insensitively.
 */
public class ProjectAuthTokenRecord extends AuthTokenRecord {
    private static final long serialVersionUID = 1L;

    private final String project;

    private transient String toString;

    protected ProjectAuthTokenRecord(
        Id id,
        Instant created,
        Instant touched,
        WebAuthUserContext webAuthUserContext, String project) {
        super(id, created, touched, webAuthUserContext);
        // Project is required; a builder used without calling setProject fails here at build time
        // rather than in setProject.
        this.project = Objects.requireNonNull(project, "project cannot be null");
    }

    /**
     * Gets the project name this record is associated with.
     *
     * @return the non-null project name
     */
    public String getProject() {
        return project;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison keeps equality symmetric with subclasses and with records of
        // other types.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        ProjectAuthTokenRecord that = (ProjectAuthTokenRecord)o;
        // Project names compare without regard to case, so "Alpha" and "alpha" count as the same
        // project.
        return StringUtils.equalsIgnoreCase(getProject(), that.getProject());
    }

    @Override
    protected int doHashCode() {
        // Lower-casing before hashing keeps the hash consistent with the case-insensitive equals;
        // hashing the raw name would give equal records different hashes.
        return Objects.hash(super.doHashCode(), StringUtils.lowerCase(getProject()));
    }

    /**
     * A builder for constructing {@link ProjectAuthTokenRecord} instances.
     */
    public static class Builder extends AuthTokenRecord.Builder<ProjectAuthTokenRecord, Builder> {
        private String project;

        private Builder() {
        }

        private Builder(ProjectAuthTokenRecord authTokenRecord) {
            super(authTokenRecord);
            // Copies the project too, so a rebuilt record keeps its association unless changed.
            this.project = authTokenRecord.getProject();
        }

        @Override
        protected Builder thisBuilder() {
            return this;
        }

        /**
         * Sets the project name for this record.
         *
         * @param project the non-null project name
         *
         * @return a reference to this builder for chaining
         */
        public Builder setProject(String project) {
            // Null is accepted here but rejected when the record is built.
            this.project = project;
            return this;
        }

        @Override
        protected ProjectAuthTokenRecord build(
            Id id,
            Instant created,
            Instant touched,
            WebAuthUserContext webAuthUserContext) {
            return new ProjectAuthTokenRecord(id, created, touched, webAuthUserContext, project);
        }
    }

    /**
     * Gets a new builder for constructing a {@link ProjectAuthTokenRecord} instance.
     *
     * @return a new {@link ProjectAuthTokenRecord} builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Gets a pre-initialized builder for constructing a {@link ProjectAuthTokenRecord} instance.
     *
     * @param authTokenRecord the {@link ProjectAuthTokenRecord} to pre-initialize the builder with
     *
     * @return a pre-initialized {@link ProjectAuthTokenRecord} builder
     */
    public static Builder builder(ProjectAuthTokenRecord authTokenRecord) {
        return new Builder(authTokenRecord);
    }

    /**
     * A Gson adapter for a {@link ProjectAuthTokenRecord}.
     */
    public static class GsonAdapter extends AuthTokenRecord.GsonAdapter<ProjectAuthTokenRecord, Builder> {
        private static final String PROJECT_PROP = "project";

        @Override
        protected Builder deserializeInternal(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // A missing project property fails deserialization instead of producing a record
            // without a project.
            String project = ConfigUtils.readRequiredProperty(json, PROJECT_PROP, JsonElement::getAsString);
            return ProjectAuthTokenRecord.builder().setProject(project);
        }

        @Override
        public JsonObject serialize(ProjectAuthTokenRecord src, Type typeOfSrc, JsonSerializationContext context) {
            String project = src.getProject();
            // The base adapter writes the shared fields; the project is added to its object
            // afterwards.
            JsonObject json = super.serialize(src, typeOfSrc, context);
            json.addProperty(PROJECT_PROP, project);
            return json;
        }
    }

    @Override
    public String toString() {
        if (this.toString == null) {
            // The user context is left out so the string never exposes user details in logs.
            this.toString =
                "ProjectAuthTokenRecord{" +
                    "id=" + getId().encode() + ", " +
                    "created=" + getCreated() + ", " +
                    "touched=" + getTouched() + ", " +
                    "project=" + getProject() +
                    "}";
        }
        return toString;
    }
}
