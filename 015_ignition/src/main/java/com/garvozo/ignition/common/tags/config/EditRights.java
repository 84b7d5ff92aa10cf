package com.garvozo.ignition.common.tags.config;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * Represents a set of create, modify, rename and delete rights for editing operations.
 */
public class EditRights implements Serializable {

    private static final long serialVersionUID = 1L;


    /**
     * Each right is one bit, so any combination fits in flags; allRights is 15.
     */
    private static final int FLAG_CREATE = 1;
    private static final int FLAG_MODIFY = 2;
    private static final int FLAG_RENAME = 4;
    private static final int FLAG_DELETE = 8;

    private int flags;

    private EditRights(int flags) {
        this.flags = flags;
    }

    /**
     * Instances are immutable; the allow methods return new objects and leave this one unchanged.
     */
    public static EditRights allRights() {
        return new EditRights(FLAG_CREATE | FLAG_MODIFY | FLAG_RENAME | FLAG_DELETE);
    }

    public static EditRights noRights() {
        return new EditRights(0);
    }

    /**
     * Convenience method for building EditRights objects based on a known combination
     * of create, modify, rename, delete rights.
     *
     * @return the new EditRights object.
     */
    public static EditRights create(
        boolean create,
        boolean modify,
        boolean rename,
        boolean delete
    ) {
        // Build up the flagset based on the provided flags
        EditRights rights = noRights();
        if (create) {
            rights = rights.allowCreate();
        }
        if (modify) {
            rights = rights.allowModify();
        }
        if (rename) {
            rights = rights.allowRename();
        }
        if (delete) {
            rights = rights.allowDelete();
        }

        // The resulting EditRights instance "rights" is now in the flagset form we want.
        return rights;
    }

    public boolean canCreate() {
        // The flags only ever hold bits 1 to 8, so a nonzero result means the bit is set.
        return (flags & FLAG_CREATE) > 0;
    }

    public boolean canModify() {
        return (flags & FLAG_MODIFY) > 0;
    }

    public boolean canRename() {
        return (flags & FLAG_RENAME) > 0;
    }

    public boolean canDelete() {
        return (flags & FLAG_DELETE) > 0;
    }

    public EditRights allowCreate() {
        return new EditRights(flags | FLAG_CREATE);
    }

    public EditRights allowModify() {
        return new EditRights(flags | FLAG_MODIFY);
    }

    public EditRights allowRename() {
        return new EditRights(flags | FLAG_RENAME);
    }

    public EditRights allowDelete() {
        return new EditRights(flags | FLAG_DELETE);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EditRights)) {
            return false;
        }

        EditRights that = (EditRights) o;
        return this.flags == that.flags;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(flags);
    }
}
