package com.garvozo.ignition.common.sqltags.exceptions;

import com.garvozo.ignition.common.tags.model.TagPath;

/**
 * The path may be null, because the constructor stores it as given.
 */
public class TagNotFoundException extends RuntimeException {
    private TagPath path;


    /**
     * Constructor.
     * @param path the path for the tag that could not be found.
     */
    public TagNotFoundException(TagPath path) {
        this.path = path;
    }

    public TagPath getPath() {
        return path;
    }
}
