// Stand-in for com.jidesoft.utils.Lm (JIDE, commercial, no registry serves it): the product information of the JIDE libraries.
package com.jidesoft.utils;

/**
 * Product information of the JIDE libraries: here, of the stand-in.
 */
public final class Lm {

    private Lm() {
    }

    /**
     * @return the version of the JIDE libraries in use: the stand-in's implementation version, or
     * "stand-in" when the jar has none
     */
    public static String getProductVersion() {
        String version = Lm.class.getPackage() == null ? null : Lm.class.getPackage().getImplementationVersion();
        return version == null ? "stand-in" : version + " (stand-in)";
    }
}
