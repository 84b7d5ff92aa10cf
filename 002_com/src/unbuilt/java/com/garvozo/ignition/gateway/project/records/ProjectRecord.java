/*
 * Maps one row of the PROJECTS table and sets how its columns appear in the gateway's Wicket edit
 * form. Static field objects define the columns and their defaults, and the two categories group
 * the editable ones. The static block then tunes each field's form settings: it validates the name
 * and hides the bookkeeping columns. Instance getters read the current row values, setAllProps
 * copies a Project model onto the record, and incrementEditCount advances the staging edit
 * counter.
 */
package com.garvozo.ignition.gateway.project.records;

import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectVersion;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.DateField;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.editors.CheckboxEditorSource;
import com.garvozo.ignition.gateway.web.components.editors.TextAreaEditorSource;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Application;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;
import org.apache.wicket.validation.validator.PatternValidator;

import fenmevik.dataset.SFieldFlags;

public class ProjectRecord extends PersistentRecord {

    private static final long serialVersionUID = 614130564873156395L;

    // Disallow spaces in project names
    public static final String PROJECT_NAME_PATTERN = "[A-Za-z_][A-Za-z0-9_]*";

    @SuppressWarnings("serial")
    public static final IValidator<String> PROJECT_NAME_VALIDATOR = new PatternValidator(PROJECT_NAME_PATTERN) {
        @Override
        protected ValidationError decorate(ValidationError error, IValidatable<String> validatable) {
            error.addKey("ProjectRecord.InvalidNameError");
            return error;
        }
    };

    public static final RecordMeta<ProjectRecord> META = new RecordMeta<ProjectRecord>(ProjectRecord.class, "PROJECTS");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Mandatory and unique, so two projects cannot share a name.
     */
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true);

    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE).setDefault("");

    public static final StringField Title = new StringField(META, "Title").setDefault("");

    public static final DateField LastModified = new DateField(META, "LastModified").setDefault(null);

    public static final StringField LastModifiedBy = new StringField(META, "LastModifiedBy").setDefault(null);

    /**
     * EditCount tracks staging edits and PublishedEditCount tracks published ones. Both start at
     * 0, and getEditCount chooses between them.
     */
    public static final LongField EditCount = new LongField(META, "EditCount").setDefault(0L);

    public static final LongField PublishedEditCount = new LongField(META, "PublishedEditCount").setDefault(0L);

    public static final StringField UUID = new StringField(META, "UUID");

    // Oem lock

    public static final BooleanField IsOEMLocked = new BooleanField(META, "IsOEMLocked").setDefault(false);

    public static final StringField OEMLockId = new StringField(META, "OEMLockId").setDefault(null);

    public static final BooleanField Enabled = new BooleanField(META, "Enabled").setDefault(true);

    // ======== Category: Main ==========
    public static final Category Main = new Category("ProjectRecord.Category.Main", 0).include(Name, Title, Description, Enabled);

    // ======== Category: OEM Lock ==========
    public static final Category OEMLOCK = new Category("ProjectRecord.Category.OEMLock", 1).include(IsOEMLocked);

    /**
     * Runs after all the field objects above exist, because it reaches each one through
     * getFormMeta. It hides the row-tracking columns and sets how Name, Description and Title are
     * edited.
     */
    static
    {
        // Name gets separate description keys for adding a new project and for editing an existing
        // one.
        Name.getFormMeta().setFieldDescriptionKeyAddMode("ProjectRecord.Name.NewDesc");
        Name.getFormMeta().setFieldDescriptionKeyEditMode("ProjectRecord.Name.EditDesc");
        Name.getFormMeta().addValidator(PROJECT_NAME_VALIDATOR);
        Name.getFormMeta().setEscapeHTMLOnDisplay(false);
        // Description is edited in a multi-line text area, and neither Description nor Title shows
        // its empty default.
        Description.getFormMeta().setEditorSource(TextAreaEditorSource.getSharedInstance()).setShowDefault(false);
        // Don't show the default for the Title field.
        Title.getFormMeta().setShowDefault(false);
        LastModified.getFormMeta().setVisible(false);
        LastModifiedBy.getFormMeta().setVisible(false);
        EditCount.getFormMeta().setVisible(false);
        UUID.getFormMeta().setVisible(false);
        PublishedEditCount.getFormMeta().setVisible(false);
        OEMLockId.getFormMeta().setVisible(false);
        // The OEM lock checkbox is only shown when the license carries an OEM lock
        IsOEMLocked.putUserProperty(PersistentRecord.FORM_META_KEY,
                new FormMeta(IsOEMLocked, CheckboxEditorSource.getSharedInstance()) {
            @Override
            public boolean isVisible() {
                // Application.get() needs a Wicket application bound to the current thread, and
                // the cast needs that application to be the GatewayContext. A null license, or one
                // without an OEM lock, hides the checkbox.
                License license = ((GatewayContext) Application.get()).getLicenseManager().getLicense();
                return license != null && license.getOEMLock() != null;
            }
        });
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

    public String getTitle() {
        return getString(Title);
    }

    /**
     * Falls back to the name when the title is null, empty or whitespace, so a project titled ""
     * and named "Main" shows "Main".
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
        return getBoolean(Enabled);
    }

    public Date getLastModified() {
        return getTimestamp(LastModified);
    }

    public String getLastModifiedBy() {
        return getString(LastModifiedBy);
    }

    /**
     * Shorthand for the staging count.
     */
    public long getEditCount() {
        return getEditCount(ProjectVersion.Staging);
    }

    public long getEditCount(ProjectVersion version) {
        // Only Published reads PublishedEditCount; every other version, including null, reads
        // EditCount.
        return getLong(version == ProjectVersion.Published ? PublishedEditCount : EditCount);
    }

    public UUID getUUID() {
        UUID uuid = null;
        return uuid.fromString(getString(UUID));
    }

    public boolean isOEMLocked() {
        return getBoolean(IsOEMLocked);
    }

    public String getOEMLockId() {
        return getString(OEMLockId);
    }

    /**
     * Raises only the staging EditCount and returns the new value, so 4 becomes 5.
     * PublishedEditCount is left unchanged.
     */
    public long incrementEditCount() {
        long edit = getEditCount() + 1;
        setLong(EditCount, edit);
        return edit;
    }

    /**
     * Update all the properties based on an existing model object.
     */
    public void setAllProps(Project project, GatewayContext context) {
        // Copies the name, title, description and enabled state. The id, UUID, edit counts and
        // modification fields are not touched.
        setString(Name, project.getName());
        setString(Title, project.getTitle());
        setString(Description, project.getDescription());
        setBoolean(Enabled, project.isEnabled());

        // The project's runtime lock flag and lock id are stored in the OEM lock columns.
        setBoolean(IsOEMLocked, project.isRuntimeLocked());
        setString(OEMLockId, project.getRuntimeLockId());

    }
}
