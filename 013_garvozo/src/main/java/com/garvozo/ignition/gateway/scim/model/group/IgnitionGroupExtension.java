/*
 * Carries the group data kept in the Ignition extension schema, which here is only the role notes.
 * from reads the data off a role, addToRole writes it back, and getSchemaResource describes it for
 * the schema endpoint. equals and hashCode compare notes, and GroupResource uses them to detect a
 * changed extension on update.
 */
package com.garvozo.ignition.gateway.scim.model.group;

import com.garvozo.ignition.common.role.BasicRole;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.scim.model.Meta;
import com.garvozo.ignition.gateway.scim.model.schema.SchemaResource;
import com.garvozo.ignition.gateway.scim.model.schema.ScimAttribute;
import com.garvozo.ignition.gateway.scim.rest.ScimRequestContext;
import com.garvozo.ignition.gateway.scim.rest.ScimUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class IgnitionGroupExtension {
    public static final String SCHEMA_URI = "urn:ietf:params:scim:schemas:extension:garvozo:2.0:Group";

    @Description(Descriptions.NOTES)
    private String notes;

    /**
     * Returns empty when the role's notes are null, so that role gets neither the extension nor
     * its schema URI in its group resource.
     */
    public static Optional<IgnitionGroupExtension> from(Role role) {
        IgnitionGroupExtension extension = new IgnitionGroupExtension();
        extension.notes = role.getNotes();
        if (extension.notes == null){
            return Optional.empty();
        }
        return Optional.of(extension);
    }

    public static SchemaResource getSchemaResource(ScimRequestContext context){
        List<ScimAttribute> attributes = new ArrayList<>();
        attributes.add(new ScimAttribute()
            .setName("notes")
            .setDescription("A human-readable note about the group."));

        // The location path ends in the extension schema URI, the same URI used as the id.
        return new SchemaResource()
            .setMeta(new Meta()
                .setResourceType("Schema")
                .setLocation(ScimUtils.getResourcePath(context, "Schemas", SCHEMA_URI))
            )
            .setSchemas(List.of("urn:ietf:params:scim:schemas:core:2.0:Schema"))
            .setId(SCHEMA_URI)
            .setName("IgnitionGroup")
            .setDescription("Inductive Automation Ignition Group")
            .setAttributes(attributes);
    }

    /**
     * Overwrites the role's notes with this extension's notes, including null.
     */
    public void addToRole(ScimRequestContext context,  BasicRole role){
        role.setNotes(notes);
    }

    private static class Descriptions {
        public static final String NOTES = "A human-readable note about the group.";
    }

    /**
     * Two extensions are equal when both are this exact class and their notes match; two with null
     * notes are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        IgnitionGroupExtension that = (IgnitionGroupExtension) other;
        return Objects.equals(notes, that.notes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(notes);
    }

    public IgnitionGroupExtension setNotes(String notes) {
        this.notes = notes;
        return this;
    }
}
