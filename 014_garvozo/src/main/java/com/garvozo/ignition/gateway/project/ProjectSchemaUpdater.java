/*
 * Migrates the project-manager tables of the internal database in three ordered steps. First, an
 * HSQL-only feature rekeys PROJECT_RESOURCES onto a new sequence-filled BIGINT id. Next, the
 * persistent record definitions for projects, resources and changes are updated. Last, a second
 * HSQL feature marks every existing resource as published and staged and copies each project's
 * edit count into its published edit count.
 */
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.InternalDBFlavor;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.project.records.ProjectChangeRecord;
import com.garvozo.ignition.gateway.project.records.ProjectRecord;
import com.garvozo.ignition.gateway.project.records.ProjectResourceRecord;

import java.sql.SQLException;
import java.util.Collections;

public class ProjectSchemaUpdater {

    private static LoggerEx log = LoggerEx.newBuilder().build("ProjectSchemaUpdater");

    /**
     * The second feature writes the Published, Staging and PublishedEditCount columns defined on
     * these records, so it must run after updatePersistentRecords rather than together with the
     * first feature.
     */
    public static void createTable(IgnitionGateway context) throws Exception {
        context.getSchemaUpdater().updateSchema("ignition.projectmanager",
                Collections.<SchemaFeature>singletonList(new PublishingFeature1()));


        context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{
                ProjectRecord.META,
                ProjectResourceRecord.META,
                ProjectChangeRecord.META});

        context.getSchemaUpdater().updateSchema("ignition.projectmanager",
                Collections.<SchemaFeature>singletonList(new PublishingFeature2()));
    }


    /**
     * Replaces the old primary key of PROJECT_RESOURCES with a new generated id column; the old
     * key must be dropped before the new one can reuse the name PK_PROJECT_RESOURCES.
     */
    private static class PublishingFeature1 implements SchemaFeature {

        @Override
        public String getFeatureKey() {
            return "projects-publishing-1";
        }

        @Override
        public void apply(DBInterface db) throws SQLException {
            // When the table does not exist yet, nothing is altered, so this step does nothing on
            // an empty database.
            if (db.runQuery(
                    "SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME='PROJECT_RESOURCES'").size() > 0) {
                db.runUpdateQuery("ALTER TABLE \"PROJECT_RESOURCES\" DROP CONSTRAINT \"PK_PROJECT_RESOURCES\"");
                db.runUpdateQuery("ALTER TABLE \"PROJECT_RESOURCES\" ADD COLUMN \"PROJECT_RESOURCES_ID\" BIGINT");
                db.runUpdateQuery("CREATE SEQUENCE PROJECT_RESOURCES_SEQ");
                // Each existing row draws its own sequence value (three rows get three distinct
                // ids), so the primary key added next finds no nulls or duplicates.
                db.runUpdateQuery("UPDATE \"PROJECT_RESOURCES\" SET \"PROJECT_RESOURCES_ID\"=NEXT VALUE FOR PROJECT_RESOURCES_SEQ");
                db.runUpdateQuery("ALTER TABLE \"PROJECT_RESOURCES\" ADD CONSTRAINT \"PK_PROJECT_RESOURCES\" PRIMARY KEY (\"PROJECT_RESOURCES_ID\")");
            }
        }

        @Override
        public InternalDBFlavor dbFlavor() {
            // Restricts this migration to the HSQL flavor, matching the HSQL-specific SQL above.
            return InternalDBFlavor.HSQL;
        }
    }

    private static class PublishingFeature2 implements SchemaFeature {

        @Override
        public String getFeatureKey() {
            return "projects-publishing-2";
        }

        @Override
        public void apply(DBInterface db) throws SQLException {
            // Mark all the existing records as published / staged
            String query = String.format("UPDATE %s SET %s=TRUE, %s=TRUE",
                    ProjectResourceRecord.META.getTableName(),
                    ProjectResourceRecord.Published.getColumnName(),
                    ProjectResourceRecord.Staging.getColumnName());

            // The returned row count is only logged.
            int updated = db.runUpdateQuery(query);
            log.info("Updated " + updated + " project resource records.");


            // Copies each row's own value, so a project with EditCount 7 gets PublishedEditCount
            // 7.
            query = String.format("UPDATE %s SET %s=%s",
                    ProjectRecord.META.getTableName(),
                    ProjectRecord.PublishedEditCount.getColumnName(),
                    ProjectRecord.EditCount.getColumnName());
            
            db.runUpdateQuery(query);
        }

        @Override
        public InternalDBFlavor dbFlavor() {
            return InternalDBFlavor.HSQL;
        }
    }
}
