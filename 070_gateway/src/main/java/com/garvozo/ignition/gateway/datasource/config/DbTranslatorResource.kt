/*
 * Holds the SQL templates, column type names and dialect switches used to talk to a database, as
 * one immutable data class whose constructor defaults describe a generic dialect. The companion's
 * factory picks a vendor and overrides only the parameters that differ, so every other value falls
 * back to the defaults. Templates carry brace placeholders such as {tablename}, {columnname},
 * {type} and {limit}, which callers fill in. Some values work as pairs: the auto-increment type
 * definition and primaryKeyDef together decide where a primary key is declared, and each vendor
 * that sets supportsRGK to false also sets a non-empty fetchKeyQuery.
 */
package com.garvozo.ignition.gateway.datasource.config

import com.garvozo.ignition.common.datasource.DatabaseVendor
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret
import com.garvozo.ignition.gateway.db.LimitPosition

/**
 * Every parameter has a default, so DbTranslatorResource() alone yields the generic dialect, and
 * as a data class it gets value equality and copy() for deriving variants. The sequence and
 * trigger templates stay null unless a vendor generates keys through separate database objects.
 */
data class DbTranslatorResource(
    // Create table queries
    val createTable: String = "CREATE TABLE {tablename} ({creationdef}{primarykeydef})",
    val createAutoIncSequence: String? = null,
    val createAutoIncTrigger: String? = null,

    // Query components
    val createIndex: String = "CREATE INDEX {indexname} ON {tablename}({columnname})",
    val autoIncTypeDef: String = "{type} NOT NULL AUTO_INCREMENT",
    val alterTable: String = "ALTER TABLE {tablename} {alterdef}",
    val alterTableColumnDef: String = "ADD COLUMN {columnname} {type}",
    @field:NonSecret val primaryKeyDef: String = "PRIMARY KEY ({columnname})",
    val limit: String = "LIMIT {limit}",
    val limitClausePosition: LimitPosition = LimitPosition.Back,
    val currentTimeQuery: String = "SELECT CURRENT_TIMESTAMP",
    // Query adjustments
    val columnQuoteChar: String = "\"",
    val supportsRGK: Boolean = true,
    @field:NonSecret val fetchKeyQuery: String = "",
    val tableListFilter: String = "",

    // Type definitions
    val i1Type: String = "INT",
    val i2Type: String = "INT",
    val i4Type: String = "INT",
    val i8Type: String = "BIGINT",
    val boolType: String = "INT",
    val datetimeType: String = "DATETIME",
    val r4Type: String = "FLOAT",
    val r8Type: String = "DOUBLE",
    val stringType: String = "VARCHAR(255)",
    val blobType: String = "VARBINARY",
    val textType: String = "",
) {
    companion object {
        /**
         * Built from the two strings shown and exposed to Java callers as a plain static field
         * rather than through a companion getter.
         */
        @JvmField
        val RESOURCE_TYPE = ResourceType(
            "ignition",
            "database-translator",
        )

        /**
         * Returns a new instance on each call. Because the when is used as an expression with no
         * else branch, the compiler demands a branch for every DatabaseVendor value, so adding a
         * vendor does not compile until it gets a branch here.
         */
        @JvmStatic
        fun createForVendor(vendor: DatabaseVendor): DbTranslatorResource = when (vendor) {
            // Oracle has no auto-increment column, so keys come from a per-table sequence named
            // {tablename}_seq and a trigger that copies its NEXTVAL into the key column. The key
            // is then read back with CURRVAL, since supportsRGK is false. Row limits become a
            // ROWNUM predicate at the Wrap position, and the time query selects FROM DUAL.
            DatabaseVendor.ORACLE -> {
                // The filter is one semicolon-separated string of name patterns using * as a
                // wildcard, with the dollar sign escaped so Kotlin does not read it as a string
                // template. i8Type is INT here rather than the default BIGINT.
                DbTranslatorResource(
                    createAutoIncSequence =
                    "CREATE SEQUENCE {tablename}_seq START WITH 1 INCREMENT BY 1",
                    createAutoIncTrigger =
                    """
                    CREATE TRIGGER {tablename}_trig 
                    BEFORE INSERT ON {tablename} 
                    REFERENCING NEW AS NEW
                    FOR EACH ROW 
                    BEGIN 
                        SELECT {tablename}_seq.NEXTVAL 
                        INTO :NEW.{columnname} FROM DUAL;
                    END;
                    """.trimIndent(),
                    autoIncTypeDef = "{type} NOT NULL",
                    alterTable = "ALTER TABLE {tablename} ADD ({alterdef})",
                    alterTableColumnDef = "{columnname} {type}",
                    limit = "ROWNUM <= {limit}",
                    limitClausePosition = LimitPosition.Wrap,
                    currentTimeQuery = "SELECT CURRENT_TIMESTAMP FROM DUAL",
                    supportsRGK = false,
                    fetchKeyQuery = "SELECT {tablename}_seq.CURRVAL FROM DUAL",
                    tableListFilter = "SYS_INFO*;" +
                        "*SYSTEM*;" +
                        "WWV*;" +
                        "*\$*;" +
                        "DBA*;" +
                        "LOGMNR*;" +
                        "ORDDCM*;" +
                        "APEX*;" +
                        "ALL_SA*;" +
                        "DATABASE*;" +
                        "DV_*;" +
                        "GSM*;" +
                        "HELP;" +
                        "MVIEW*;" +
                        "ORD_*;" +
                        "PRODUCT_PRIVS;" +
                        "REDO_*;" +
                        "SCHEDULER_*;" +
                        "SERVICE*;" +
                        "SI_*;" +
                        "SQLPLUS*;" +
                        "SYS_*;" +
                        "USER_SA*;" +
                        "VERIFY_HISTORY;" +
                        "VNCR;" +
                        "WLM_*;" +
                        "XML_*;" +
                        "CLOUD;" +
                        "REGION;" +
                        "CHANGE_LOG*",
                    i8Type = "INT",
                    datetimeType = "TIMESTAMP",
                    r8Type = "DOUBLE PRECISION",
                    stringType = "VARCHAR2(255)",
                    blobType = "BLOB",
                    textType = "NCLOB",
                )
            }
            // MySQL keeps the AUTO_INCREMENT default and only switches to backtick quoting and a
            // sized blob type.
            DatabaseVendor.MYSQL -> {
                DbTranslatorResource(
                    columnQuoteChar = "`",
                    blobType = "LONGBLOB",
                    textType = "TEXT",
                )
            }
            // Firebird uses a generator plus a trigger that fills the key only when the insert
            // leaves it null, so explicit key values pass through unchanged. The limit is a FIRST
            // clause at the Front position, and the inserted key is read back as the column's MAX
            // value.
            DatabaseVendor.FIREBIRD -> {
                DbTranslatorResource(
                    createAutoIncSequence = "CREATE GENERATOR {tablename}_ID",
                    createAutoIncTrigger =
                    """
                    CREATE TRIGGER {tablename}_trigger 
                    FOR {tablename} 
                    BEFORE INSERT AS 
                    BEGIN 
                        IF (NEW.{columnname} IS NULL) THEN 
                            NEW.{columnname} = GEN_ID({tablename}_ID, 1); 
                    END;
                    """.trimIndent(),
                    autoIncTypeDef = "{type} NOT NULL",
                    limit = "FIRST {limit}",
                    limitClausePosition = LimitPosition.Front,
                    currentTimeQuery = "SELECT CURRENT_TIMESTAMP FROM rdb\$database",
                    supportsRGK = false,
                    fetchKeyQuery = "SELECT MAX({columnname}) FROM {tablename}",
                    i1Type = "INTEGER",
                    i2Type = "INTEGER",
                    i4Type = "INTEGER",
                    i8Type = "BIGINT",
                    boolType = "INTEGER",
                    datetimeType = "TIMESTAMP",
                    r4Type = "FLOAT",
                    r8Type = "DOUBLE PRECISION",
                    blobType = "BLOB",
                    textType = "BLOB SUB_TYPE TEXT",

                )
            }
            // The auto-increment definition has no {type} placeholder and already says PRIMARY
            // KEY, and primaryKeyDef is empty, so the {primarykeydef} slot in createTable adds no
            // second key clause. All integer widths map to INTEGER, both float widths map to REAL,
            // and datetimes are stored as TEXT.
            DatabaseVendor.SQLITE -> {
                DbTranslatorResource(
                    autoIncTypeDef = "INTEGER PRIMARY KEY",
                    primaryKeyDef = "",
                    i1Type = "INTEGER",
                    i2Type = "INTEGER",
                    i4Type = "INTEGER",
                    i8Type = "INTEGER",
                    boolType = "INTEGER",
                    datetimeType = "TEXT",
                    r4Type = "REAL",
                    r8Type = "REAL",
                    stringType = "TEXT",
                    blobType = "BLOB",
                    textType = "TEXT",
                )
            }
            // SERIAL replaces the whole column type, so the {type} placeholder is absent. The key
            // is still declared through the default primaryKeyDef, and generated keys stay
            // supported.
            DatabaseVendor.POSTGRES -> {
                DbTranslatorResource(
                    autoIncTypeDef = "SERIAL NOT NULL",
                    boolType = "BOOLEAN",
                    datetimeType = "TIMESTAMP",
                    r8Type = "DOUBLE PRECISION",
                    blobType = "BYTEA",
                    textType = "TEXT",
                )
            }
            // As with SQLite, the identity definition carries PRIMARY KEY and primaryKeyDef is
            // empty. The FETCH FIRST clause keeps the default Back position, the time query uses
            // VALUES, and the new key is read back with MAX because supportsRGK is false.
            DatabaseVendor.DB2 -> {
                DbTranslatorResource(
                    autoIncTypeDef = "{type} GENERATED ALWAYS AS IDENTITY PRIMARY KEY",
                    primaryKeyDef = "",
                    limit = "FETCH FIRST {limit} ROWS ONLY",
                    currentTimeQuery = "VALUES CURRENT TIMESTAMP",
                    supportsRGK = false,
                    fetchKeyQuery = "SELECT MAX({columnname}) FROM {tablename}",
                    datetimeType = "TIMESTAMP",
                    blobType = "BLOB",
                    textType = "CLOB(65536)",
                )
            }
            // IDENTITY(1, 1) keeps the {type} placeholder, so the declared integer type survives.
            // ALTER TABLE uses ADD without COLUMN, the key is declared clustered, and TOP goes at
            // the Front position.
            DatabaseVendor.MSSQL -> {
                DbTranslatorResource(
                    autoIncTypeDef = "{type} IDENTITY(1, 1)",
                    alterTable = "ALTER TABLE {tablename} ADD {alterdef}",
                    alterTableColumnDef = "{columnname} {type}",
                    primaryKeyDef = "PRIMARY KEY CLUSTERED ({columnname})",
                    limit = "TOP {limit}",
                    limitClausePosition = LimitPosition.Front,
                    r4Type = "FLOAT(10)",
                    r8Type = "DOUBLE PRECISION",
                    stringType = "NVARCHAR(255)",
                    blobType = "VARBINARY(MAX)",
                    textType = "NVARCHAR(MAX)",
                )
            }
            // Takes every default, so it matches a bare constructor call.
            DatabaseVendor.GENERIC -> {
                DbTranslatorResource()
            }
        }
    }
}
