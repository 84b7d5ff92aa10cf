/*
 * Builds a SystemHash fingerprint for the running machine and confirms that it survives a round
 * trip through its string form. getSystemHash picks a builder from the lowercased os.name. Each
 * builder starts from the list made by getCoreHashParameters and appends that platform's
 * SystemHashParameter objects. The Windows and Linux builders first construct a presence verifier,
 * which can throw before any parameter is added. Any failure in the round-trip check surfaces as a
 * RuntimeException.
 */
package com.garvozo.ignition.common.licensing.hash;

import com.garvozo.ignition.common.licensing.hash.linux.HalPresenceVerifier;
import com.garvozo.ignition.common.licensing.hash.linux.LinuxSystemHardwareSerial;
import com.garvozo.ignition.common.licensing.hash.linux.LinuxSystemHardwareUUID;
import com.garvozo.ignition.common.licensing.hash.windows.WindowsBaseboardSerialNumber;
import com.garvozo.ignition.common.licensing.hash.windows.WindowsCPUProcessorId;
import com.garvozo.ignition.common.licensing.hash.windows.WindowsCSProductUUID;
import com.garvozo.ignition.common.licensing.hash.windows.WmicPresenceVerifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SystemHashFactory {
    private static final Logger log = Logger.getLogger(SystemHashFactory.class);

    public static SystemHash getSystemHash() {
        SystemHash hash;
        // Lowercasing makes the matches case-insensitive: "Windows 10" contains "windows" and "Mac
        // OS X" contains "os x". Any other OS name gets only the two core parameters.
        String osName = System.getProperty("os.name").toLowerCase();

        if (osName.contains("windows")) {
            hash = SystemHashFactory.getWindowsHash();
        } else if (osName.contains("linux")) {
            hash = SystemHashFactory.getLinuxHash();
        } else if (osName.contains("os x")) {
            hash = SystemHashFactory.getOsxHash();
        } else {
            hash = new SystemHash(getCoreHashParameters());
        }

        try {
            // Serialize, then parse back. Equality with the original shows that toString and
            // fromString agree. On a mismatch, both forms are logged before throwing.
            SystemHash from = SystemHash.fromString(hash.toString());
            if (!hash.equals(from)) {

                log.error(String.format("hash: %s", hash.toString()));
                log.error(String.format("from: %s", from.toString()));

                throw new RuntimeException("System hash failed basic serialization test.");
            }
            return hash;
        } catch (Exception ex) {
            throw new RuntimeException("System hash failed basic serialization test.");
        }
    }

    /**
     * Returns a new mutable list on each call, so each platform builder can append its own
     * parameters to it.
     */
    private static List<SystemHashParameter> getCoreHashParameters() {
        List<SystemHashParameter> systemHashes = new ArrayList<SystemHashParameter>();
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");

        systemHashes.add(new BasicSystemHashParameter("os.name", osName));
        systemHashes.add(new BasicSystemHashParameter("os.arch", osArch));

        return systemHashes;
    }

    private static SystemHash getWindowsHash() {
        List<SystemHashParameter> hashParameters = getCoreHashParameters();

        // The instance is discarded; only whether its constructor throws matters here.
        new WmicPresenceVerifier(); //Forces immediate failure if something's amiss.

        hashParameters.add(new WindowsCSProductUUID());
        hashParameters.add(new WindowsCPUProcessorId());
        hashParameters.add(new WindowsBaseboardSerialNumber());

        return new SystemHash(hashParameters);
    }

    private static SystemHash getLinuxHash() {
        List<SystemHashParameter> hashParameters = getCoreHashParameters();

        new HalPresenceVerifier(); //Forces immediate failure if something's amiss.

        hashParameters.add(new LinuxSystemHardwareUUID());
        hashParameters.add(new LinuxSystemHardwareSerial());

        return new SystemHash(hashParameters);
    }

    private static SystemHash getOsxHash() {
        List<SystemHashParameter> hashParameters = getCoreHashParameters();

        return new SystemHash(hashParameters);
    }


    /**
     * Runs the Windows builder directly, whatever the current OS is.
     */
    public static void main(String args[]) {
        getWindowsHash();
    }
}
