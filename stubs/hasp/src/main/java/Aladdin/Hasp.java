// Stand-in for Aladdin.Hasp of the Sentinel HASP licence hardware-key API (a vendor library with a native driver
// that no registry serves). No key is ever found: every call leaves the status HASP_HASP_NOT_FOUND.
package Aladdin;

/**
 * A session with the hardware key that holds one feature. Calls report failure through {@link #getLastError()}:
 * here every call fails with {@link #HASP_HASP_NOT_FOUND}, as on a machine without a key.
 */
public class Hasp {

    /** Status of a call that succeeded. */
    public static final int HASP_STATUS_OK = 0;

    /** Status of a call that found no hardware key. */
    public static final int HASP_HASP_NOT_FOUND = 7;

    /**
     * The constructor's feature is not kept here; the real class logs in for that feature.
     */
    private int lastError = HASP_STATUS_OK;

    /**
     * @param feature the feature the session is for
     */
    public Hasp(long feature) {
    }

    /**
     * @return the status of the last call: {@link #HASP_STATUS_OK}, or the reason it failed
     */
    public int getLastError() {
        return lastError;
    }

    /**
     * Reads the version of the key's API. No key is found, so the answer carries no version.
     */
    public HaspApiVersion getVersion(String vendorCode) {
        lastError = HASP_HASP_NOT_FOUND;
        return new HaspApiVersion(0, 0, 0, 0);
    }

    /**
     * Opens a session with a key that holds this feature. No key is found.
     *
     * @return false, the session is not opened
     */
    public boolean login(String vendorCode) {
        lastError = HASP_HASP_NOT_FOUND;
        return false;
    }

    /**
     * @return the size of a memory file of the key; 0, as no key is found
     */
    public int getSize(int fileId) {
        lastError = HASP_HASP_NOT_FOUND;
        return 0;
    }

    /**
     * Reads a memory file of the key into {@code buffer}. No key is found, so the buffer is left as it is.
     */
    public void read(int fileId, int offset, byte[] buffer) {
        lastError = HASP_HASP_NOT_FOUND;
    }
}
