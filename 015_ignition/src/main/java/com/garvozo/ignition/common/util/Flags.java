/*
 * Holds a set of bit flags packed into one int. Instances are built by OR-ing the given values
 * together, and combining operations return new instances. setFlag and setRawValue change the
 * value in place. Static helpers apply the same bit tests and updates to plain ints, and equality
 * and hashing depend only on the packed value.
 */
package com.garvozo.ignition.common.util;

import java.io.Serializable;

/**
 * Manages a collection of boolean integer options in an efficient manner.
 *
 */
public class Flags implements Serializable {

    private int flags = 0;

    public Flags() {
    }

    /**
     * Each value is OR-ed in, so new Flags(1, 4) holds 5, and a repeated flag has no further
     * effect.
     */
    public Flags(int... flags) {
        for (int flag : flags) {
            this.flags |= flag;
        }
    }

    public static Flags createFromValue(int flagValue) {
        Flags ret = new Flags();
        ret.flags = flagValue;
        return ret;
    }

    public static Flags of(int... flags) {
        return new Flags(flags);
    }

    /**
     * Every call to none() returns this same instance.
     */
    private static final Flags NONE = new Flags();

    public static Flags none() {
        return NONE;
    }

    public boolean hasFlag(int flag) {
        // True only when every bit of flag is set, so a value of 5 passes for flag 4 but fails for
        // flag 6, and flag 0 always passes.
        return (flags & flag) == flag;
    }

    public static boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }

    /**
     * Turning a flag off ANDs with its complement, so setFlag(7, 2, false) returns 5 and leaves
     * the other bits unchanged.
     */
    public static int setFlag(int value, int flag, boolean on) {
        if (on)
            value |= flag;
        else
            value &= ~flag;

        return value;
    }

    public Flags setFlag(int flag, boolean on) {
        flags = setFlag(flags, flag, on);
        return this;
    }

    public Flags and(Flags other) {
        Flags ret = new Flags();
        ret.flags = flags & other.flags;
        return ret;
    }

    public Flags and(int... flags) {
        Flags ret = new Flags(flags);
        return and(ret);
    }

    public Flags or(Flags other) {
        Flags ret = new Flags();
        ret.flags = flags | other.flags;
        return ret;
    }

    public Flags or(int... flags) {
        Flags ret = new Flags(flags);
        return or(ret);
    }

    /**
     * Clears the bits of each argument from a copy, so this instance is left unchanged; with 7,
     * except(1, 4) yields 2.
     */
    public Flags except(int... flags) {
        int ret = this.flags;
        for (int f : flags) {
            ret &= ~f;
        }
        // The single int goes through the varargs constructor, which ORs it into zero and so keeps
        // the value as is.
        return new Flags(ret);
    }

    public int rawValue() {
        return flags;
    }

    public int getRawValue() {
        return flags;
    }

    public void setRawValue(int value) {
        flags = value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Flags fs && fs.rawValue() == rawValue();
    }

    @Override
    public int hashCode() {
        return flags;
    }

    @Override
    public Flags clone() {
        return new Flags(rawValue());
    }

    @Override
    public String toString() {
        return String.format("%s[%d]", getClass().getSimpleName(), flags);
    }
}
