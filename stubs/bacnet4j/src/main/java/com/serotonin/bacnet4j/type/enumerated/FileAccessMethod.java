// Stand-in for com.serotonin.bacnet4j.type.enumerated.FileAccessMethod of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet FileAccessMethod enumeration. */
public class FileAccessMethod extends Enumerated {
    public static final FileAccessMethod recordAccess = new FileAccessMethod(0);
    public static final FileAccessMethod streamAccess = new FileAccessMethod(1);

    private static final Names<FileAccessMethod> NAMES = new Names<>(FileAccessMethod.class);

    public static FileAccessMethod forId(int id) {
        return NAMES.forId(id, FileAccessMethod::new);
    }

    /** The constant of that name, in any case, or null. */
    public static FileAccessMethod forName(String name) {
        return NAMES.forName(name);
    }

    /**
     * Unlike BACnet4J, this stub has no constructor that decodes a ByteQueue.
     */
    private FileAccessMethod(int value) {
        super(value);
    }
}
