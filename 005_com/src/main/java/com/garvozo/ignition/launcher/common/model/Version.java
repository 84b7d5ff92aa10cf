package com.garvozo.ignition.launcher.common.model;

import java.util.Locale;
import java.util.Objects;

/**
 * A platform or launcher version such as "8.1.46", "8.3.0.2025010112", "8.3.0-rc1" or
 * "8.3.0 (b2025010112)", as gateways report it in their gateway info and launchers carry it in
 * their manifest. "dev" (and gateways' "(Dev Version)") is a development version, which sorts
 * above every release.
 */
public class Version implements Comparable<Version> {

    public static final Version V_8_3_0 = new Version(8, 3, 0, 0);

    private final int major;
    private final int minor;
    private final int rev;
    private final int build;
    /**
     * -1 means no beta or rc.
     */
    private final int beta;
    private final int rc;
    private final boolean dev;

    public Version(int major, int minor, int rev, int build) {
        this(major, minor, rev, build, -1, -1, false);
    }

    private Version(int major, int minor, int rev, int build, int beta, int rc, boolean dev) {
        this.major = major;
        this.minor = minor;
        this.rev = rev;
        this.build = build;
        this.beta = beta;
        this.rc = rc;
        this.dev = dev;
    }

    /**
     * Parses a version string.
     *
     * @throws IllegalArgumentException (or its NumberFormatException) if the string is no version
     */
    public static Version parse(String s) {
        return parse(s, false);
    }

    /**
     * Parses a version string.
     *
     * @param s                  the version, e.g. "8.3.0-rc1 (b2025010112)"
     * @param ignorePreRelease   if true, a "-rc" or "-beta" qualifier is dropped, so "8.3.0-rc1"
     *                           reads as the release 8.3.0 it leads to
     * @throws IllegalArgumentException (or its NumberFormatException) if the string is no version
     */
    public static Version parse(String s, boolean ignorePreRelease) {
        if (s == null || s.isBlank()) {
            throw new IllegalArgumentException("Invalid version: \"" + s + "\"");
        }
        String text = s.trim();
        // Any text containing "dev" in any case, e.g. "(Dev Version)", becomes the dev version,
        // whose numbers are all zero.
        if (text.toLowerCase(Locale.ROOT).contains("dev")) {
            return new Version(0, 0, 0, 0, -1, -1, true);
        }

        int build = 0;
        // A verbose version carries its build number in parentheses: "8.1.46 (b2024120310)".
        int paren = text.indexOf('(');
        if (paren != -1) {
            // A missing ')' takes the rest of the text, so "8.1.46 (b2024" still yields a build
            // number.
            String buildPart = text.substring(paren + 1, text.lastIndexOf(')') > paren ? text.lastIndexOf(')') : text.length()).trim();
            if (buildPart.startsWith("b")) {
                buildPart = buildPart.substring(1);
            }
            // A build such as 2025010112 fits in an int (max 2147483647); a longer one throws
            // NumberFormatException.
            build = Integer.parseInt(buildPart);
            text = text.substring(0, paren).trim();
        }

        int beta = -1;
        int rc = -1;
        int idx;
        // "-rc" is checked before "-beta". A qualifier without a number, e.g. "8.3.0-rc", throws
        // NumberFormatException.
        if ((idx = text.indexOf("-rc")) != -1) {
            rc = Integer.parseInt(text.substring(idx + 3));
            text = text.substring(0, idx);
        } else if ((idx = text.indexOf("-beta")) != -1) {
            beta = Integer.parseInt(text.substring(idx + 5));
            text = text.substring(0, idx);
        }
        if (ignorePreRelease) {
            beta = -1;
            rc = -1;
        }

        String[] parts = text.split("\\.");
        // Three or four numeric parts; a fourth part replaces any build taken from the
        // parentheses.
        if (parts.length < 3 || parts.length > 4) {
            throw new IllegalArgumentException("Invalid version: \"" + s + "\"");
        }
        int major = Integer.parseInt(parts[0]);
        int minor = Integer.parseInt(parts[1]);
        int rev = Integer.parseInt(parts[2]);
        if (parts.length == 4) {
            build = Integer.parseInt(parts[3]);
        }
        return new Version(major, minor, rev, build, beta, rc, false);
    }

    public boolean isDev() {
        return dev;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRevision() {
        return rev;
    }

    /**
     * @return true if this version sorts below the other one
     */
    public boolean isOlderThan(Version other) {
        return compareTo(other) < 0;
    }

    /**
     * Leaves out the build number, e.g. "8.3.0" or "8.3.0-rc2".
     */
    public String getBasicString() {
        if (dev) {
            return "(Dev Version)";
        } else if (rc != -1) {
            return String.format(Locale.ROOT, "%d.%d.%d-rc%d", major, minor, rev, rc);
        } else if (beta != -1) {
            return String.format(Locale.ROOT, "%d.%d.%d-beta%d", major, minor, rev, beta);
        } else {
            return String.format(Locale.ROOT, "%d.%d.%d", major, minor, rev);
        }
    }

    @Override
    public String toString() {
        // Build 0 means no build and is left out.
        return dev ? "dev" : build == 0 ? getBasicString() : getBasicString() + " (b" + build + ")";
    }

    /**
     * Dev sorts above every release; releases compare by major, minor, revision and build, and a
     * final release (no rc or beta) ranks below its rc and beta builds, as gateways order them.
     */
    @Override
    public int compareTo(Version that) {
        if (dev || that.dev) {
            // Two dev versions compare equal whatever their numbers.
            return Boolean.compare(dev, that.dev);
        }
        int c = Integer.compare(major, that.major);
        if (c == 0) c = Integer.compare(minor, that.minor);
        if (c == 0) c = Integer.compare(rev, that.rev);
        if (c == 0) c = Integer.compare(build, that.build);
        // rc is compared before beta, so any rc sorts above any beta of the same build:
        // 8.3.0-beta5 < 8.3.0-rc1, because the beta's rc is -1.
        if (c == 0) c = Integer.compare(rc, that.rc);
        if (c == 0) c = Integer.compare(beta, that.beta);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Version)) return false;
        return compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: all dev versions are equal, so they share one hash.
        return dev ? 1 : Objects.hash(major, minor, rev, build, beta, rc);
    }
}
