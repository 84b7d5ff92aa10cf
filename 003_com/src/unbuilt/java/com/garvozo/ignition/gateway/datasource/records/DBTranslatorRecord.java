/*
 * A persistent record, stored in the DBTRANSLATORS table, that holds one database dialect's SQL
 * templates and column type names. The templates carry brace placeholders such as {tablename} and
 * {limit}. getOrCreate looks up the row whose Name matches the vendor, or builds a new one by
 * overriding the field defaults for that vendor. getTranslator turns the stored strings, the limit
 * position and a cached DataType-to-type-name map into a DefaultDBTranslator.
 * AddTextTypeSchemaFeature works on existing rows with plain SQL: it sets Text_Type for each row
 * whose name matches a known vendor.
 */
package com.garvozo.ignition.gateway.datasource.records;

import static fenmevik.dataset.SFieldFlags.SDESCRIPTIVE;
import static fenmevik.dataset.SFieldFlags.SMANDATORY;

import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.DefaultDBTranslator;
import com.garvozo.ignition.gateway.db.LimitPosition;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SQuery;

public class DBTranslatorRecord extends PersistentRecord {

    /**
     * Binds the record to the DBTRANSLATORS table. AddTextTypeSchemaFeature names this table, and
     * the DBTRANSLATORS_ID and name columns, in raw SQL, so they must stay in step with these
     * definitions.
     */
    public static final RecordMeta<DBTranslatorRecord> META = new RecordMeta<>(DBTranslatorRecord.class, "DBTRANSLATORS");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Unique name that getOrCreate uses as its lookup key, filled from the vendor's toString().
     * The schema feature instead compares it case-insensitively against vendor enum constant
     * names.
     */
    public static final StringField Name = new StringField(META, "Name", SMANDATORY, SDESCRIPTIVE).setUnique(true).addValidator(new CharValidator());

    /**
     * String.format here inserts only literal placeholder tokens, so the stored default is "CREATE
     * TABLE {tablename} ({creationdef}{primarykeydef})". The two definitions sit together with no
     * separator between them.
     */
    public static final StringField CreateTable =
            new StringField(META, "CreateTable", SMANDATORY).setDefault(
                    String.format("CREATE TABLE %s (%s%s)", "{tablename}", "{creationdef}", "{primarykeydef}")).setWide();
    /**
     * Has no default, so both fields stay unset unless a vendor branch fills them, as the Oracle
     * and Firebird branches do.
     */
    public static final StringField CreateAutoIncSequence = new StringField(META, "CreateAutoIncSequence").setWide();
    public static final StringField CreateAutoIncTrigger = new StringField(META, "CreateAutoIncTrigger").setWide();

    public static final StringField CreateIndex =
            new StringField(META, "CreateIndex", SMANDATORY).setDefault(
                    String.format("CREATE INDEX %s ON %s(%s)", "{indexname}", "{tablename}", "{columnname}")).setWide();

    public static final StringField AutoIncTypeDef =
            new StringField(META, "AutoIncTypeDef", SMANDATORY).setDefault(
                    String.format("%s NOT NULL AUTO_INCREMENT", "{type}")).setWide();

    public static final StringField AlterTable =
            new StringField(META, "AlterTable", SMANDATORY).setDefault(
                    String.format("ALTER TABLE %s %s", "{tablename}", "{alterdef}")).setWide();

    public static final StringField AlterTableColumnDef =
            new StringField(META, "AlterTableColumnDef", SMANDATORY).setDefault(
                    String.format("ADD COLUMN %s %s", "{columnname}", "{type}")).setWide();

    public static final StringField PrimaryKeyDef =
            new StringField(META, "PrimaryKeyDef").setDefault(
                    String.format("PRIMARY KEY (%s)", "{columnname}")).setWide();

    /**
     * The column name is "LIMIT", and the field is marked quoted. The cast brings the chained
     * setter's result back to the declared StringField type.
     */
    public static final StringField Limit = (StringField) new StringField(META, "LIMIT").setDefault(
            String.format("LIMIT %s", "{limit}")).setQuoted(true);

