/*
 * Persistent record of one project edit, stored in the PROJECT_CHANGES table. Each row belongs to
 * a project through the ProjectId column and holds the edit count, edit type, user, commit
 * message, date and accumulated detail text. The static field descriptors define the columns, and
 * the getters read them back from the record. The natural ordering sorts change rows by edit count
 * first, so a list of them sorts into edit sequence.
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

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SFieldFlags;

public class ProjectChangeRecord extends PersistentRecord implements Comparable<ProjectChangeRecord> {
    private static final long serialVersionUID = 2141275533314483590L;

    public final static RecordMeta<ProjectChangeRecord> META = new RecordMeta<ProjectChangeRecord>(
            ProjectChangeRecord.class, "PROJECT_CHANGES");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Mandatory column that holds the owning project's key; the Project reference below resolves
     * through it.
     */
    public static final LongField ProjectId = new LongField(META, "ProjectId", SFieldFlags.SMANDATORY);

    /**
     * Links each change row to a ProjectRecord by using ProjectId as its key column.
     */
    public static final ReferenceField<ProjectRecord> Project =
            new ReferenceField<ProjectRecord>(META, ProjectRecord.META, "Project", ProjectId);

    public static final LongField EditCount = new LongField(META, "EditCount");
    public static final EnumField<ProjectEditType> EditType =
            new EnumField<ProjectEditType>(META, "EditType", ProjectEditType.class);
    public static final StringField UserName = new StringField(META, "UserName");
    public static final StringField CommitMessage = new StringField(META, "CommitMessage");
    public static final DateField EditDate = new DateField(META, "EditDate");
    public static final StringField EditDetails = new StringField(META, "EditDetails");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Appends one line to the detail text, so several details can be recorded on a single change.
     */
    public void addEditDetail(String detail) {
        String existing = getString(EditDetails);
        String newString = null;
        // A blank existing value is replaced rather than appended to, which avoids a leading
        // newline: existing "" plus detail "a" gives "a", and existing "a" plus detail "b" gives
        // "a\nb".
        if (StringUtils.isBlank(existing)) {
            newString = detail;
        } else {
            newString = existing + "\n" + detail;
        }
        // Keeps the combined text within the column's maximum size; abbreviate leaves shorter text
        // unchanged and cuts longer text to that width, ending it with "...".
        newString = StringUtils.abbreviate(newString, EditDetails.getMaxSize());
        this.setString(EditDetails, newString);
    }

    public long getProjectID() {
        return getLong(ProjectId);
    }

    public long getEditCount() {
        return getLong(EditCount);
    }

    public String getEditType() {
        // Converts the stored enum to its string form, so comparisons and callers work with text
        // rather than the enum type.
        return getEnum(EditType).toString();
    }

    public String getUserName() {
        return getString(UserName);
    }

    public String getCommitMessage() {
        return getString(CommitMessage);
    }

    public Date getEditDate() {
        return getTimestamp(EditDate);
    }

    public String getEditDetails() {
        return getString(EditDetails);
    }

    @Override
    public int compareTo(@NonNull ProjectChangeRecord o) {
        // Orders by edit count, then edit date, then edit type text, then user name, and uses each
        // later key only when all earlier keys tie. For example, counts 5 and 7 give a negative
        // result whatever the dates are.
        int ret = (Long.valueOf(this.getEditCount())).compareTo(o.getEditCount());
        if (ret == 0) {
            ret = this.getEditDate().compareTo(o.getEditDate());
            if (ret == 0) {
                ret = this.getEditType().compareTo(o.getEditType());
                if (ret == 0) {
                    ret = this.getUserName().compareTo(o.getUserName());
                }
            }
        }
        return ret;
    }
}
