/*
 * Stores a JDBC driver definition in the JDBCDRIVERS table and exposes it through the JDBCDriver
 * interface getters. Besides the class name and uploaded jar, it holds the URL and property
 * instructions that DatasourceRecord's form help text reads, plus a default translator and
 * validation query. JarFilesMessage packages uploaded jar bytes with the driver's name, edit mode
 * and id, so they travel together as one serializable object.
 */
package com.garvozo.ignition.gateway.datasource.records;

import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.gateway.datasource.JDBCDriver;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.editors.FileUploadEditorSource;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import fenmevik.dataset.SFieldFlags;

public class JDBCDriverRecord extends PersistentRecord implements JDBCDriver {

    public static String JARFILE_PROTOCOL = "JDBCDRIVER_JARFILE_PROTO";

    public static final RecordMeta<JDBCDriverRecord> META = new RecordMeta<JDBCDriverRecord>(JDBCDriverRecord.class, "JDBCDRIVERS");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Name and Classname are both unique, so no two driver records can share either. Both use a
     * plain CharValidator rather than the strict one DatasourceRecord applies to its names.
     */
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
        .setUnique(true)
        .addValidator(new CharValidator());

    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE)
        .setDefault("").setMultiLine();

    /**
     * Vendor returned by getVendor; a new record gets GENERIC.
     */
    public static final EnumField<DatabaseVendor> DBType = new EnumField<DatabaseVendor>(META, "DBType",
            DatabaseVendor.class, SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setDefault(DatabaseVendor.GENERIC);

    /**
     * Required translator id, with DefaultTranslator as the reference view over it.
     */
    public static final LongField DefaultTranslatorId = new LongField(META, "DefaultTranslatorId", SFieldFlags.SMANDATORY);
    public static final ReferenceField<DBTranslatorRecord> DefaultTranslator =
        new ReferenceField<DBTranslatorRecord>(META, DBTranslatorRecord.META, "DefaultTranslator", DefaultTranslatorId).setDescriptive(true);

    public static final StringField Classname = new StringField(META, "Classname", SFieldFlags.SMANDATORY)
            .setWide().setDefault("").setUnique(true).addValidator(new CharValidator());

    public static final StringField JarFile = new StringField(META, "JarFile", SFieldFlags.SDESCRIPTIVE);

    public static final StringField URLFormat = new StringField(META, "URLFormat").setWide();

    /**
     * URLInstructions and DefaultPropInstructions are the texts DatasourceRecord's extended
     * description sources show beside a datasource's connect URL and connection properties fields.
     */
    public static final StringField URLInstructions = new StringField(META, "URLInstructions").setMultiLine();

    public static final StringField DefaultProps = new StringField(META, "DefaultProps").setDefault("").setWide();

    public static final StringField DefaultPropInstructions = new StringField(META, "DefaultPropInstructions").setMultiLine();

    /**
     * Required, with SELECT 1 as default, the same default DatasourceRecord.ValidationQuery uses.
     */
    public static final StringField DefaultValidationQuery = new StringField(META, "DefaultValidationQuery", SFieldFlags.SMANDATORY).setDefault("SELECT 1").setWide();

    /**
     * Three categories with keys 0, 10 and 20; a new field must be added to one include list to
     * belong to a category.
     */
    static final Category General = new Category("JDBCDriverRecord.Category.Main", 0).include(Name, Description, Classname, JarFile);
    static final Category Instructions = new Category("JDBCDriverRecord.Category.Instructions", 10).include(URLFormat, URLInstructions, DefaultProps, DefaultPropInstructions, DBType, DefaultValidationQuery);
    static final Category Dialect = new Category("JDBCDriverRecord.Category.Dialect", 20).include(DefaultTranslator);

    static {
        Description.getFormMeta().setShowDefault(false);
        Classname.getFormMeta().setShowDefault(false);
        DBType.getFormMeta().setShowDefault(false);

        // Uses the multi-file upload editor, with separate description keys for adding and for
        // editing a driver.
        JarFile.getFormMeta().setEditorSource(FileUploadEditorSource.getMultiFileInstance());
        JarFile.getFormMeta().setFieldDescriptionKeyAddMode("JDBCDriverRecord.JarFile.NewDesc");
        JarFile.getFormMeta().setFieldDescriptionKeyEditMode("JDBCDriverRecord.JarFile.EditDesc");
        JarFile.getFormMeta().setEscapeHTMLOnDisplay(false);
    }

    @Override
    public RecordMeta<JDBCDriverRecord> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(Id);
    }

    @Override
    public String getClassname() {
        return getString(Classname);
    }

    @Override
    public String getDescription() {
        return getString(Description);
    }

    @Override
    public String getName() {
        return getString(Name);
    }

    @Override
    public DatabaseVendor getVendor() {
        return getEnum(DBType);
    }

    /**
     * Carries uploaded driver jar files along with the driver they belong to.
     */
    public static class JarFilesMessage implements Serializable {

        /**
         * Keyed by jar file name, so adding the same name again replaces the earlier bytes.
         * getJarFiles returns this map itself, not a copy.
         */
        Map<String, byte[]> jarFiles = new HashMap<String, byte[]>();

        /**
         * Set once, when the message is created.
         */
        long timestamp = System.currentTimeMillis();

        String driverName;
        RecordEditMode editMode;

        long id;

        /**
         * Takes its state from the record at construction. A new row gives edit mode ADD and
         * leaves id at 0; an existing row gives EDIT and its stored id. Later changes to the
         * record do not reach the message.
         */
        public JarFilesMessage(JDBCDriverRecord record) {
            this.driverName = record.getName();
            this.editMode = record.isNewRow() ? RecordEditMode.ADD : RecordEditMode.EDIT;
            if (!record.isNewRow()) {
                this.id = record.getId();
            }
        }

        public void addJarFile(String name, byte[] bytes) {
            jarFiles.put(name, bytes);
        }

        public Map<String, byte[]> getJarFiles() {
            return jarFiles;
        }

        public RecordEditMode getEditMode() {
            return editMode;
        }

        public String getDriverName() {
            return driverName;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public long getId() {
            return id;
        }
    }
}