    /**
     * Tells the translator where the Limit fragment goes. The default is Back; the MSSQL and
     * Firebird branches pick Front, and the Oracle branch picks Wrap.
     */
    public static final EnumField<LimitPosition> LimitClausePosition =
            new EnumField<>(META, "LimitClausePosition", LimitPosition.class).setDefault(LimitPosition.Back);

    public static final StringField CurrentTimeQuery =
            new StringField(META, "CurrentTimeQuery").setDefault("SELECT CURRENT_TIMESTAMP").setWide();

    /**
     * Default double quote; MySQL overrides it with a backtick. getColumnQuoteChar turns an unset
     * value into an empty string.
     */
    public static final StringField ColumnQuoteChar =
            new StringField(META, "ColumnQuoteChar").setDefault("\"").setShort();

    /**
     * Vendors that set this to false (DB2, Oracle, Firebird) also supply a FetchKeyQuery template
     * for reading back the new key.
     */
    public static final BooleanField SupportsRGK = new BooleanField(META, "SupportsRGK").setDefault(true);

    public static final StringField FetchKeyQuery =
            new StringField(META, "FetchKeyQuery").setDefault("").setWide();

    /**
     * Empty by default. Only the Oracle branch fills it, with a semicolon-separated list of name
     * patterns using *, which getTranslator passes on unchanged.
     */
    public static final StringField TableListFilter =
            new StringField(META, "TableListFilter").setDefault("").setWide();

    /**
     * Per-DataType column type names, read into the map in getTypeMap. Text_Type is the only one
     * not mandatory, and it defaults to an empty string.
     */
    public static final StringField I1_Type = new StringField(META, "I1_Type", SMANDATORY).setDefault("int");
    public static final StringField I2_Type = new StringField(META, "I2_Type", SMANDATORY).setDefault("int");
    public static final StringField I4_Type = new StringField(META, "I4_Type", SMANDATORY).setDefault("int");
    public static final StringField I8_Type = new StringField(META, "I8_Type", SMANDATORY).setDefault("bigint");
    public static final StringField Bool_Type = new StringField(META, "Bool_Type", SMANDATORY).setDefault("int");
    public static final StringField Datetime_Type = new StringField(META, "Datetime_Type", SMANDATORY).setDefault("datetime");
    public static final StringField R4_Type = new StringField(META, "R4_Type", SMANDATORY).setDefault("float");
    public static final StringField R8_Type = new StringField(META, "R8_Type", SMANDATORY).setDefault("double");
    public static final StringField String_Type = new StringField(META, "String_Type", SMANDATORY).setDefault("varchar(255)");
    public static final StringField Blob_Type = new StringField(META, "Blob_Type", SMANDATORY).setDefault("varbinary");
    public static final StringField Text_Type = new StringField(META, "Text_Type").setDefault("");

    /**
     * Groups the fields into two categories with indexes 0 and 1: SQL templates and behaviour
     * flags here, column type names in Types.
     */
    static final Category Main = new Category("DBTranslatorRecord.Category.Main", 0).include(Name, CreateTable, CreateAutoIncSequence,
            CreateAutoIncTrigger, CreateIndex, AutoIncTypeDef, AlterTable, AlterTableColumnDef, PrimaryKeyDef,
            Limit, LimitClausePosition, CurrentTimeQuery, ColumnQuoteChar, SupportsRGK, FetchKeyQuery,
            TableListFilter);

    static final Category Types = new Category("DBTranslatorRecord.Category.DataTypes", 1).include(I1_Type, I2_Type, I4_Type,
            I8_Type, R4_Type, R8_Type, Bool_Type, String_Type, Datetime_Type, Blob_Type, Text_Type);

    static {
        // LimitClausePosition is an EnumField, not a StringField, so the loop below would not
        // reach it and it needs this separate call.
        LimitClausePosition.getFormMeta().setShowDefault(false);

        // hide the default value hint on all string fields in the form
        for(SFieldScalar field : META.getAllScalarFields()) {
            if(field instanceof StringField) {
                ((StringField)field).getFormMeta().setShowDefault(false);
            }
        }
    }

