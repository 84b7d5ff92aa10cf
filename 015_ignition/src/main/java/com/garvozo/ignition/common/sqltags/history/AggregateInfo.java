package com.garvozo.ignition.common.sqltags.history;

import java.util.Objects;

/**
 * A plain description of an aggregate: its id, name and description. Used for aggregates that are
 * not one of the built in {@link AggregationMode}s, such as custom aggregation functions registered
 * on the gateway, and for aggregates rebuilt from their serialized form.
 */
public class AggregateInfo implements Aggregate {

    /**
     * The fields are not final so that a deserializer can fill an instance made by the no-argument
     * constructor. Until then id is 0 and name and desc are null.
     */
    private int id;
    private String name;
    private String desc;

    /**
     * For deserialization.
     */
    public AggregateInfo() {
    }

    public AggregateInfo(int id, String name, String desc) {
        this.id = id;
        this.name = name;
        this.desc = desc;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // This is an exact class match, so an instance of a subclass never equals a plain
        // AggregateInfo with the same values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AggregateInfo that = (AggregateInfo) o;
        return id == that.id && Objects.equals(name, that.name) && Objects.equals(desc, that.desc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, desc);
    }

    @Override
    public String toString() {
        return name;
    }
}
