/*
 * Immutable value for one tag definition, holding its path, its address and an optional
 * description. It is what TagCsvParser produces and what TagCsvSerializer writes.
 */
package com.garvozo.ignition.drivers.mitsubishi.util.tags;

import java.util.Optional;

public class Tag {

    private final String path;
    private final String address;
    /**
     * Empty when the CSV row had fewer than three columns.
     */
    private final Optional<String> description;

    public Tag(String path, String address, Optional<String> description) {
        this.path = path;
        this.address = address;
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    public String getAddress() {
        return address;
    }

    public Optional<String> getDescription() {
        return description;
    }


}
