/*
 * Maps one row of the PROJECT_CHANGES table, which describes a single edit to a project: who made
 * it, when, what kind of edit it was, the edit count and the commit message. The row points at its
 * project through the mandatory ProjectId column, and the Project reference field resolves that
 * column to a ProjectRecord. Details are collected one at a time through addEditDetail, which
 * appends to EditDetails and keeps the text within the column's size.
 */
package com.garvozo.ignition.gateway.project.records;

import com.garvozo.ignition.gateway.localdb.persistence.DateField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SFieldFlags;

public class ProjectChangeRecord extends PersistentRecord {
    private static final long serialVersionUID = 2141275533314483590L;

    /**
     * Binds this class to the PROJECT_CHANGES table, and every field below registers its column on
     * it.
     */
    public static final RecordMeta<ProjectChangeRecord> META = new RecordMeta<ProjectChangeRecord>(ProjectChangeRecord.class,
            "PROJECT_CHANGES");

    public static final IdentityField Id = new IdentityField(META);
    /**
     * Mandatory, so a change row cannot be stored without the owning project's id.
     */
    public static final LongField ProjectId = new LongField(META, "ProjectId", SFieldFlags.SMANDATORY);

    @SuppressWarnings( { "UnusedDeclaration" })
    public static final ReferenceField<ProjectRecord> Project =
            new ReferenceField<ProjectRecord>(META, ProjectRecord.META, "Project", ProjectId);

    public static final LongField EditCount = new LongField(META, "EditCount");

    public static final EnumField<ProjectEditType> EditType =
            new EnumField<ProjectEditType>(META, "EditType", ProjectEditType.class);

    public static final StringField UserName = new StringField(META, "UserName");
    public static final StringField CommitMessage = new StringField(META, "CommitMessage");
    public static final DateField EditDate = new DateField(META, "EditDate");

    // newline-separated details of this edit, abbreviated to the field's max size
    public static final StringField EditDetails = new StringField(META, "EditDetails");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Appends one line to the details. A blank existing value (null, empty or whitespace) is
     * replaced rather than joined, so the text never starts with a newline: "a" plus "b" gives
     * "a\nb".
     */
    public void addEditDetail(String detail) {
        String existing = getString(EditDetails);
        String newString = null;
        if (StringUtils.isBlank(existing)) {
            newString = detail;
        } else {
            newString = existing + "\n" + detail;
        }

        // abbreviate leaves text within the limit unchanged and otherwise cuts it to max minus
        // three characters plus "...". With a max of 10, "first\nsecond" (12 chars) becomes
        // "first\ns...".
        newString = StringUtils.abbreviate(newString, EditDetails.getMaxSize());

        setString(EditDetails, newString);
    }
}