    /**
     * Returns the stored translator for the vendor if one exists. Otherwise it builds a new record
     * with a fresh sequence id, the vendor name, and the vendor's overrides on top of the field
     * defaults.
     */
    public static DBTranslatorRecord getOrCreate(GatewayContext context, DatabaseVendor dbType) throws Exception {
        SQuery<DBTranslatorRecord> queryBase = new SQuery<>(META);
        DBTranslatorRecord t = context.getPersistenceInterface().queryOne(queryBase.eq(Name, dbType.toString()));

        // An existing row is returned as stored. Later changes to the defaults or to the switch
        // below do not reach it, which is why Text_Type is backfilled by the schema feature.
        if(t != null) return t;

        t = context.getPersistenceInterface().createNew(META);
        // The id comes from the local DB sequence named by the Id field, not from the database the
        // translator describes.
        Long id = context.getLocalDBInterface().getSeq(Id.getSeqName());

        t.setId(id);
        t.setString(Name, dbType.toString());

        // Vendors without a case, MySQL among them for most fields, keep the defaults:
        // AUTO_INCREMENT, a trailing "LIMIT {limit}" and double-quoted columns.
        switch (dbType) {
            case MYSQL:
                t.setString(ColumnQuoteChar, "`");
                t.setString(Blob_Type, "longblob");
                t.setString(Text_Type, "text");
                break;
            case MSSQL:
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
                // The identity definition above already includes PRIMARY KEY, so the separate
                // primary key clause is blanked. The SQLite branch does the same.
                t.setString(PrimaryKeyDef, "");
                t.setString(Datetime_Type, "timestamp");
                t.setString(Blob_Type, "blob");
                t.setString(Text_Type, "clob(65536)");
                t.setString(CurrentTimeQuery, "values current timestamp");
                t.setBoolean(SupportsRGK, false);
                t.setString(FetchKeyQuery, String.format("SELECT max(%s) FROM %s", "{columnname}", "{tablename}"));
                break;
            case ORACLE:
                // The sequence is named {tablename}seq. The trigger below and the FetchKeyQuery
                // ({tablename}SEQ.CURRVAL) rely on that naming, so all three must change together.
                t.setString(CreateAutoIncSequence, String.format("CREATE SEQUENCE %sseq START WITH 1 INCREMENT BY 1", "{tablename}"));
                String s = String.format("CREATE TRIGGER %strig BEFORE INSERT ON %s REFERENCING NEW AS NEW FOR EACH ROW BEGIN select %sseq.nextval INTO :NEW.%s FROM dual; END;", "{tablename}", "{tablename}", "{tablename}","{columnname}");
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
                // With Wrap, the limit is a rownum condition rather than a clause. For {limit}=10
                // the fragment becomes "rownum<=10".
                t.setString(Limit, String.format("rownum<=%s", "{limit}"));
                t.setEnum(LimitClausePosition, LimitPosition.Wrap);
                t.setString(TableListFilter, "SYS_INFO*;*SYSTEM*;WWV*;*$*;DBA*;LOGMNR*;ORDDCM*;APEX*;ALL_SA*;DATABASE*;DV_*;GSM*;HELP;MVIEW*;ORD_*;PRODUCT_PRIVS;REDO_*;SCHEDULER_*;SERVICE*;SI_*;SQLPLUS*;SYS_*;USER_SA*;VERIFY_HISTORY;VNCR;WLM_*;XML_*;CLOUD;REGION;CHANGE_LOG*");
                break;
            case POSTGRES:
                // This template has no {type} placeholder, so the column's own type is replaced
                // entirely by SERIAL.
                t.setString(AutoIncTypeDef, "SERIAL NOT NULL");
                t.setString(R8_Type, "double precision");
                t.setString(Datetime_Type, "timestamp");
                t.setString(Blob_Type, "bytea");
                t.setString(Text_Type, "text");
                break;
            case FIREBIRD:
                // The generator is named {tablename}_ID, and the trigger's GEN_ID call below
                // refers to it by that name. The trigger fills the column only when the insert
                // leaves it NULL.
                t.setString(CreateAutoIncSequence,  String.format("CREATE GENERATOR %s_ID", "{tablename}"));
                String fbTrig = String.format("CREATE TRIGGER %s_trigger FOR %s BEFORE INSERT AS BEGIN IF (NEW.%s IS NULL) THEN NEW.%s =  GEN_ID(%s_ID,1); END;",
                        "{tablename}", "{tablename}", "{columnname}", "{columnname}", "{tablename}");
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
                // SQLite gets the primary key from this type definition, so PrimaryKeyDef is
                // blanked in the next line.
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
            default:
                break;
        }

        // Passes the newly built record to the schema updater's ensureRecordExists before
        // returning it. The lookup path above returns without this call.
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
     * Built on the first getTypeMap call from the field values at that moment, then reused on
     * every later call.
     */
    private EnumMap<DataType, String> typeCache = null;

    /**
     * Each call returns the same map instance. Note that DataType.DataSet maps to Blob_Type, and
     * DataType.Text maps to Text_Type, which may be an empty string.
     */
    public EnumMap<DataType, String> getTypeMap() {
        if(typeCache == null) {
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
            typeMap.put(DataType.DataSet, getString(Blob_Type));
            typeMap.put(DataType.Text, getString(Text_Type));
            typeCache = typeMap;
        }
        return typeCache;
    }

    /**
     * Callers get an empty string rather than null when no quote character is stored.
     */
    public String getColumnQuoteChar() {
        String q = getString(ColumnQuoteChar);
        return q == null ? "" : q;
    }

    public String getFetchKeyQuery() { return getString(FetchKeyQuery); }
    public boolean isSupportsRgk() { return getBoolean(SupportsRGK);}

    /**
     * Builds a new translator on each call, passing the arguments by position, so their order must
     * match the DefaultDBTranslator constructor. The type map passed in is the shared cached
     * instance.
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

    /**
     * A schema feature, identified by getFeatureKey, that writes a Text_Type value into each
     * existing translator row whose name matches one of six vendors.
     */
    public static class AddTextTypeSchemaFeature implements SchemaFeature {
        /**
         * Keys are lowercased vendor constant names, which lets getType match stored names
         * case-insensitively.
         */
        private Map<String, String> types = new HashMap<>();
        public AddTextTypeSchemaFeature() {
            putType(DatabaseVendor.MYSQL, "text");
            putType(DatabaseVendor.MSSQL, "nvarchar(max)");
            putType(DatabaseVendor.POSTGRES, "text");
            putType(DatabaseVendor.ORACLE, "nclob");
            putType(DatabaseVendor.DB2, "clob(65536)");
            putType(DatabaseVendor.FIREBIRD, "BLOB SUB_TYPE TEXT");
        }

        private void putType(DatabaseVendor v, String type) {
            types.put(v.name().toLowerCase(), type);
        }

        private String getType(String name) {
            // Blank or unknown names give null. For example, "MSSQL" becomes "mssql" and maps to
            // "nvarchar(max)", while "SQLITE" has no entry, returns null, and its row is skipped.
            return StringUtils.isBlank(name) ? null : types.get(name.toLowerCase());
        }

        @Override
        public String getFeatureKey() {
            // Key that identifies this feature.
            return "DBTRANSLATOR_ADDTEXTTYPE";
        }

        @Override
        public void apply(DBInterface db) throws SQLException {
            // Column 0 of each result row is the id and column 1 is the name. A null result leaves
            // the method with nothing updated.
            List<List<Object>> translators = db.runQuery("SELECT DBTRANSLATORS_ID, name FROM DBTRANSLATORS");
            if(translators == null) {
                return;
            }

            for(List<Object> row : translators) {
                String type = getType((String)row.get(1));
                if(type != null) {
                    // Overwrites Text_Type with the vendor's type, whatever value the row already
                    // held.
                    db.runPrepUpdate("UPDATE DBTRANSLATORS SET Text_Type=? WHERE DBTRANSLATORS_ID=?", type, (Serializable) row.get(0));
                }
            }
        }
    }
}
