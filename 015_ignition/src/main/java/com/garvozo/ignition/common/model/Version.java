package com.garvozo.ignition.common.model;

import java.io.Serializable;

/**
 * Ordered version number of the platform or a module, e.g. "8.3.0.2025010112" or "8.3.0-rc1"; dev versions sort
 * above every release. Parsing and the string forms follow the gateway launcher's version.
 */
public class Version implements Comparable<Version>, Serializable {

    /**
     * Changing it makes Version objects serialized earlier unreadable.
     */
    private static final long serialVersionUID = 0x00000002L;

    int major = 0;
    int minor = 0;
    int rev = 0;
    int build = 0;
    /**
     * -1 means no beta or rc.
     */
    int beta = -1;
    /**
     * Like beta, -1 means none. parse sets at most one of the two.
     */
    int rc = -1;
    boolean dev = false;

    public Version(int major, int minor, int rev, int build) {
        this(major, minor, rev, build, -1, -1);
    }

    private Version(int major, int minor, int rev, int build, int beta, int rc) {
        this.build = build;
        this.major = major;
        this.minor = minor;
        this.rev = rev;
        this.beta = beta;
        this.rc = rc;
    }

    /**
     * Accepts "dev" or at least three dot-separated numbers, optionally with a fourth build number
     * and one -rc or -beta suffix; bad numbers throw NumberFormatException.
     */
    private Version(String s) {
        // null and "" fail here. Fewer than three dot-separated parts fail below, and a bad number
        // throws NumberFormatException.
        if (s == null || s.isEmpty()) {
            throw new IllegalArgumentException("Invalid version: \"" + s + "\"");
        }

        // The match is exact, so "Dev" or " dev" is parsed as numbers and fails. A dev version
        // keeps every number at 0.
        if ("dev".equals(s)) {
            dev = true;

        }
        else {

            String start = s;
            // An -rc suffix takes precedence; with both suffixes, the -beta text stays in the part
            // parsed as rc and fails to parse.
            if (s.indexOf("-rc") != -1) {

                int idx = s.indexOf("-rc");
                start = s.substring(0, idx);
                // "8.3.0-rc1" gives rc 1 and build 0. "1.2.3-rc" leaves an empty number and throws
                // NumberFormatException.
                String rc = s.substring(idx + 3, s.length());
                this.rc = Integer.parseInt(rc);
            }
            else if (s.indexOf("-beta") != -1) {

                int idx = s.indexOf("-beta");
                start = s.substring(0, idx);
                String beta = s.substring(idx + 5, s.length());
                this.beta = Integer.parseInt(beta);
            }


            // Parts past the fourth are ignored, so "1.2.3.4.5" reads as 1.2.3.4.
            String[] parts = start.split("\\.");
            if (parts.length < 3) {
                throw new IllegalArgumentException("Invalid version: \"" + s + "\"");
            }

            major = Integer.parseInt(parts[0]);
            minor = Integer.parseInt(parts[1]);
            rev = Integer.parseInt(parts[2]);
            if (parts.length > 3) {
                build = Integer.parseInt(parts[3]);
            }
        }
    }


    public boolean isDev() {
        return dev;
    }

    /**
     * @return true if this names an actual version: dev, or any number not zero (0.0.0.0 stands for none)
     */
    public boolean exists() {
        return dev || major != 0 || minor != 0 || rev != 0 || build != 0;
    }

    public int getBuildNumber() {
        return build;
    }

    public String toParseableString() {
        if (dev) {
            return "dev";
        }

        if (rc != -1) {
            return String.format("%d.%d.%d.%d-rc%d", major, minor, rev, build, rc);
        }
        else if (beta != -1) {
            return String.format("%d.%d.%d.%d-beta%d", major, minor, rev, build, beta);
        }
        else {
            return String.format("%d.%d.%d.%d", major, minor, rev, build);
        }
    }

    @Override
    public String toString() {
        return getVerboseString();
    }


    /**
     * Leaves out the build number, e.g. "1.2.3-rc2".
     */
    public String getBasicString() {
        if (dev) {
            return "(Dev Version)";
        }
        else {
            if (rc != -1) {
                return String.format("%d.%d.%d-rc%d", major, minor, rev, rc);
            }
            else if (beta != -1) {
                return String.format("%d.%d.%d-beta%d", major, minor, rev, beta);
            }
            else {
                return String.format("%d.%d.%d", major, minor, rev);
            }
        }

    }


    /**
     * Use this to display the version.
     *
     * @return a String in the form "x.x.x (b123)" where x.x.x is the major/minor/rev information
     * and 123 is the buildNumber.
     */
    public String getVerboseString() {
        if (dev) {
            return "(Dev Version)";
        }
        else {

            if (rc != -1) {
                return String.format("%d.%d.%d-rc%d (b%d)", major, minor, rev, rc, build);
            }
            else if (beta != -1) {
                return String.format("%d.%d.%d-beta%d (b%d)", major, minor, rev, beta, build);
            }
            else {
                return String.format("%d.%d.%d (b%d)", major, minor, rev, build);
            }
        }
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
     * Parses a Version from a given string such as "1.5.6", "1.5.6.10", "1.5.6.10-rc2" or "dev".
     *
     * @param s the version string
     * @return the parsed Version
     */
    public static Version parse(String s) {
        return new Version(s);
    }


    @Override
    public int compareTo(Version that) {

        // Every dev version equals every other and ranks above every release, whatever its
        // numbers.
        if (dev && that.dev) {
            return 0;
        }

        if (dev) {
            // This == dev, that == release
            return 1;

        }

        if (that.dev) {
            // This == release, that == dev
            return -1;

        }


        if (major > that.major) {
            return 1;
        }
        if (major < that.major) {
            return -1;
        }
        if (minor > that.minor) {
            return 1;
        }
        if (minor < that.minor) {
            return -1;
        }
        if (rev > that.rev) {
            return 1;
        }
        if (rev < that.rev) {
            return -1;
        }

        if (build > that.build) {
            return 1;
        }

        if (build < that.build) {
            return -1;
        }

        // A final release with no rc ranks below its rc builds because -1 is smaller.
        if (rc > that.rc) {
            return 1;
        }

        if (rc < that.rc) {
            return -1;
        }

        if (beta > that.beta) {
            return 1;
        }

        if (beta < that.beta) {
            return -1;
        }

        return 0;
    }

    /**
     * @return true if this version sorts below the other one
     */
    public boolean isOlderThan(Version other) {
        return compareTo(other) < 0;
    }

    /**
     * @return true if the other version is newer than this one, i.e. lies in this version's future
     */
    public boolean isFutureVersion(Version other) {
        // Returns false for an equal version.
        return other.compareTo(this) > 0;
    }

    @Override
    public boolean equals(Object o) {
        // Follows compareTo, so all dev versions are equal to one another.
        return this == o || (o instanceof Version that && compareTo(that) == 0);
    }

    @Override
    public int hashCode() {
        // A single constant for dev agrees with equals. Other versions hash the same six fields
        // that compareTo checks.
        return dev ? 1 : java.util.Objects.hash(major, minor, rev, build, beta, rc);
    }
}
