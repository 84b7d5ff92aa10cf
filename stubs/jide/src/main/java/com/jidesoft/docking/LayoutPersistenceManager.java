// Stand-in for com.jidesoft.docking.LayoutPersistenceManager (JIDE Docking Framework, commercial, no registry serves it): saves and loads the layout of frames and bars together.
package com.jidesoft.docking;

import com.jidesoft.swing.LayoutPersistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * The layout of a window's parts (its docking manager, its bar manager ...) saved as one: each part
 * writes its own layout, and this writes them one after the other, each under its name. Named
 * layouts go to {@code <layout directory>/<profile key>/<name>.layout} (the user's home when no
 * directory was set), or to the user's preferences node of the profile.
 */
public class LayoutPersistenceManager implements LayoutPersistence {

    /**
     * A part of the window whose layout is saved.
     */
    public interface Part {
        void resetToDefault();

        void saveLayoutTo(OutputStream out) throws IOException;

        void loadLayoutFrom(InputStream in) throws IOException;
    }

    private final Map<String, Part> parts = new LinkedHashMap<>();
    private String profileKey = "default";
    private boolean usePref = true;
    private String layoutDirectory;

    /**
     * Adds a part; parts are saved and loaded in the order they were added.
     */
    public void addLayoutPersistence(String name, Part part) {
        parts.put(name, part);
    }

    @Override
    public void setProfileKey(String profileKey) {
        this.profileKey = profileKey;
    }

    @Override
    public String getProfileKey() {
        return profileKey;
    }

    @Override
    public void setUsePref(boolean usePref) {
        this.usePref = usePref;
    }

    @Override
    public boolean isUsePref() {
        return usePref;
    }

    @Override
    public void setLayoutDirectory(String layoutDirectory) {
        this.layoutDirectory = layoutDirectory;
    }

    @Override
    public String getLayoutDirectory() {
        return layoutDirectory;
    }

    @Override
    public void resetToDefault() {
        parts.values().forEach(Part::resetToDefault);
    }

    @Override
    public void saveLayoutTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(parts.size());
        for (Map.Entry<String, Part> e : parts.entrySet()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            e.getValue().saveLayoutTo(buffer);
            data.writeUTF(e.getKey());
            data.writeInt(buffer.size());
            buffer.writeTo(data);
        }
        data.flush();
    }

    /**
     * Loads what {@link #saveLayoutTo(OutputStream)} wrote; parts missing from it are reset.
     */
    @Override
    public void loadLayoutFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        Map<String, byte[]> layouts = new LinkedHashMap<>();
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String name = data.readUTF();
            byte[] bytes = new byte[data.readInt()];
            data.readFully(bytes);
            layouts.put(name, bytes);
        }
        for (Map.Entry<String, Part> e : parts.entrySet()) {
            byte[] bytes = layouts.get(e.getKey());
            if (bytes == null) {
                e.getValue().resetToDefault();
            } else {
                e.getValue().loadLayoutFrom(new ByteArrayInputStream(bytes));
            }
        }
    }

    @Override
    public boolean isLayoutAvailable(String layoutName) {
        if (usePref) {
            return preferences().getByteArray(layoutName, null) != null;
        }
        return layoutFile(layoutName).isFile();
    }

    @Override
    public void saveLayoutDataAs(String layoutName) {
        try {
            if (usePref) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                saveLayoutTo(buffer);
                preferences().putByteArray(layoutName, buffer.toByteArray());
            } else {
                File file = layoutFile(layoutName);
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    saveLayoutTo(out);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot save layout " + layoutName, e);
        }
    }

    @Override
    public void loadLayoutDataFrom(String layoutName) {
        if (!isLayoutAvailable(layoutName)) {
            resetToDefault();
            return;
        }
        try {
            if (usePref) {
                loadLayoutFrom(new ByteArrayInputStream(preferences().getByteArray(layoutName, new byte[0])));
            } else {
                try (InputStream in = new FileInputStream(layoutFile(layoutName))) {
                    loadLayoutFrom(in);
                }
            }
        } catch (IOException e) {
            // an unreadable layout is as good as none
            resetToDefault();
        }
    }

    private File layoutFile(String layoutName) {
        String dir = layoutDirectory != null ? layoutDirectory : System.getProperty("user.home");
        return new File(new File(dir, profileKey), layoutName + ".layout");
    }

    private Preferences preferences() {
        return Preferences.userNodeForPackage(LayoutPersistenceManager.class).node(profileKey);
    }
}
