/*
 * Defines the stored configuration of a database connection. Each static field declares one column
 * of the DATASOURCES table. Fields tagged with DBCP_PARAM also carry the property name under which
 * their value is used when a datasource is created. Static initialization runs in textual order:
 * the fields are built first, then grouped into categories, and the static block then adjusts
 * their form metadata for the web editor. Instances read values through typed getters, the driver
 * and translator are reached through reference fields that resolve the stored ids, and the
 * encoding delegate encrypts the password when a record is encoded.
 */
package com.garvozo.ignition.gateway.datasource.records;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.datasource.DatasourceFailoverMode;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.gateway.config.migration.DefaultRecordEncodingDelegate;
import com.garvozo.ignition.gateway.config.migration.RecordEncodingContext;
import com.garvozo.ignition.gateway.config.migration.RecordEncodingDelegate;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.DefaultDBTranslator;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionServiceException;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.editors.PasswordEditorSource;
import com.garvozo.ignition.gateway.web.components.editors.TextAreaEditorSource;
import com.garvozo.ignition.gateway.web.components.editors.TextFieldEditorSource;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.wicket.Application;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.validator.RangeValidator;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SQueryMode;
import fenmevik.dataset.SRecordInstance;

public class DatasourceRecord extends PersistentRecord {

    /**
     * String parameter passed to individual fields that indicates the property should be used as a configuration
     * property for creating a datasource.
     */
    public static final String DBCP_PARAM = "DBCP_PARAM_NAME";

    /**
     * Default isolation level applied to connections. READ_UNCOMMITTED through SERIALIZABLE hold
     * the same numbers (1, 2, 4, 8) as the JDBC Connection isolation constants, and
     * getTransactionIsoLevel returns these numbers rather than the ordinal.
     */
    protected enum TransactionIsolationLevel implements Localized {
        DEFAULT(0),
        READ_UNCOMMITTED(1),
        READ_COMMITTED(2),
        READ_REPEATABLE_READ(4),
        SERIALIZABLE(8);

        private int val;
        TransactionIsolationLevel(int level) {
            this.val = level;
        }

        public int getValue() {
            return val;
        }

        @Override
        public String toString(Locale locale) {
            // The display text comes from the resource bundle under a key built from the constant
            // name, e.g. DatasourceRecord.TransactionIsolationLevel.SERIALIZABLE.
            return BundleUtil.get().getStringLenient(locale,
                    "DatasourceRecord.TransactionIsolationLevel." + name());
        }
    }

