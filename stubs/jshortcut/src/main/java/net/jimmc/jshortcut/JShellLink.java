// Stand-in for net.jimmc.jshortcut.JShellLink (jshortcut, a JNI library for Windows shell links
// that no registry serves): only the members the launcher calls. It writes the .lnk file itself,
// in the Shell Link binary format, with the target as a path string.
package net.jimmc.jshortcut;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class JShellLink {
    private static final byte[] LINK_CLSID = {0x01, 0x14, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00,
        (byte) 0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x46};
    private static final int HAS_NAME = 0x04;
    private static final int HAS_RELATIVE_PATH = 0x08;
    private static final int HAS_WORKING_DIR = 0x10;
    private static final int HAS_ARGUMENTS = 0x20;
    private static final int HAS_ICON_LOCATION = 0x40;
    private static final int IS_UNICODE = 0x80;

    private String folder;
    private String name;
    private String path;
    private String arguments;
    private String workingDirectory;
    private String iconLocation;
    private String description;

    /**
     * The user's special folders by name; "desktop" is the Desktop folder under the home.
     */
    public static String getDirectory(String which) {
        String home = System.getProperty("user.home");
        // Any name but "desktop" gives the home folder in this stub, unlike jshortcut, which looks
        // up that Windows special folder.
        return "desktop".equalsIgnoreCase(which) ? home + File.separator + "Desktop" : home;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public void setIconLocation(String iconLocation) {
        this.iconLocation = iconLocation;
    }

    /**
     * The link's comment (the Shell Link NAME_STRING), shown as its tooltip.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Writes folder/name.lnk.
     */
    public void save() {
        int flags = IS_UNICODE;
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        flags |= writeString(strings, description, HAS_NAME);
        flags |= writeString(strings, path, HAS_RELATIVE_PATH);
        flags |= writeString(strings, workingDirectory, HAS_WORKING_DIR);
        flags |= writeString(strings, arguments, HAS_ARGUMENTS);
        flags |= writeString(strings, iconLocation, HAS_ICON_LOCATION);

        ByteBuffer header = ByteBuffer.allocate(0x4C).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0x4C).put(LINK_CLSID).putInt(flags);
        header.position(0x3C);
        header.putInt(1); // show normal

        File linkFile = new File(folder, name + ".lnk");
        try (FileOutputStream out = new FileOutputStream(linkFile)) {
            out.write(header.array());
            strings.writeTo(out);
            out.write(new byte[4]); // terminal block
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + linkFile, e);
        }
    }

    private static int writeString(ByteArrayOutputStream out, String value, int flag) {
        if (value == null) {
            return 0;
        }
        out.write(value.length() & 0xFF);
        out.write((value.length() >> 8) & 0xFF);
        out.writeBytes(value.getBytes(StandardCharsets.UTF_16LE));
        return flag;
    }
}
