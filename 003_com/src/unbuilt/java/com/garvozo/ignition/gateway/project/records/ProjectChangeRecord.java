/*
 * Persists one logged change to a project as a row in the PROJECT_CHANGES table, with each column
 * described by a static field bound to the shared RecordMeta. Each row points to its project
 * through the mandatory ProjectId column and the Project reference built on it. It also holds the
 * edit count, edit type, user, commit message, date, and a detail text that addEditDetail grows
 * line by line. Records sort by edit count, then by date, edit type and user name.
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

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SFieldFlags;

/**
 * Stores information about a single change to an object in a project.
 *
 */
public class ProjectChangeRecord extends PersistentRecord implements Comparable<ProjectChangeRecord> {

    private static final long serialVersionUID = 2141275533314483590L;

    public static final RecordMeta<ProjectChangeRecord> META = new RecordMeta<>(ProjectChangeRecord.class, "PROJECT_CHANGES");
    public static final IdentityField Id = new IdentityField(META);
    public static final LongField ProjectId = new LongField(META, "ProjectId", SFieldFlags.SMANDATORY);
    /**
     * Reference to the owning project row, resolved through the ProjectId column declared just
     * above.
     */
    public static final ReferenceField<ProjectRecord> Project = new ReferenceField<>(META, ProjectRecord.META, "Project", ProjectId);
    public static final LongField EditCount = new LongField(META, "EditCount");
    public static final EnumField<ProjectEditType> EditType = new EnumField<>(META, "EditType", ProjectEditType.class);
    public static final StringField UserName = new StringField(META, "UserName");
    public static final StringField CommitMessage = new StringField(META, "CommitMessage");
    public static final DateField EditDate = new DateField(META, "EditDate");
    public static final StringField EditDetails = new StringField(META, "EditDetails");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public void addEditDetail(String detail) {
        final String existing = getString(EditDetails);
        String newString = null;
        // A null, empty or whitespace-only value is replaced rather than appended to, so the text
        // never starts with a stray newline.
        if (StringUtils.isBlank(existing)) {
            newString = detail;
        } else {
            newString = existing + "\n" + detail;
        }

        // Clamps the joined text to the column's maximum size. abbreviate keeps the start and puts
        // "..." at the cut, so the newest details are lost first once the text grows too long.
        newString = StringUtils.abbreviate(newString, EditDetails.getMaxSize());

        setString(EditDetails, newString);
    }

    public long getProjectID() {
        return getLong(ProjectId);
    }

    public long getEditCount() {
        return getLong(EditCount);
    }

    public String getEditType() {
        // Returns the constant's name as text; compareTo orders ties by this string rather than by
        // enum position.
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
    public int compareTo(@Nonnull ProjectChangeRecord o) {
        // Orders by edit count first. Ties fall through to EditDate, then edit type name, then
        // user name. For example, two records with edit count 5 are ordered by whichever EditDate
        // is earlier.
        int ret = Long.valueOf(getEditCount()).compareTo(o.getEditCount());
        if (ret == 0) {
            ret = getEditDate().compareTo(o.getEditDate());
            if (ret == 0) {
                ret = getEditType().compareTo(o.getEditType());
                if (ret == 0) {
                    ret = getUserName().compareTo(o.getUserName());
                }
            }
        }
        return ret;
    }
}
