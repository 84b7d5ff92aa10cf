package com.garvozo.ignition.launcher.workstation.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * One Perspective project as the gateway lists them at /data/perspective/projects/ and
 * /data/perspective/runnable-projects/ (a JSON array of these).
 */
public class PerspectiveProjectData {

    /**
     * Gson needs this captured type to read the gateway's list.
     */
    public static final Type TYPE_TOKEN = new TypeToken<List<PerspectiveProjectData>>() {}.getType();

    /**
     * Gson sets these fields by reflection; a key missing from the JSON leaves its field, and so
     * its getter, null.
     */
    private String name;
    private String title;
    private String description;
    private String launchUrl;
    private String thumbnailUrl;

    public String getName() {
        return name;
    }

    /**
     * The title, or the name when the project has no title.
     */
    public String getTitle() {
        // A title of only spaces counts as none; the result is null when both title and name are
        // missing.
        return title == null || title.isBlank() ? name : title;
    }

    public String getDescription() {
        return description;
    }

    public String getLaunchUrl() {
        return launchUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
