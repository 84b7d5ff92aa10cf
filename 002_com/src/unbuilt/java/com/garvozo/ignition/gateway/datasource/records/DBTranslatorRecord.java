/*
 * Defines a persistent record that holds one database vendor's SQL templates and column type
 * names. Each setting is a static field registered with META, and the two categories group those
 * fields into a general set and a data-type set. The getOrCreate method looks up the record whose
 * name equals the vendor's string, or builds one from the field defaults plus vendor-specific
 * overrides. The getTranslator method then copies the stored values, including the lazily built
 * type map, into a new DefaultDBTranslator.
 */
package com.garvozo.ignition.gateway.datasource.records;

import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.DefaultDBTranslator;
import com.garvozo.ignition.gateway.db.LimitPosition;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import java.util.EnumMap;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SQuery;

public class DBTranslatorRecord extends PersistentRecord
{

    /**
     * Holds null until the first getTypeMap call. After that, the same map instance is returned,
     * built from the type fields as they stood at that first call.
     */
    private EnumMap<DataType, String> typeCache = null;

    @Override
    public RecordMeta<?> getMeta()
    {
        return META;
    }

    public Long getId()
    {
        return getLong(Id);
    }

    public void setId(Long id)
    {
        setLong(Id, id);
    }

    /**
     * META has to be declared before every field below, because static initializers run in textual
     * order and each field constructor receives META.
     */
    public static final RecordMeta<DBTranslatorRecord> META =
            new RecordMeta<>(DBTranslatorRecord.class, "DBTRANSLATORS");

    public static final IdentityField Id = new IdentityField(META);

