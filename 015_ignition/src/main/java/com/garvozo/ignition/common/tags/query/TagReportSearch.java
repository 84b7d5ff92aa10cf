/*
 * Holds a saved tag report search as three final strings, compared and hashed by value across all
 * of them.
 */
package com.garvozo.ignition.common.tags.query;

import java.io.Serializable;
import java.util.Objects;

/**
 * A saved tag report search: its name, the tag query (as JSON text) and the configuration of the
 * report's columns (as JSON text).
 */
public final class TagReportSearch implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String query;
    private final String columnConfig;

    public TagReportSearch(String name, String query, String columnConfig) {
        this.name = name;
        this.query = query;
        this.columnConfig = columnConfig;
    }

    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }

    public String getColumnConfig() {
        return columnConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TagReportSearch other)) {
            return false;
        }
        // Objects.equals counts two nulls as equal, so unset fields still compare by value. The
        // query and column texts are compared as raw strings, not as parsed JSON, so differently
        // spaced but equivalent JSON makes two searches unequal.
        return Objects.equals(name, other.name) && Objects.equals(query, other.query)
            && Objects.equals(columnConfig, other.columnConfig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, query, columnConfig);
    }

    @Override
    public String toString() {
        // Only the name is printed, so two searches with the same name but different queries print
        // alike.
        return name;
    }
}
