// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** Result codes of the library, each with its message. */
public enum AglErrorCodes {
    AGL40_SUCCESS(0, "Success"),
    AGL40_PARAMETER_ERROR(-1, "Parameter error"),
    AGL40_NOT_CONNECTED(-2, "Not connected"),
    AGL40_TIMEOUT(-3, "Timeout"),
    AGL40_WRONG_KONTEXT(-4, "Wrong context: access refused by the PLC"),
    AGL40_FUNC_NOT_SUPPORTED(-5, "Function not supported"),
    AGL40_WRONG_PASSWORD(-6, "Wrong password"),
    AGL40_PASSWORD_NOT_REQUIRED(-7, "Password not required"),
    AGL40_SYMBOLIC_PASSWORD_REQUIRED(-8, "Password required for symbolic access"),
    AGL40_SYMBOLIC_PARTIAL_ERRORS(-9, "Symbolic access completed with partial errors"),
    AGL40_NO_SECURE_COMMUNICATION(-10, "Secure communication not available"),
    AGL40_INVALID_SSL_VERSION_FOUND(-11, "Invalid SSL library version found"),
    AGL40_LIB_SSL_NOT_FOUND(-12, "SSL library not found"),
    AGL40_LIB_SSL_NOT_LOADED(-13, "SSL library not loaded"),
    AGL40_COULD_NOT_INIT_SSL(-14, "Could not initialise SSL"),
    AGL40_NOT_ALL_SSL_FUNCS_FOUND(-15, "Not all SSL functions found"),
    AGL40_OS_NOT_SUPPORTED_BY_LIB_SSL(-16, "Operating system not supported by the SSL library"),
    AGL40_LIB_CRYPTO_NOT_LOADED(-17, "Crypto library not loaded"),
    AGL40_NOT_ALL_CRYPTO_FUNCS_FOUND(-18, "Not all crypto functions found"),
    AGL40_INVALID_HANDLE(-19, "Invalid symbol or access handle"),
    AGL40_LICENSE_NOT_ACTIVATED(-20, "Licence key not accepted");

    private final int value;
    private final String message;

    AglErrorCodes(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public int getValue() {
        return value;
    }

    String getMessage() {
        return message;
    }

    /** The code with the given value, or null if there is none. */
    static AglErrorCodes fromValue(int value) {
        for (AglErrorCodes code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return null;
    }
}
