package com.garvozo.ignition.common.tags.config;

import java.io.Serializable;

/**
 * Rights for editing a tag node.
 */
public class EditRights implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Each right is a distinct bit, so values combine with OR and must stay powers of two.
     */
    private static final int FLAG_CREATE = 1;
    private static final int FLAG_MODIFY = 2;
    private static final int FLAG_RENAME = 4;
    private static final int FLAG_DELETE = 8;

    /**
     * Never changed after construction; every allow method returns a new instance.
     */
    private int flags;

    private EditRights(int flags) {
        this.flags = flags;
    }

    /**
     * Returns EditRights that allows all capabilities.
     */
    public static EditRights allRights() {
        return new EditRights(FLAG_CREATE | FLAG_MODIFY | FLAG_RENAME | FLAG_DELETE);
    }

    /**
     * Returns EditRights with no capabilities.
     */
    public static EditRights noRights() {
        return new EditRights(0);
    }

    /**
     * Builds the rights by adding one flag per true argument; all false gives the same flags as
     * noRights().
     */
    public static EditRights create(boolean create, boolean modify, boolean rename, boolean delete) {
        EditRights rights = noRights();
        if (create) rights = rights.allowCreate();
        if (modify) rights = rights.allowModify();
        if (rename) rights = rights.allowRename();
        if (delete) rights = rights.allowDelete();
        return rights;
    }

    /**
     * Returns true if this allows creating.
     */
    public boolean canCreate() {
        // Bits are all positive and below the sign bit, so a nonzero AND is always greater than
        // zero.
        return (flags & FLAG_CREATE) > 0;
    }

    /**
     * Returns true if this allows modifying this node.
     */
    public boolean canModify() {
        return (flags & FLAG_MODIFY) > 0;
    }

    /**
     * Returns true if this allows renaming this node.
     */
    public boolean canRename() {
        return (flags & FLAG_RENAME) > 0;
    }

    /**
     * Returns true if this allows deleting this node.
     */
    public boolean canDelete() {
        return (flags & FLAG_DELETE) > 0;
    }

    /**
     * Returns an EditRights with the specified flag added. The original EditRights is not modified.
     */
    public EditRights allowCreate() {
        return new EditRights(flags | FLAG_CREATE);
    }

    /**
     * Returns an EditRights with the specified flag added. The original EditRights is not modified.
     */
    public EditRights allowModify() {
        return new EditRights(flags | FLAG_MODIFY);
    }

    /**
     * Returns an EditRights with the specified flag added. The original EditRights is not modified.
     */
    public EditRights allowRename() {
        return new EditRights(flags | FLAG_RENAME);
    }

    /**
     * Returns an EditRights with the specified flag added. The original EditRights is not modified.
     */
    public EditRights allowDelete() {
        return new EditRights(flags | FLAG_DELETE);
    }
}
