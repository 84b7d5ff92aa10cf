package com.garvozo.ignition.gateway.sqltags.model.tagstore;

import com.garvozo.ignition.common.sqltags.model.Tag;

/**
 * Represents a tag object with a generic path type. Generally, tag paths are either fully-qualified paths ({@link
 * com.garvozo.ignition.common.sqltags.model.TagPath}), or partial paths like members in Folders and UDTs
 * (Strings)
 */
public class GeneralTagConfig<T extends Tag, P> {
    /**
     * P is a TagPath for fully qualified tags and a String for members of folders and UDTs.
     */
    private P path;
    private T definition;

    public GeneralTagConfig(P path, T def) {
        this.path = path;
        this.definition = def;
    }

    public P getPath() {
        return path;
    }

    public T getDefinition() {
        return definition;
    }


}
