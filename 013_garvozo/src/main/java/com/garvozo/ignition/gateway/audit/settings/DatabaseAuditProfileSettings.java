/*
 * Holds the configuration for an audit profile that writes events to a database table: which
 * connection to use, whether pruning and table auto-creation are on, the table name and the name
 * of each column. The annotations on each component describe how the field appears in a settings
 * form: its category, label, help text, input type and default. The compact constructor mirrors
 * those form defaults, so an instance built from partial input, such as a form that left fields
 * blank, still has a value for every component except the required database name.
 */
package com.garvozo.ignition.gateway.audit.settings;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormReferenceType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;

/**
 * Immutable, so a change is made by building a new instance, as updateDatabaseName and the sink's
 * column-casing step do; every such path runs the compact constructor again and repeats its
 * checks.
 */
public record DatabaseAuditProfileSettings(
        @Required
        @FormCategory(FormCategoryConstants.DATABASE_SETTINGS)
        @Label("Database *")
        @Description("The database connection to use to store audit events.")
        @FormReferenceType("ignition/database-connection")
        @FormField(FormFieldType.REFERENCE)
        String databaseName,

        @FormCategory(FormCategoryConstants.DATABASE_SETTINGS)
        @Label("Pruning Enabled")
        @Description("If false, this audit profile will never prune records, regardless of the retention field. Otherwise, the retention field will be followed.")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("false")
        Boolean pruneEnabled,

        @FormCategory(FormCategoryConstants.DATABASE_SETTINGS)
        @Label("Auto Create")
        @Description("If true, the table schema specified here will be automatically verified and created if necessary.")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("true")
        Boolean autoCreate,

        @FormCategory(FormCategoryConstants.DATABASE_SETTINGS)
        @Label("Table Name")
        @Description("The name of the table to store audit events.")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("audit_events")
        String tableName,

        @FormCategory(FormCategoryConstants.COLUMNS)
        @Label("Key Column")
        @Description("The column name for an auto-incrementing primary key.")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("audit_events_id")
        @NonSecret
        String keyColumn,

        @FormCategory(FormCategoryConstants.COLUMNS)
        @Label("Timestamp Column")
        @Description("The column to store the timestamp of the audit entry. Should be a SQL \"DATETIME\" type.")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("event_timestamp")
        String timestampColumn,

        @FormCategory(FormCategoryConstants.COLUMNS)
        @Label("Actor Column")
        @Description("The column in which to store the \"actor\" (usually the user) of the event.")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("actor")
        String actorColumn,

        @FormCategory(FormCategoryConstants.COLUMNS)
        @Label("Actor Host Column")
        @Description("The column in which to store the \"actor host\" (the hostname of the user's computer) of the event.")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("actor_host")
        String actorHostColumn,

        @FormCategory(FormCategoryConstants.COLUMNS)
        @Label("Action Column")
        @Description("The column in which to store the name of the action that occurred.")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("action")
        String actionColumn,

        @FormCategory(FormCategoryConstants.COLUMNS)
        @Label("Action Target Column")
        @Description("The column in which to store the target of the event's action.")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("action_target")
        String actionTargetColumn,

        @FormCategory(FormCategoryConstants.COLUMNS)
        @Label("Action Value Column")
        @Description("The column in which to store the value of the event's action.")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("action_value")
        String actionValueColumn,

        @FormCategory(FormCategoryConstants.COLUMNS)
        @Label("Status Column")
        @Description("The column in which to store the operation result status of the action.")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("status_code")
        String statusCodeColumn,

        @FormCategory(FormCategoryConstants.COLUMNS)
        @Label("Originating System Column")
        @Description("The column in which to store the originating system of the event.")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("originating_system")
        String originatingSystemColumn,

        @FormCategory(FormCategoryConstants.COLUMNS)
        @Label("Originating Context Column")
        @Description("The column in which to store the originating context of the event.")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("originating_context")
        String originatingContextColumn
) {
    // Runs on every construction. The literals here must stay in step with the matching
    // @DefaultValue strings, or a form default and a code default will differ.
    public DatabaseAuditProfileSettings {
        // The database name is the only component with no fallback; a null name, including one
        // passed to updateDatabaseName, throws instead of creating a profile with no connection.
        if (databaseName == null)
            throw new IllegalArgumentException("databaseName cannot be null");
        // A null Boolean becomes true, matching the Auto Create form default. The result can still
        // be unboxed safely by callers such as the sink's verifyTable.
        if (autoCreate == null)
            autoCreate = true;
        // Pruning defaults to off. Even when it is true, the sink prunes only if its retention is
        // above zero.
        if (pruneEnabled == null)
            pruneEnabled = false;
        // Only null is replaced here and below; an empty string is kept as given.
        if (tableName == null)
            tableName = "audit_events";
        // A key column named in the settings is created as an auto-increment primary key when the
        // table is auto-created, and it is left out of inserts.
        if (keyColumn == null)
            keyColumn = "audit_events_id";
        if (timestampColumn == null)
            timestampColumn = "event_timestamp";
        if (actorColumn == null)
            actorColumn = "actor";
        if (actorHostColumn == null)
            actorHostColumn = "actor_host";
        if (actionColumn == null)
            actionColumn = "action";
        if (actionTargetColumn == null)
            actionTargetColumn = "action_target";
        if (actionValueColumn == null)
            actionValueColumn = "action_value";
        if (statusCodeColumn == null)
            statusCodeColumn = "status_code";
        if (originatingSystemColumn == null)
            originatingSystemColumn = "originating_system";
        if (originatingContextColumn == null)
            originatingContextColumn = "originating_context";
    }

    // Returns a copy with only the connection name changed and every other component carried over
    // as it is.
    public DatabaseAuditProfileSettings updateDatabaseName(String databaseName) {
        return new DatabaseAuditProfileSettings(databaseName, pruneEnabled, autoCreate, tableName, keyColumn, timestampColumn, actorColumn, actorHostColumn,
                actionColumn, actionTargetColumn, actionValueColumn, statusCodeColumn, originatingSystemColumn, originatingContextColumn);
    }
}
