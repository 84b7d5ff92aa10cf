/*
 * Stores, for one database vendor, the SQL templates and column type names used to build tables,
 * indexes, row limits and key lookups, keeping placeholders such as {tablename} as literal text in
 * each string. getOrCreate finds the record by vendor name or builds a new one from the field
 * defaults, overridden per vendor, and hands it to the schema updater. getTypeMap turns the
 * type-name fields into a DataType-keyed map and caches it on the instance. getTranslator packs
 * every field, plus that cached map, into a new DefaultDBTranslator.
 */
package com.garvozo.ignition.gateway.datasource.records;

import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.config.migration.DefaultRecordEncodingDelegate;
import com.garvozo.ignition.gateway.config.migration.RecordEncodingDelegate;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.DefaultDBTranslator;
import com.garvozo.ignition.gateway.db.LimitPosition;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.EnumMap;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SQuery;

public class DBTranslatorRecord extends PersistentRecord {
    /**
     * Record metadata bound to the DBTRANSLATORS table; every field below registers against it, so
     * it must be initialised first, as it is by declaration order.
     */
    public static final RecordMeta<DBTranslatorRecord> META = new RecordMeta<>(
            DBTranslatorRecord.class,
            "DBTRANSLATORS"
    );
    public static final IdentityField Id = new IdentityField(META);
    /**
     * Mandatory and unique; getOrCreate stores vendor.toString() here, so each vendor has at most
     * one record.
     */
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true);
    /**
     * String.format only inserts the literal placeholders, giving "CREATE TABLE {tablename}
     * ({creationdef}{primarykeydef})". The two definition placeholders sit side by side with no
     * separator added between them.
     */
    public static final StringField CreateTable = new StringField(META, "CreateTable", SFieldFlags.SMANDATORY).setDefault(String.format("CREATE TABLE %s (%s%s)",
            "{tablename}",
            "{creationdef}",
            "{primarykeydef}"));
    /**
     * No default; only the Oracle and Firebird branches assign this template and the trigger
     * template below.
     */
    public static final StringField CreateAutoIncSequence = new StringField(META, "CreateAutoIncSequence");
    public static final StringField CreateAutoIncTrigger = new StringField(META, "CreateAutoIncTrigger");
    public static final StringField CreateIndex = new StringField(META, "CreateIndex", SFieldFlags.SMANDATORY).setDefault(String.format("CREATE INDEX %s ON %s(%s)",
            "{indexname}",
            "{tablename}",
            "{columnname}"));
    /**
     * Default result is "{type} NOT NULL AUTO_INCREMENT". Several vendors replace it, and Postgres
     * and SQLite use text with no {type} placeholder at all.
     */
    public static final StringField AutoIncTypeDef = new StringField(META, "AutoIncTypeDef", SFieldFlags.SMANDATORY).setDefault(String.format("%s NOT NULL AUTO_INCREMENT", "{type}"));
    public static final StringField AlterTable = new StringField(META, "AlterTable", SFieldFlags.SMANDATORY).setDefault(String.format("ALTER TABLE %s %s", "{tablename}", "{alterdef}"));
    public static final StringField AlterTableColumnDef = new StringField(META, "AlterTableColumnDef", SFieldFlags.SMANDATORY).setDefault(String.format("ADD COLUMN %s %s", "{columnname}", "{type}"));
    public static final StringField PrimaryKeyDef = new StringField(META, "PrimaryKeyDef").setDefault(String.format("PRIMARY KEY (%s)", "{columnname}"));
    /**
     * Stored in a column named LIMIT and encoded under the key "limit"; marked quoted. Where the
     * clause goes is set separately by LimitClausePosition.
     */
    public static final StringField Limit = (StringField) new StringField(META, "LIMIT").setDefault(String.format("LIMIT %s", "{limit}")).setQuoted(true);
    /**
     * Back by default; MSSQL and Firebird switch to Front, and Oracle to Wrap.
     */
    public static final EnumField<LimitPosition> LimitClausePosition = new EnumField<>(META, "LimitClausePosition", LimitPosition.class).setDefault(LimitPosition.Back);
    public static final StringField CurrentTimeQuery = new StringField(META, "CurrentTimeQuery").setDefault("SELECT CURRENT_TIMESTAMP");
    public static final StringField ColumnQuoteChar = new StringField(META, "ColumnQuoteChar").setDefault("\"");
    /**
     * Defaults to true; DB2, Oracle and Firebird set it false and fill FetchKeyQuery instead.
     */
    public static final BooleanField SupportsRGK = new BooleanField(META, "SupportsRGK").setDefault(true);
    /**
     * Empty by default; only vendors that turn off SupportsRGK give it a query.
     */
    public static final StringField FetchKeyQuery = new StringField(META, "FetchKeyQuery").setDefault("");
    public static final StringField TableListFilter = new StringField(META, "TableListFilter").setDefault("");
    /**
     * Column type names per data type, turned into a map by getTypeMap. I1, I2 and I4 all default
     * to "int".
     */
    public static final StringField I1_Type = new StringField(META, "I1_Type", SFieldFlags.SMANDATORY).setDefault("int");
    public static final StringField I2_Type = new StringField(META, "I2_Type", SFieldFlags.SMANDATORY).setDefault("int");
    public static final StringField I4_Type = new StringField(META, "I4_Type", SFieldFlags.SMANDATORY).setDefault("int");
    public static final StringField I8_Type = new StringField(META, "I8_Type", SFieldFlags.SMANDATORY).setDefault("bigint");
    public static final StringField Bool_Type = new StringField(META, "Bool_Type", SFieldFlags.SMANDATORY).setDefault("int");
    public static final StringField Datetime_Type = new StringField(META, "Datetime_Type", SFieldFlags.SMANDATORY).setDefault("datetime");
    public static final StringField R4_Type = new StringField(META, "R4_Type", SFieldFlags.SMANDATORY).setDefault("float");
    public static final StringField R8_Type = new StringField(META, "R8_Type", SFieldFlags.SMANDATORY).setDefault("double");
    public static final StringField String_Type = new StringField(META, "String_Type", SFieldFlags.SMANDATORY).setDefault("varchar(255)");
    public static final StringField Blob_Type = new StringField(META, "Blob_Type", SFieldFlags.SMANDATORY).setDefault("varbinary");
    /**
     * Unlike the other type fields this one is optional and defaults to empty; MySQL, MSSQL, DB2,
     * Oracle, Postgres, Firebird and SQLite each set it.
     */
    public static final StringField Text_Type = new StringField(META, "Text_Type").setDefault("");

    /**
     * Gives twelve fields custom camel-case keys for encoding; every other field is left to the
     * delegate's own naming.
     */
    public static final RecordEncodingDelegate ENCODING_DELEGATE = DefaultRecordEncodingDelegate.newBuilder()
            .withCustomFieldName(Limit, "limit")
            .withCustomFieldName(I1_Type, "i1Type")
            .withCustomFieldName(I2_Type, "i2Type")
            .withCustomFieldName(I4_Type, "i4Type")
            .withCustomFieldName(I8_Type, "i8Type")
            .withCustomFieldName(Bool_Type, "boolType")
            .withCustomFieldName(Datetime_Type, "datetimeType")
            .withCustomFieldName(R4_Type, "r4Type")
            .withCustomFieldName(R8_Type, "r8Type")
            .withCustomFieldName(String_Type, "stringType")
            .withCustomFieldName(Blob_Type, "blobType")
            .withCustomFieldName(Text_Type, "textType")
            .build();

    /**
     * Built lazily by getTypeMap. Nothing in this class clears it, so type fields changed after
     * the first getTypeMap call are not reflected in the map.
     */
    private EnumMap<DataType, String> typeCache = null;

    /**
     * Returns the stored record for the vendor, or creates, fills and registers a new one. An
     * existing record is returned as stored, so edits to it are kept and vendor defaults are not
     * reapplied.
     */
    public static DBTranslatorRecord getOrCreate(GatewayContext context, DatabaseVendor vendor) throws Exception {

        SQuery<DBTranslatorRecord> queryBase = new SQuery<>(META);
        // Looks up by the unique Name field using the same vendor.toString() value written at
        // creation.
        DBTranslatorRecord t = context.getPersistenceInterface().queryOne(queryBase.eq(Name, vendor.toString()));
        if (t != null) {
            return t;
        }

        // A fresh record starts from the field defaults; its id comes from the local database
        // sequence named by the identity field.
        t = context.getPersistenceInterface().createNew(META);
        Long id = context.getLocalDBInterface().getSeq(Id.getSeqName());
        t.setId(id);


        t.setString(Name, vendor.toString());

        // Each case only overrides fields; a vendor without a case keeps every default.
        switch (vendor) {
            case MYSQL:
                t.setString(ColumnQuoteChar, "`");
                t.setString(Blob_Type, "longblob");
                t.setString(Text_Type, "text");
                break;
            case MSSQL:
                // The result is "TOP {limit}", placed at the Front of the query to match the MSSQL
                // syntax.
                t.setString(Limit, String.format("TOP %s", "{limit}"));
                t.setEnum(LimitClausePosition, LimitPosition.Front);
                t.setString(AutoIncTypeDef, String.format("%s IDENTITY(1,1)", "{type}"));
                t.setString(PrimaryKeyDef, String.format("PRIMARY KEY CLUSTERED (%s)", "{columnname}"));
                t.setString(AlterTable, String.format("ALTER TABLE %s ADD %s", "{tablename}", "{alterdef}"));
                t.setString(AlterTableColumnDef, String.format("%s %s", "{columnname}", "{type}"));
                t.setString(R4_Type, "float(10)");
                t.setString(R8_Type, "double precision");
                t.setString(Blob_Type, "varbinary(max)");
                t.setString(Text_Type, "nvarchar(max)");
                t.setString(String_Type, "nvarchar(255)");
                break;
            case DB2:
                t.setString(Limit, String.format("FETCH FIRST %s ROWS ONLY", "{limit}"));
                t.setString(AutoIncTypeDef, String.format("%s GENERATED ALWAYS AS IDENTITY PRIMARY KEY", "{type}"));
                // Blank because this AutoIncTypeDef already ends in PRIMARY KEY; SQLite does the
                // same below.
                t.setString(PrimaryKeyDef, "");
                t.setString(Datetime_Type, "timestamp");
                t.setString(Blob_Type, "blob");
                t.setString(Text_Type, "clob(65536)");
                t.setString(CurrentTimeQuery, "values current timestamp");
                t.setBoolean(SupportsRGK, false);
                // Gives "SELECT max({columnname}) FROM {tablename}", the key lookup used with
                // SupportsRGK off.
                t.setString(FetchKeyQuery, String.format("SELECT max(%s) FROM %s", "{columnname}", "{tablename}"));
                break;
            case ORACLE:
                // The sequence name, the trigger and FetchKeyQuery all build on the same
                // {tablename}seq stem. For a table "evt" they give sequence evtseq, trigger
                // evttrig and "SELECT evtSEQ.CURRVAL FROM DUAL", so the three must stay aligned.
                t.setString(CreateAutoIncSequence, String.format("CREATE SEQUENCE %sseq START WITH 1 INCREMENT BY 1", "{tablename}"));
                String s = String.format("CREATE TRIGGER %strig BEFORE INSERT ON %s REFERENCING NEW AS NEW FOR EACH ROW BEGIN select %sseq.nextval INTO :NEW.%s FROM dual; END;",
                        "{tablename}",
                        "{tablename}",
                        "{tablename}",
                        "{columnname}");

                t.setString(CreateAutoIncTrigger, s);
                t.setString(AutoIncTypeDef, String.format("%s NOT NULL", "{type}"));
                t.setString(AlterTable, String.format("ALTER TABLE %s ADD (%s)", "{tablename}", "{alterdef}"));
                t.setString(AlterTableColumnDef, String.format("%s %s", "{columnname}", "{type}"));
                t.setString(String_Type, "varchar2(255)");
                t.setString(I8_Type, "int");
                t.setString(R8_Type, "double precision");
                t.setString(Bool_Type, "int");
                t.setString(Datetime_Type, "timestamp");
                t.setString(Blob_Type, "blob");
                t.setString(Text_Type, "nclob");
                t.setString(CurrentTimeQuery, "SELECT CURRENT_TIMESTAMP FROM DUAL");
                t.setBoolean(SupportsRGK, false);
                t.setString(FetchKeyQuery, String.format("SELECT %sSEQ.CURRVAL FROM DUAL", "{tablename}"));
                // Row limit as a rownum<= condition, used with the Wrap position instead of a
                // trailing clause.
                t.setString(Limit, String.format("rownum<=%s", "{limit}"));
                t.setEnum(LimitClausePosition, LimitPosition.Wrap);
                // Semicolon-separated table-name patterns with * wildcards, kept as one string.
                t.setString(TableListFilter, "SYS_INFO*;*SYSTEM*;WWV*;*$*;DBA*;LOGMNR*;ORDDCM*;APEX*;ALL_SA*;DATABASE*;DV_*;GSM*;HELP;MVIEW*;ORD_*;PRODUCT_PRIVS;REDO_*;SCHEDULER_*;SERVICE*;SI_*;SQLPLUS*;SYS_*;USER_SA*;VERIFY_HISTORY;VNCR;WLM_*;XML_*;CLOUD;REGION;CHANGE_LOG*");
                break;

            case POSTGRES:
                // Fixed text with no {type} placeholder, so the auto-increment column type does
                // not depend on the requested type.
                t.setString(AutoIncTypeDef, "SERIAL NOT NULL");
                t.setString(R8_Type, "double precision");
                t.setString(Datetime_Type, "timestamp");
                t.setString(Blob_Type, "bytea");
                t.setString(Text_Type, "text");
                break;
            case FIREBIRD:
                // Generator {tablename}_ID feeds the trigger's GEN_ID({tablename}_ID,1), which
                // fills the key column only when the inserted value is NULL.
                t.setString(CreateAutoIncSequence, String.format("CREATE GENERATOR %s_ID", "{tablename}"));
                String fbTrig = String.format("CREATE TRIGGER %s_trigger FOR %s BEFORE INSERT AS BEGIN IF (NEW.%s IS NULL) THEN NEW.%s =  GEN_ID(%s_ID,1); END;",
                        "{tablename}",
                        "{tablename}",
                        "{columnname}",
                        "{columnname}",
                        "{tablename}");
                t.setString(CreateAutoIncTrigger, fbTrig);
                t.setString(AutoIncTypeDef, String.format("%s NOT NULL", "{type}"));
                t.setString(Limit, String.format("FIRST %s", "{limit}"));
                t.setEnum(LimitClausePosition, LimitPosition.Front);
                t.setString(CurrentTimeQuery, "SELECT CURRENT_TIMESTAMP FROM rdb$database");
                t.setBoolean(SupportsRGK, false);
                t.setString(FetchKeyQuery, String.format("SELECT max(%s) FROM %s", "{columnname}", "{tablename}"));

                t.setString(Bool_Type, "integer");
                t.setString(I1_Type, "integer");
                t.setString(I2_Type, "integer");
                t.setString(I4_Type, "integer");
                t.setString(I8_Type, "bigint");
                t.setString(R4_Type, "float");
                t.setString(R8_Type, "double precision");
                t.setString(Datetime_Type, "timestamp");
                t.setString(Blob_Type, "blob");
                t.setString(Text_Type, "BLOB SUB_TYPE TEXT");
                break;

            case SQLITE:
                // Declares the key column and its primary key in one definition, which is why
                // PrimaryKeyDef is cleared next.
                t.setString(AutoIncTypeDef, "INTEGER PRIMARY KEY");
                t.setString(PrimaryKeyDef, "");
                t.setString(Bool_Type, "integer");
                t.setString(I1_Type, "integer");
                t.setString(I2_Type, "integer");
                t.setString(I4_Type, "integer");
                t.setString(I8_Type, "integer");
                t.setString(R4_Type, "real");
                t.setString(R8_Type, "real");
                t.setString(Datetime_Type, "text");
                t.setString(Blob_Type, "blob");
                t.setString(String_Type, "text");
                t.setString(Text_Type, "text");
                break;

        }
        // Runs only for newly built records; the lookup path above returns before it.
        context.getSchemaUpdater().ensureRecordExists(t);
        return t;
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(Id);
    }

    public void setId(Long id) {
        setLong(Id, id);
    }

    /**
     * First call reads eleven type fields into an EnumMap and caches it. Later calls return that
     * same map instance, so a caller that changes it changes the cache.
     */
    public EnumMap<DataType, String> getTypeMap() {

        if (typeCache == null) {
            EnumMap<DataType, String> typeMap = new EnumMap<>(DataType.class);

            typeMap.put(DataType.Boolean, getString(Bool_Type));
            typeMap.put(DataType.Int1, getString(I1_Type));
            typeMap.put(DataType.Int2, getString(I2_Type));
            typeMap.put(DataType.Int4, getString(I4_Type));
            typeMap.put(DataType.Int8, getString(I8_Type));
            typeMap.put(DataType.DateTime, getString(Datetime_Type));
            typeMap.put(DataType.Float4, getString(R4_Type));
            typeMap.put(DataType.Float8, getString(R8_Type));
            typeMap.put(DataType.String, getString(String_Type));
            // DataSet columns use the blob type name, e.g. "bytea" for Postgres or
            // "varbinary(max)" for MSSQL.
            typeMap.put(DataType.DataSet, getString(Blob_Type));
            typeMap.put(DataType.Text, getString(Text_Type));

            typeCache = typeMap;
        }
        return typeCache;
    }

    /**
     * A null stored value becomes "", so callers can wrap names in the quote character without a
     * null check.
     */
    public String getColumnQuoteChar() {
        String q = getString(ColumnQuoteChar);
        return q == null ? "" : q;
    }

    public String getFetchKeyQuery() {
        return getString(FetchKeyQuery);
    }

    public boolean isSupportsRgk() {
        return getBoolean(SupportsRGK);
    }


    /**
     * Builds a new translator on each call from the current field values, except the type map,
     * which comes from the cache. The arguments are positional, so their order must match the
     * DefaultDBTranslator constructor.
     */
    public DBTranslator getTranslator() {
        return new DefaultDBTranslator(
                getString(CreateTable),
                getString(CreateAutoIncSequence),
                getString(CreateAutoIncTrigger),
                getString(CreateIndex),
                getString(AutoIncTypeDef),
                getString(Limit),
                getEnum(LimitClausePosition),
                getString(AlterTable),
                getString(AlterTableColumnDef),
                getString(PrimaryKeyDef),
                getString(CurrentTimeQuery),
                getTypeMap(),
                getString(ColumnQuoteChar),
                getBoolean(SupportsRGK),
                getString(FetchKeyQuery),
                getString(TableListFilter)
        );
    }
}