    /**
     * Table metadata passed to every field below, so it must be declared before them; static
     * fields are initialized in textual order.
     */
    public static final RecordMeta<DatasourceRecord> META = new RecordMeta<DatasourceRecord>(DatasourceRecord.class, "DATASOURCES");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Mandatory, unique within the table and limited by the strict character validator, so two
     * datasources can't share a name.
     */
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
            .setUnique(true)
            .addValidator(CharValidator.STRICT);

    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE)
            .setDefault("");

    /**
     * DriverId stores the key and Driver is the reference view over it, used for lookups and
     * display; TranslatorId and Translator follow the same pairing.
     */
    public static final LongField DriverId = new LongField(META, "DriverId", SFieldFlags.SMANDATORY);
    public static final ReferenceField<JDBCDriverRecord> Driver =
        new ReferenceField<JDBCDriverRecord>(META, JDBCDriverRecord.META, "Driver", DriverId).setDescriptive(true);

    public static final LongField TranslatorId = new LongField(META, "TranslatorId", SFieldFlags.SMANDATORY);
    public static final ReferenceField<DBTranslatorRecord> Translator =
        new ReferenceField<DBTranslatorRecord>(META, DBTranslatorRecord.META, "Translator", TranslatorId).setDescriptive(true);

    public static final BooleanField IncludeSchemaInTableName = new BooleanField(META, "IncludeSchemaInTableName").setDefault(false);

    /**
     * The <missing> default fills this mandatory column on a new row, while setShowDefault(false)
     * keeps it out of the form. The chain ends in a call whose return type is not StringField,
     * hence the cast; the same cast appears on the other tagged fields.
     */
    public static final StringField ConnectURL = (StringField)new StringField(META, "ConnectURL", SFieldFlags.SMANDATORY)
            .setDefault("<missing>").getFormMeta().setShowDefault(false).getField().putUserProperty(DBCP_PARAM, "url");
    public static final StringField Username =
        (StringField)new StringField(META, "Username").putUserProperty(DBCP_PARAM, "username");
    /**
     * Kept as plain text in this table; ENCODING_DELEGATE encrypts it only when a record is
     * encoded.
     */
    public static final StringField Password =
        (StringField)new StringField(META, "Password").putUserProperty(DBCP_PARAM, "password");
    public static final StringField ConnectionProps =
        (StringField)new StringField(META, "ConnectionProps").setDefault("").putUserProperty(DBCP_PARAM, "connectionProperties");

    public static final BooleanField Enabled = new BooleanField(META, "Enabled").setDefault(true);

    public static final StringField ConnectionResetParams = new StringField(META, "ConnectionResetParams").setDefault("").setMultiLine();

    public static final EnumField<TransactionIsolationLevel> DefaultTransactionLevel = new EnumField<TransactionIsolationLevel>(META, "DefaultTransactionLevel",
            TransactionIsolationLevel.class, SFieldFlags.SMANDATORY).setDefault(TransactionIsolationLevel.DEFAULT);

    /**
     * Pool sizing settings; each user property names the setting the value feeds, e.g.
     * PoolMaxWait's default of 5000 is passed as maxWait.
     */
    public static final IntField PoolInitSize =
        (IntField)new IntField(META, "PoolInitSize").setDefault(0).putUserProperty(DBCP_PARAM, "initialSize");
    public static final IntField PoolMaxActive =
        (IntField)new IntField(META, "PoolMaxActive").setDefault(8).putUserProperty(DBCP_PARAM, "maxActive");
    public static final IntField PoolMaxIdle =
        (IntField)new IntField(META, "PoolMaxIdle").setDefault(8).putUserProperty(DBCP_PARAM, "maxIdle");
    public static final IntField PoolMinIdle =
        (IntField)new IntField(META, "PoolMinIdle").setDefault(0).putUserProperty(DBCP_PARAM, "minIdle");
    public static final LongField PoolMaxWait =
        (LongField)new LongField(META, "PoolMaxWait").setDefault(5000L).putUserProperty(DBCP_PARAM, "maxWait");

    /**
     * Has no DBCP_PARAM tag, so it is not among the pool properties; it is read through
     * getValidationSleepTime.
     */
    public static LongField ValidationSleepTime = new LongField(META, "ValidationSleepTime").setDefault(10000L);

    public static final StringField ValidationQuery =
        (StringField)new StringField(META, "ValidationQuery", SFieldFlags.SMANDATORY).setDefault("SELECT 1").putUserProperty(DBCP_PARAM, "validationQuery");
    public static final BooleanField TestOnBorrow =
        (BooleanField)new BooleanField(META, "TestOnBorrow").setDefault(true).putUserProperty(DBCP_PARAM, "testOnBorrow");
    public static final BooleanField TestOnReturn =
        (BooleanField)new BooleanField(META, "TestOnReturn").setDefault(false).putUserProperty(DBCP_PARAM, "testOnReturn");
    public static final BooleanField TestWhileIdle =
        (BooleanField)new BooleanField(META, "TestWhileIdle").setDefault(false).putUserProperty(DBCP_PARAM, "testWhileIdle");
    /**
     * Eviction settings for idle connections. EvictionTime's default of 1800000 is 30 minutes when
     * read in milliseconds, as its property name minEvictableIdleTimeMillis states.
     */
    public static final LongField EvictionRate =
        (LongField)new LongField(META, "EvictionRate").setDefault(-1L).putUserProperty(DBCP_PARAM, "timeBetweenEvictionRunsMillis");
    public static final IntField EvictionTests =
        (IntField)new IntField(META, "EvictionTests").setDefault(3).putUserProperty(DBCP_PARAM, "numTestsPerEvictionRun");
    public static final LongField EvictionTime =
        (LongField)new LongField(META, "EvictionTime").setDefault(1800000L).putUserProperty(DBCP_PARAM, "minEvictableIdleTimeMillis");

    /**
     * Optional reference back into this same table, naming another datasource record; FailoverMode
     * defaults to STANDARD.
     */
    public static final LongField FailoverProfileId = new LongField(META, "FailoverProfileId");
    public static final ReferenceField<DatasourceRecord> FailoverProfile =
            new ReferenceField<DatasourceRecord>(META, META, "FailoverProfile", FailoverProfileId);
    public static final EnumField<DatasourceFailoverMode> FailoverMode = new EnumField<DatasourceFailoverMode>(
            META, "FailoverMode", DatasourceFailoverMode.class).setDefault(DatasourceFailoverMode.STANDARD);

    /**
     * Has no DBCP_PARAM tag. The static block adds a minimum of zero, so a negative value fails
     * form validation.
     */
    public static final LongField SlowQueryLogThreshold = new LongField(META, "SlowQueryLogThreshold").setDefault(60000L);

    /**
     * Encodes a record as a database connection resource. The password, which this table keeps as
     * plain text, is encrypted with the system encryption service and embedded as a secret, the way
     * encoded string fields are.
     */
    public static final RecordEncodingDelegate ENCODING_DELEGATE = new DefaultRecordEncodingDelegate() {
        @Override
        public JsonElement encodeRecord(RecordEncodingContext context) {
            // Starts from the default encoding, then removes the plain password so it never
            // appears in the output, including when the stored password is null.
            JsonObject obj = super.encodeRecord(context).getAsJsonObject();
            obj.remove("password");
            String password = context.getPersistentRecord().getString(Password);
            // A null password leaves no password key in the encoded object at all.
            if (password != null) {
                // The UTF-8 plaintext is encrypted to JSON and wrapped as an embedded
                // SecretConfig, serialized with the secret Gson so its shape matches other secret
                // fields.
                Plaintext plaintext = Plaintext.fromString(password, StandardCharsets.UTF_8);
                try {
                    JsonElement ciphertext =
                        context.getMigrationContext().getSystemEncryptionService().encryptToJson(plaintext);
                    obj.add("password", getSecretGson().toJsonTree(SecretConfig.embedded(ciphertext), SecretConfig.class));
                } catch (SystemEncryptionServiceException e) {
                    // An encryption failure aborts the whole encoding rather than emitting the
                    // record without its password.
                    throw new IllegalStateException("unable to encrypt field password", e);
                } finally {
                    // Clears the plaintext whether encryption succeeded or threw.
                    plaintext.clear();
                }
            }
            return obj;
        }
    };

    /**
     * Supplies the help text under the connect URL field from the selected driver's
     * URLInstructions. The context comes from casting the current Wicket Application, so this runs
     * only on a thread with an application bound. A missing driver yields the literal text No
     * Driver?.
     */
    public static class ConnectURLExtDesc implements FormMeta.IExtendedDescriptionSource {
        @Override
        public String getExtendedDescription(Locale locale, RecordEditMode editMode, SRecordInstance record) {
            GatewayContext context = (GatewayContext)Application.get();
            JDBCDriverRecord driver = context.getPersistenceInterface().find(
                    JDBCDriverRecord.META, record.getLong(DriverId));
            return driver == null ? "No Driver?" : driver.getString(JDBCDriverRecord.URLInstructions);
        }
    }

    /**
     * Same lookup as ConnectURLExtDesc, but it returns the driver's DefaultPropInstructions for
     * the connection properties field.
     */
    public static class ConnectionPropsExtDesc implements FormMeta.IExtendedDescriptionSource {
        @Override
        public String getExtendedDescription(Locale locale, RecordEditMode editMode, SRecordInstance record) {
            GatewayContext context = (GatewayContext)Application.get();
            JDBCDriverRecord driver = context.getPersistenceInterface().find(
                    JDBCDriverRecord.META, record.getLong(DriverId));
            return driver == null ? "No Driver?" : driver.getString(JDBCDriverRecord.DefaultPropInstructions);
        }
    }

    /**
     * Groups fields into named categories with keys 10 through 50; a new field must be added to
     * one include list to belong to a category.
     */
    static final Category Main = new Category("DatasourceRecord.Category.Main", 10).include(Name, Description,
            Driver, ConnectURL, ConnectionProps, Username, Password, Enabled, FailoverProfile, FailoverMode,
            SlowQueryLogThreshold, ValidationSleepTime);

    static final Category AdvProps = new Category("DatasourceRecord.Category.Compatibility", 20, true).include(Translator, IncludeSchemaInTableName);
    static final Category Pooling = new Category("DatasourceRecord.Category.Pooling", 30, true).include(PoolInitSize, PoolMaxActive, PoolMaxIdle, PoolMinIdle, PoolMaxWait);
    static final Category Testing = new Category("DatasourceRecord.Category.Testing", 40, true)
            .include(ValidationQuery, TestOnBorrow, TestOnReturn, TestWhileIdle, EvictionRate, EvictionTests, EvictionTime);
    static final Category Initialization = new Category("DatasourceRecord.Category.Initialization", 50, true).include(ConnectionResetParams, DefaultTransactionLevel);

    static {
        // This block must stay after the field and category declarations, because static
        // initializers run in textual order and the fields would still be null above them.
        Name.getFormMeta().setFieldDescriptionKeyAddMode("DatasourceRecord.Name.NewDesc");
        Name.getFormMeta().setFieldDescriptionKeyEditMode("DatasourceRecord.Name.EditDesc");

        // The driver reference can't be changed through the form.
        Driver.getFormMeta().setEnabled(false);
        Description.getFormMeta().setEditorSource(TextAreaEditorSource.getSharedInstance()).setShowDefault(false);
        Password.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());

        // Text editors of size 55 for the URL and properties strings, each paired with
        // driver-specific help text from the extended description sources.
        ConnectURL.getFormMeta().setEditorSource(new TextFieldEditorSource(55));
        ConnectURL.getFormMeta().setExtendedDescriptionSource(new ConnectURLExtDesc());
        ConnectionProps.getFormMeta().setEditorSource(new TextFieldEditorSource(55));
        ConnectionProps.getFormMeta().setExtendedDescriptionSource(new ConnectionPropsExtDesc());
        ConnectionProps.getFormMeta().setShowDefault(false);

        ValidationQuery.getFormMeta().setEditorSource(new TextFieldEditorSource(55));

        // Rejects negative slow-query thresholds; zero is allowed.
        SlowQueryLogThreshold.getFormMeta().addValidator((IValidator) RangeValidator.<Long>minimum(0L));
    }

    public DatasourceRecord() {
        super();
    }

    @Override
    public RecordMeta<DatasourceRecord> getMeta() {
        return META;
    }

    public long getId() {
        return getLong(Id);
    }

    public String getName() {
        return getString(Name);
    }

    public long getDriverId() {
        return getLong(DriverId);
    }

    public JDBCDriverRecord getDriver() {
        // The driver is resolved in read-only query mode.
        return findReference(Driver, SQueryMode.SREAD_ONLY);
    }

    /**
     * Resolves the translator reference. If no record is found, it logs a warning and falls back
     * to a new DefaultDBTranslator, so that case yields a translator instead of null.
     */
    public DBTranslator getTranslator() {
        DBTranslatorRecord r = findReference(DatasourceRecord.Translator);
        if (r == null) {
            LogManager.getLogger(getClass()).warn(String.format("Could not find db translator for datasource '%s'",
                    getName()));
            return new DefaultDBTranslator();
        }
        return r.getTranslator();
    }

    public boolean includeSchemaInTablename() {
        return getBoolean(IncludeSchemaInTableName);
    }

    public String getValidationQuery() {
        return getString(ValidationQuery);
    }

    public DatasourceFailoverMode getFailoverMode() {
        return getEnum(FailoverMode);
    }

    public long getFailoverProfileId() {
        return getLong(FailoverProfileId);
    }

    /**
     * Returns the level's number, e.g. READ_COMMITTED gives 2 and DEFAULT gives 0.
     */
    public int getTransactionIsoLevel() {
        return getEnum(DefaultTransactionLevel).getValue();
    }

    public long getValidationSleepTime() {
        return getLong(ValidationSleepTime);
    }

    /**
     * Cache for getInitializationCommands; null means it has not been computed yet.
     */
    String[] initCommands = null;

    /**
     * Splits ConnectionResetParams into one command per line. The array is computed on the first
     * call, and the same array is returned on every later call, so callers share it.
     */
    public String[] getInitializationCommands() {
        if( initCommands != null ) {
            return initCommands;
        }

        String cmds = getString(ConnectionResetParams);
        // Null, empty or whitespace-only text yields an empty array.
        if (StringUtils.isBlank(cmds)) {
            initCommands = new String[0];
        } else {
            // Example: "SET a=1\r\n  SET b=2\n" splits into two entries, because split drops
            // trailing empty strings. Trim then strips the \r and the spaces, giving [SET a=1, SET
            // b=2]. A blank line in the middle stays as an empty string.
            initCommands = cmds.split("\n");
            if (initCommands == null)
                initCommands = new String[0];
            else {
                for (int i = 0; i < initCommands.length; i++)
                    initCommands[i] = initCommands[i].trim();
            }
        }

        return initCommands;
    }
    
}
