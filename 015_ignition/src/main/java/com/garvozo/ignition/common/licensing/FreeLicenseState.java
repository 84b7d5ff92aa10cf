package com.garvozo.ignition.common.licensing;

/**
 * The state of a module that needs no license. It counts as {@link LicenseMode#Activated}.
 */
public final class FreeLicenseState extends LicenseState {

    private static final long serialVersionUID = 1L;

    private static final FreeLicenseState INSTANCE = new FreeLicenseState();

    private FreeLicenseState() {
    }

    public static FreeLicenseState getSharedInstance() {
        return INSTANCE;
    }

    @Override
    public LicenseMode getLicenseMode() {
        return LicenseMode.Activated;
    }

    private Object readResolve() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "Free";
    }
}
