// Stand-in for Aladdin.HaspApiVersion of the Sentinel HASP licence hardware-key API (a vendor library that no
// registry serves): the version numbers of the key's API.
package Aladdin;

/**
 * Version of the hardware key's API, as major.minor.build.revision.
 */
public class HaspApiVersion {

    private final int majorVersion;
    private final int minorVersion;
    private final int buildNumber;
    private final int revisionNumber;

    public HaspApiVersion(int majorVersion, int minorVersion, int buildNumber, int revisionNumber) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.buildNumber = buildNumber;
        this.revisionNumber = revisionNumber;
    }

    @Override
    public String toString() {
        return majorVersion + "." + minorVersion + "." + buildNumber + "." + revisionNumber;
    }
}
