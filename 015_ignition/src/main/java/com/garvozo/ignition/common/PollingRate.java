package com.garvozo.ignition.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * How often a bound query is polled: a mode ({@link #MODE_RELATIVE}, {@link #MODE_ABSOLUTE} or {@link #MODE_OFF})
 * and a rate in milliseconds. The default is off.
 */
public class PollingRate implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Polls at the rate, relative to the owner's own update rate.
     */
    public static final int MODE_RELATIVE = 0;

    /**
     * Polls at the rate exactly.
     */
    public static final int MODE_ABSOLUTE = 1;

    /**
     * Does not poll.
     */
    public static final int MODE_OFF = 2;

    private final int mode;
    private final int rate;

    public PollingRate() {
        this(MODE_OFF, 0);
    }

    /**
     * @param mode one of {@link #MODE_RELATIVE}, {@link #MODE_ABSOLUTE} or {@link #MODE_OFF}
     * @param rate the rate in milliseconds
     */
    public PollingRate(int mode, int rate) {
        this.mode = mode;
        this.rate = rate;
    }

    public int getMode() {
        return mode;
    }

    public int getRate() {
        return rate;
    }

    /**
     * Reads the CSV form "mode,rate" written by {@link #toString()}. A single number is a rate in relative mode.
     *
     * @throws NumberFormatException if a part is not a number
     */
    public static PollingRate fromCSVString(String s) {
        // Comma or semicolon separates the parts, with surrounding whitespace ignored: " 1 ; 500 "
        // gives absolute mode at 500 ms, "250" relative mode at 250 ms.
        String[] parts = s.trim().split("\\s*[,;]\\s*");
        if (parts.length == 1) {
            return new PollingRate(MODE_RELATIVE, Integer.parseInt(parts[0]));
        }
        // Parts after the second are ignored, and the mode number is taken as given.
        return new PollingRate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof PollingRate that && mode == that.mode && rate == that.rate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mode, rate);
    }

    @Override
    public String toString() {
        // Always two numbers, so fromCSVString reads it back into an equal rate.
        return mode + "," + rate;
    }
}
