/*
 * Schema feature that brings the internal authentication properties table in line with a password
 * policy. When applied, it inserts a row of default policy values for every internal user source
 * profile that has none. It then resets three policy columns on every row of that table. Both
 * steps run as plain SQL through the DBInterface, insert before update.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.gateway.authentication.records.InternalAuthProperties;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

class PasswordPolicySchemaFeature implements SchemaFeature {

    @Override
    public String getFeatureKey() {
        return "8.3-internal-password-policy";
    }

    @Override
    public void apply(DBInterface db) throws SQLException {
        // Inserting first means the table-wide update that follows also reaches the rows just
        // created.
        createMissingRecords(db);
        updateExistingRecords(db);
    }

    private void createMissingRecords(DBInterface db) throws SQLException {
        List<List<Object>> missing = findMissingRecords(db);
        if (!missing.isEmpty()) {
            // No column list is given, so the eight values bind by position to the table's column
            // order; for missing ids 5 and 7 the statement ends with VALUES
            // (5,0,1,1,0,false,false,0), (7,0,1,1,0,false,false,0).
            StringBuilder query = new StringBuilder("INSERT INTO " + InternalAuthProperties.META.getTableName() + " VALUES");
            boolean first = true;
            for (List<Object> id : missing) {
                // The flag puts a comma between rows but not before the first one.
                if (!first) {
                    query.append(",");
                }
                // one row of default password policy values per profile id
                query.append(" ")
                    .append("(").append(id.get(0))
                    .append(",")
                    .append("0")
                    .append(",")
                    .append("1")
                    .append(",")
                    .append("1")
                    .append(",")
                    .append("0")
                    .append(",")
                    .append("false")
                    .append(",")
                    .append("false")
                    .append(",")
                    .append("0")
                    .append(")");
                first = false;
            }
            // All missing profiles go in one statement, and nothing is run when the list is empty.
            db.runUpdateQuery(query.toString());
        }
    }

    private List<List<Object>> findMissingRecords(DBInterface db) throws SQLException {
        // Selects the ids of user source profiles whose type column equals INTERNAL and that have
        // no internal auth row with a matching profile id; each result row holds that id at index
        // 0.
        String query = MessageFormat.format(
            "SELECT {0} FROM (" +
            "SELECT {0} FROM {1} " +
            "WHERE {2}=\"{3}\"" +
            ") " +
            "WHERE NOT EXISTS (" +
            "SELECT {4} FROM {5} " +
            "WHERE {0}={4}" +
            ")",
            UserSourceProfileRecord.Id.getColumnName(), UserSourceProfileRecord.META.getTableName(),
            UserSourceProfileRecord.Type.getColumnName(), "INTERNAL",
            InternalAuthProperties.ProfileId.getColumnName(), InternalAuthProperties.META.getTableName()
        );

        return db.runQuery(query);
    }

    private void updateExistingRecords(DBInterface db) throws SQLException {
        // There is no WHERE clause, so every row gets max repeated characters 0 and both contains
        // flags false.
        String query = MessageFormat.format(
            "UPDATE {0} " +
            "SET {1}=0, " +
            "{2}=false, " +
            "{3}=false",
            InternalAuthProperties.META.getTableName(),
            InternalAuthProperties.PwdMaxRepeatedChars.getColumnName(),
            InternalAuthProperties.PwdContainsUserName.getColumnName(),
            InternalAuthProperties.PwdContainsPassword.getColumnName()
        );

        db.runUpdateQuery(query);
    }
}
