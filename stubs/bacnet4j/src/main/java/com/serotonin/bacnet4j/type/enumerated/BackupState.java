// Stand-in for com.serotonin.bacnet4j.type.enumerated.BackupState of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet BackupState enumeration. */
public class BackupState extends Enumerated {
    public static final BackupState idle = new BackupState(0);
    public static final BackupState preparingForBackup = new BackupState(1);
    public static final BackupState preparingForRestore = new BackupState(2);
    public static final BackupState performingABackup = new BackupState(3);
    public static final BackupState performingARestore = new BackupState(4);
    public static final BackupState backupFailure = new BackupState(5);
    public static final BackupState restoreFailure = new BackupState(6);

    private static final Names<BackupState> NAMES = new Names<>(BackupState.class);

    public static BackupState forId(int id) {
        return NAMES.forId(id, BackupState::new);
    }

    /** The constant of that name, in any case, or null. */
    public static BackupState forName(String name) {
        return NAMES.forName(name);
    }

    private BackupState(int value) {
        super(value);
    }
}