    public static final StringField Name =
            new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true).addValidator(
                    new CharValidator());

    /**
     * String.format here only splices literal braced tokens into the text. The stored default is
     * "CREATE TABLE {tablename} ({creationdef}{primarykeydef})", with the braces kept as literal
     * text.
     */
    public static final StringField CreateTable =
            new StringField(META, "CreateTable", SFieldFlags.SMANDATORY).setDefault(String.format(
                    "CREATE TABLE %s (%s%s)", "{tablename}", "{creationdef}", "{primarykeydef}")).setWide();

    /**
     * These two fields have no default and are filled only by the Oracle and Firebird branches of
     * getOrCreate, which emulate auto-increment with a sequence or generator plus a trigger.
     */
    public static final StringField CreateAutoIncSequence =
            new StringField(META, "CreateAutoIncSequence").setWide();

    public static final StringField CreateAutoIncTrigger =
            new StringField(META, "CreateAutoIncTrigger").setWide();

    public static final StringField CreateIndex =
            new StringField(META, "CreateIndex", SFieldFlags.SMANDATORY).setDefault(String.format(
                    "CREATE INDEX %s ON %s(%s)", "{indexname}", "{tablename}", "{columnname}")).setWide();

    public static final StringField AutoIncTypeDef =
            new StringField(META, "AutoIncTypeDef", SFieldFlags.SMANDATORY).setDefault(String.format(
                    "%s NOT NULL AUTO_INCREMENT", "{type}")).setWide();

    public static final StringField AlterTable =
            new StringField(META, "AlterTable", SFieldFlags.SMANDATORY).setDefault(String.format(
                    "ALTER TABLE %s %s", "{tablename}",
                    "{alterdef}")).setWide();

    public static final StringField AlterTableColumnDef =
            new StringField(META, "AlterTableColumnDef", SFieldFlags.SMANDATORY).setDefault(String.format(
                    "ADD COLUMN %s %s", "{columnname}",
                    "{type}")).setWide();

    public static final StringField PrimaryKeyDef =
            new StringField(META, "PrimaryKeyDef").setDefault(String.format(
                    "PRIMARY KEY (%s)", "{columnname}")).setWide();

    /**
     * Works together with LimitClausePosition. The default is the text "LIMIT {limit}" at the Back
     * position, and getOrCreate swaps both fields for MSSQL, Oracle and Firebird.
     */
    public static final StringField Limit =
            new StringField(META, "Limit").setDefault(String.format("LIMIT %s", "{limit}"));

    public static final EnumField<LimitPosition> LimitClausePosition =
            new EnumField<LimitPosition>(META, "LimitClausePosition", LimitPosition.class).setDefault(LimitPosition.Back);

    public static final StringField CurrentTimeQuery =
            new StringField(META, "CurrentTimeQuery").setDefault("SELECT CURRENT_TIMESTAMP").setWide();

    public static final StringField ColumnQuoteChar =
            new StringField(META, "ColumnQuoteChar").setDefault("\"").setShort();

    /**
     * Defaults to true. The DB2, Oracle and Firebird branches set it to false and, in the same
     * step, give FetchKeyQuery a non-empty query.
     */
    public static final BooleanField SupportsRGK =
            new BooleanField(META, "SupportsRGK").setDefault(true);

    /**
     * The empty default is kept by vendors that leave SupportsRGK true.
     */
    public static final StringField FetchKeyQuery =
            new StringField(META, "FetchKeyQuery").setDefault("").setWide();

    public static final StringField TableListFilter =
            new StringField(META, "TableListFilter").setDefault("").setWide();

    // Data types
    public static final StringField I1_Type = new StringField(META, "I1_Type", SFieldFlags.SMANDATORY).setDefault("int");
    /**
     * Each type field supplies the column type for one DataType key in getTypeMap. Bool_Type, for
     * example, becomes the DataType.Boolean entry.
     */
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
     * Main gathers every non-type field except Id, in declaration order. It is passed the index 0,
     * while Types is passed 1.
     */
    static final Category Main =
            new Category("DBTranslatorRecord.Category.Main", 0).include(Name,
                    CreateTable, CreateAutoIncSequence, CreateAutoIncTrigger,
                    CreateIndex, AutoIncTypeDef, AlterTable, AlterTableColumnDef,
                    PrimaryKeyDef, Limit, LimitClausePosition, CurrentTimeQuery,
                    ColumnQuoteChar, SupportsRGK, FetchKeyQuery, TableListFilter);

    /**
     * The listing order here differs from the declaration order. R4_Type and R8_Type come before
     * Bool_Type, and String_Type comes before Datetime_Type.
     */
    static final Category Types =
            new Category("DBTranslatorRecord.Category.DataTypes", 1)
                    .include(I1_Type,
                            I2_Type,
                            I4_Type,
                            I8_Type,
                            R4_Type,
                            R8_Type,
                            Bool_Type,
                            String_Type,
                            Datetime_Type,
                            Blob_Type);

    /**
     * This block sits after all the field declarations, so by the time it runs, every field has
     * been constructed with META. It turns off setShowDefault for LimitClausePosition and for each
     * StringField scalar. BooleanField and IdentityField are left unchanged.
     */
    static
    {
        LimitClausePosition.getFormMeta().setShowDefault(false);
        for (SFieldScalar field : META.getAllScalarFields())
        {
            if (field instanceof StringField)
                ((StringField)field).getFormMeta().setShowDefault(false);
        }
    }

    public DBTranslatorRecord()
    {
    }

    /**
     * The map is built on the first call and cached in typeCache. It has exactly ten entries, one
     * per type field. DataType.DataSet is stored under Blob_Type's value. Any DataType constant
     * not listed here gets no entry, so a lookup for it returns null.
     */
    public EnumMap<DataType, String> getTypeMap()
    {
        if (typeCache == null)
        {
            EnumMap<DataType, String> typeMap = new EnumMap<DataType, String>(DataType.class);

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

            typeCache = typeMap;
        }

        return typeCache;
    }

    /**
     * A null stored value becomes "". That way, code that wraps column names in the quote
     * character gets bare names instead of the text "null" that Java string concatenation would
     * produce.
     */
    public String getColumnQuoteChar()
    {
        String q = getString(ColumnQuoteChar);

        return q == null ? "" : q;
    }

    public String getFetchKeyQuery()
    {
        return getString(FetchKeyQuery);
    }

    public boolean isSupportsRGK()
    {
        return getBoolean(SupportsRGK);
    }


    /**
     * Records are matched by Name against vendor.toString(). A record that already exists is
     * returned exactly as stored, so the vendor overrides below apply only when the record is
     * first created.
     */
    public static DBTranslatorRecord getOrCreate(GatewayContext context, DatabaseVendor vendor) throws Exception
    {
        SQuery<DBTranslatorRecord> queryBase =
                new SQuery<DBTranslatorRecord>(DBTranslatorRecord.META);

        // Name is declared unique, so at most one record can match. queryOne returns null when
        // none does, and control then falls through to the creation path.
        DBTranslatorRecord t =
                context.getPersistenceInterface().queryOne(queryBase.eq(
                        DBTranslatorRecord.Name, vendor.toString()));

        if (t != null)
            return t;

        // The id comes from the local database sequence named by the Id field. The id and Name are
        // set before the overrides, and a vendor with no case below keeps every field default. For
        // example, MySQL differs from the defaults only in its backtick quote character.
        t = context.getPersistenceInterface().createNew(DBTranslatorRecord.META);

        Long id = context.getLocalDBInterface().getSeq(DBTranslatorRecord.Id.getSeqName());
        t.setId(id);
        t.setString(Name, vendor.toString());

        switch (vendor)
        {
            case MYSQL:
                t.setString(ColumnQuoteChar, "`");
                break;
            // MSSQL uses "TOP {limit}" at the Front position in place of a trailing LIMIT.
            // IDENTITY(1,1) replaces AUTO_INCREMENT, so the auto-increment definition becomes
            // "{type} IDENTITY(1,1)". AlterTable and AlterTableColumnDef are split so that
            // together they read "ALTER TABLE {tablename} ADD {columnname} {type}" without the
            // words COLUMN or ADD COLUMN.
            case MSSQL:
                t.setString(Limit, String.format("TOP %s", "{limit}"));
                t.setEnum(LimitClausePosition, LimitPosition.Front);
                t.setString(AutoIncTypeDef, String.format("%s IDENTITY(1,1)", "{type}"));
                t.setString(PrimaryKeyDef, String.format(
                        "PRIMARY KEY CLUSTERED (%s)", "{columnname}"));
                t.setString(AlterTable, String.format("ALTER TABLE %s ADD %s", "{tablename}",
                        "{alterdef}"));
                t.setString(AlterTableColumnDef, String.format("%s %s", "{columnname}",
                        "{type}"));
                t.setString(R4_Type, "float(10)");
                t.setString(R8_Type, "double precision");
                break;
            // In the DB2 branch, PrimaryKeyDef is emptied because this vendor's auto-increment
            // definition already ends in PRIMARY KEY. With SupportsRGK false, the new key is read
            // back through "SELECT max({columnname}) FROM {tablename}".
            case DB2:
                t.setString(Limit, String.format("FETCH FIRST %s ROWS ONLY", "{limit}"));
                t.setString(AutoIncTypeDef, String.format(
                        "%s GENERATED ALWAYS AS IDENTITY PRIMARY KEY", "{type}"));
                t.setString(PrimaryKeyDef, "");
                t.setString(Datetime_Type, "timestamp");
                t.setString(Blob_Type, "blob");
                t.setString(CurrentTimeQuery, "values current timestamp");
                t.setBoolean(SupportsRGK, false);
                t.setString(FetchKeyQuery, String.format("SELECT max(%s) FROM %s", "{columnname}", "{tablename}"));
                break;
            case ORACLE:
            {
                // The sequence is named by appending "seq" to the table token. The trigger below
                // and the FetchKeyQuery both build the same name, for example
                // "{tablename}seq.nextval" and "{tablename}SEQ.CURRVAL".
                t.setString(CreateAutoIncSequence, String.format(
                        "CREATE SEQUENCE %sseq START WITH 1 INCREMENT BY 1",
                        "{tablename}"));

                String s = "CREATE TRIGGER %strig BEFORE INSERT ON %s "
                        + "REFERENCING NEW AS NEW FOR EACH ROW BEGIN "
                        + "select %sseq.nextval INTO :NEW.%s FROM dual; " + "END;";

                // There are four %s slots, filled as trigger name, target table, sequence prefix
                // and column. The result is "CREATE TRIGGER {tablename}trig BEFORE INSERT ON
                // {tablename} REFERENCING NEW AS NEW FOR EACH ROW BEGIN select
                // {tablename}seq.nextval INTO :NEW.{columnname} FROM dual; END;".
                s = String.format(s, "{tablename}", "{tablename}", "{tablename}",
                        "{columnname}");

                t.setString(CreateAutoIncTrigger, s);
                // The column is only marked NOT NULL here, because the trigger above supplies the
                // value on insert.
                t.setString(AutoIncTypeDef, String.format("%s NOT NULL", "{type}"));
                t.setString(AlterTable, String.format("ALTER TABLE %s ADD (%s)", "{tablename}",
                        "{alterdef}"));
                t.setString(AlterTableColumnDef, String.format("%s %s", "{columnname}",
                        "{type}"));
                t.setString(String_Type, "varchar2(255)");
                t.setString(I8_Type, "int");
                t.setString(R8_Type, "double precision");
                t.setString(Bool_Type, "int");
                t.setString(Datetime_Type, "timestamp");
                t.setString(CurrentTimeQuery, "SELECT CURRENT_TIMESTAMP FROM DUAL");
                t.setBoolean(SupportsRGK, false);
                t.setString(FetchKeyQuery, String.format("SELECT %sSEQ.CURRVAL FROM DUAL", "{tablename}"));
                // Oracle limits rows with the condition "rownum<={limit}" placed at the Where
                // position, rather than with a keyword before or after the select list.
                t.setString(Limit, String.format("rownum<=%s", "{limit}"));
                t.setEnum(LimitClausePosition, LimitPosition.Where);

                break;
            }

            case POSTGRES:
                // The type token is absent here, so the auto-increment column is always declared
                // SERIAL NOT NULL, whatever type would otherwise be substituted.
                t.setString(AutoIncTypeDef, "SERIAL NOT NULL");
                t.setString(R8_Type, "double precision");
                t.setString(Datetime_Type, "timestamp");
                t.setString(Blob_Type, "bytea");
                break;

            case FIREBIRD:
            {
                // To complete this a trigger must also be created.

                t.setString(CreateAutoIncSequence, String.format("CREATE GENERATOR %s_ID", "{tablename}"));

                // The generator name "{tablename}_ID" matches the one created by
                // CreateAutoIncSequence. The IS NULL test lets an insert that supplies its own key
                // keep it.
                String fb_trig = "CREATE TRIGGER %s_trigger FOR %s BEFORE INSERT AS BEGIN IF (NEW.%s IS NULL) THEN NEW.%s =  GEN_ID(%s_ID,1); END;";
                fb_trig = String.format(fb_trig, "{tablename}", "{tablename}", "{columnname}", "{columnname}", "{tablename}");
                t.setString(CreateAutoIncTrigger, fb_trig);
                t.setString(AutoIncTypeDef, String.format("%s NOT NULL", "{type}"));
                t.setString(Limit, String.format("FIRST %s", "{limit}"));
                t.setEnum(LimitClausePosition, LimitPosition.Front);

                // Firebird reads the current time from the rdb$database system table, and the
                // limit is "FIRST {limit}" at the Front position.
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

                break;
            }
        }

        // This step is reached only for a newly built record. The record is passed to the schema
        // updater's ensureRecordExists after all overrides are set, and is returned whether or not
        // the switch matched a case.
        context.getSchemaUpdater().ensureRecordExists(t);
        return t;
    }

    /**
     * A new DefaultDBTranslator is built on every call from the current field values. The
     * exceptions are the cached type map and the limit position, which is cast from getEnum. The
     * arguments are positional, so their order has to match the constructor's parameter order.
     */
    public DBTranslator getTranslator()
    {
        return new DefaultDBTranslator(getString(CreateTable),
                getString(CreateAutoIncSequence), getString(CreateAutoIncTrigger),
                getString(CreateIndex), getString(AutoIncTypeDef), getString(Limit),
                (LimitPosition) getEnum(LimitClausePosition),
                getString(AlterTable), getString(AlterTableColumnDef),
                getString(PrimaryKeyDef), getString(CurrentTimeQuery), getTypeMap(),
                getString(ColumnQuoteChar), getBoolean(SupportsRGK),
                getString(FetchKeyQuery), getString(TableListFilter));
    }
}
