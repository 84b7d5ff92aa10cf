package com.garvozo.ignition.common.licensing;

import java.util.List;
import java.util.Objects;

/**
 * Immutable {@link LicenseDetails}.
 */
public class LicenseDetailsImpl implements LicenseDetails {

    private static final long serialVersionUID = 1L;

    private final String moduleId;
    private final int version;
    private final List<LicenseRestriction> restrictions;

    public LicenseDetailsImpl(String moduleId, int version, List<LicenseRestriction> restrictions) {
        this.moduleId = moduleId;
        this.version = version;
        this.restrictions = List.copyOf(restrictions);
    }

    /**
     * Details of a module license without terms.
     */
    public LicenseDetailsImpl(String moduleId, int version) {
        this(moduleId, version, List.of());
    }

    /**
     * Details of the platform license.
     */
    public LicenseDetailsImpl(int version, List<LicenseRestriction> restrictions) {
        this(PLATFORM_MODULE_ID, version, restrictions);
    }

    @Override
    public String getModuleId() {
        return moduleId;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public List<LicenseRestriction> getLicenseDetails() {
        return restrictions;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof LicenseDetailsImpl that
            && version == that.version
            && Objects.equals(moduleId, that.moduleId)
            && restrictions.equals(that.restrictions));
    }

    @Override
    public int hashCode() {
        return Objects.hash(moduleId, version, restrictions);
    }

    @Override
    public String toString() {
        return "LicenseDetails[module=" + (isPlatformDetails() ? "platform" : moduleId) + ", version=" + version
            + ", details=" + restrictions + "]";
    }
}
