/*
 * Persists one project as a row in the PROJECTS table and also shapes how its columns appear in a
 * web edit form. Static field descriptors declare the columns and their defaults. A static block
 * then adds the name pattern validator and hides the internal bookkeeping columns, and two
 * categories group the visible fields. Instance methods read and write through those descriptors:
 * incrementEditCount bumps the edit counter, and updateFirstRollbackEditPoint copies its current
 * value into FirstRollbackEditPoint. setAllProps copies the user-facing properties of a Project
 * into the record.
 */
package com.garvozo.ignition.gateway.project.records;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.DateField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.editors.TextAreaEditorSource;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;
import org.apache.wicket.validation.validator.PatternValidator;

import fenmevik.dataset.SFieldFlags;

public class ProjectRecord extends PersistentRecord {

    private static final long serialVersionUID = 614130564873156395L;

    /* Project name pattern */
    public final static String PROJECT_NAME_PATTERN = "[A-Za-z_][A-Za-z0-9_]*";

    /**
     * Project name validator
     */
    public static final IValidator<String> PROJECT_NAME_VALIDATOR = new PatternValidator(PROJECT_NAME_PATTERN) {
        // Replaces whatever error the pattern check built with one localized message, so every
        // name that fails the pattern shows the same text.
        @Override
        protected ValidationError decorate(
            ValidationError error,
            IValidatable<String> validatable) {

            // For example, a name starting with a digit such as "1plant" fails the pattern and
            // gets this message.
            return new ValidationError(BundleUtil.i18n("ProjectRecord.InvalidNameError"));
        }
    };

    public static final RecordMeta<ProjectRecord> META = new RecordMeta<>(ProjectRecord.class, "PROJECTS");

    public static final IdentityField Id = new IdentityField(META);
    /**
     * Mandatory and unique, so two project rows cannot share a name.
     */
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true);
    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE).setDefault("");
    public static final StringField Title = new StringField(META, "Title").setDefault("");
    public static final StringField Source = new StringField(META, "Source");
    public static final DateField LastModified = new DateField(META, "LastModified").setDefault(null);
    public static final StringField LastModifiedBy = new StringField(META, "LastModifiedBy").setDefault(null);
    /**
     * Running count of edits to this project; incrementEditCount raises it, and
     * updateFirstRollbackEditPoint reads it.
     */
    public static final LongField EditCount = new LongField(META, "EditCount").setDefault(0L);
    public static final LongField PublishedEditCount = new LongField(META, "PublishedEditCount").setDefault(0L);
    /**
     * Holds the edit count captured by updateFirstRollbackEditPoint. It starts at 0 like the two
     * counters above.
     */
    public static final LongField FirstRollbackEditPoint = new LongField(META, "FirstRollbackEditPoint").setDefault(0L);
    /**
     * Stored as text; getUuid parses it back into a java.util.UUID.
     */
    public static final StringField UUID = new StringField(META, "UUID");
    public static final BooleanField IsOEMLocked = new BooleanField(META, "IsOEMLocked").setDefault(false);
    public static final StringField OEMLockId = new StringField(META, "OEMLockId").setDefault(null);
    public static final BooleanField Enabled = new BooleanField(META, "Enabled").setDefault(true);
    public static final BooleanField Converted = new BooleanField(META, "Converted").setDefault(false);

    /**
     * Groups fields for the form in the given order: Main with index 0 comes before the OEM lock
     * group with index 1.
     */
    public static final Category Main = new Category("ProjectRecord.Category.Main", 0).include(Name, Title, Description, Enabled);
    public static final Category OEMLOCK = new Category("ProjectRecord.Category.OEMLock", 1).include(IsOEMLocked);

    static {
        // Runs once at class load. Static initializers run in textual order, so the field
        // constants above are already built when this block touches their form metadata.
        Name.getFormMeta().setFieldDescriptionKeyAddMode("ProjectRecord.Name.NewDesc");
        Name.getFormMeta().setFieldDescriptionKeyEditMode("ProjectRecord.Name.EditDesc");
        Name.getFormMeta().addValidator(PROJECT_NAME_VALIDATOR);
        // Turns off HTML escaping when the name is displayed; the name pattern allows only
        // letters, digits and underscores.
        Name.getFormMeta().setEscapeHTMLOnDisplay(false);
        Description.getFormMeta().setEditorSource(TextAreaEditorSource.getSharedInstance())
            .setShowDefault(false);
        Title.getFormMeta().setShowDefault(false);
        // Hides the internal bookkeeping columns from the edit form; they are changed only through
        // code such as incrementEditCount and setSource.
        Source.getFormMeta().setVisible(false);
        LastModified.getFormMeta().setVisible(false);
        LastModifiedBy.getFormMeta().setVisible(false);
        EditCount.getFormMeta().setVisible(false);
        UUID.getFormMeta().setVisible(false);
        PublishedEditCount.getFormMeta().setVisible(false);
        FirstRollbackEditPoint.getFormMeta().setVisible(false);
        OEMLockId.getFormMeta().setVisible(false);
        IsOEMLocked.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<ProjectRecord> getMeta() {
        return META;
    }

    public long getId() {
        return getLong(Id);
    }

    public String getName() {
        return getString(Name);
    }

    public String getSource()
    {
        return getString(Source);
    }

    public void setSource(String source) {
        setString(Source, source);
    }

    public String getTitle() {
        return getString(Title);
    }

    /**
     * Falls back to the name when the title is blank. For example, title "" with name "Line_1"
     * yields "Line_1".
     */
    public String getDisplayTitle() {
        String t = getTitle();
        if (StringUtils.isBlank(t)) {
            t = getName();
        }
        return t;
    }

    public String getDescription() {
        return getString(Description);
    }

    public Boolean isEnabled() {
        return getBoolean(ProjectRecord.Enabled);
    }

    public Date getLastModified() {
        return getTimestamp(LastModified);
    }

    public String getLastModifiedBy() {
        return getString(LastModifiedBy);
    }

    public long getEditCount() {
        return getLong(EditCount);
    }

    public long getFirstRollbackEditPoint() {
        return getLong(FirstRollbackEditPoint);
    }

    /**
     * Copies the current EditCount into FirstRollbackEditPoint. If EditCount is 12,
     * FirstRollbackEditPoint becomes 12.
     */
    public void updateFirstRollbackEditPoint() {
        setLong(FirstRollbackEditPoint, getLong(EditCount));
    }

    /**
     * Parses the stored text. UUID.fromString throws IllegalArgumentException if the text is not
     * in UUID form.
     */
    public UUID getUuid() {
        // the UUID field shadows the java.util.UUID type here
        return java.util.UUID.fromString(getString(UUID));
    }

    public boolean isOemLocked() {
        return getBoolean(IsOEMLocked);
    }

    public String getOemLockId() {
        return getString(OEMLockId);
    }

    public boolean isConverted() {
        return getBoolean(Converted);
    }

    public void setConverted(boolean converted) {
        setBoolean(Converted, converted);
    }

    /**
     * Only sets the new value on this record and does not store it itself. From 7, the count
     * becomes 8 and 8 is returned.
     */
    public long incrementEditCount() {
        final long edit = getEditCount() + 1;
        setLong(EditCount, edit);
        return edit;
    }

    /**
     * Copies only name, title, description and the enabled flag. All other columns keep their
     * current values.
     */
    public void setAllProps(Project project, GatewayContext context) {
        setString(ProjectRecord.Name, project.getName());
        setString(ProjectRecord.Title, project.getTitle());
        setString(ProjectRecord.Description, project.getDescription());
        setBoolean(ProjectRecord.Enabled, project.isEnabled());
    }

}
