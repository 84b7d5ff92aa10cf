package com.garvozo.ignition.common.licensing;

import java.util.List;
import java.util.Objects;

/**
 * What a license file grants to one module: the module's id (its name in the license), the licensed major version
 * and the terms.
 */
public class ModuleLicense implements LicenseDetails {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int version;
    private final List<LicenseRestriction> restrictions;

    public ModuleLicense(String name, int version, List<LicenseRestriction> restrictions) {
        this.name = Objects.requireNonNull(name, "name");
        this.version = version;
        this.restrictions = List.copyOf(restrictions);
    }

    /**
     * @return the id of the licensed module
     */
    public String getName() {
        return name;
    }

    @Override
    public String getModuleId() {
        return name;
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
        return this == o || (o instanceof ModuleLicense that
            && version == that.version
            && name.equals(that.name)
            && restrictions.equals(that.restrictions));
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version, restrictions);
    }

    @Override
    public String toString() {
        return "ModuleLicense[name=" + name + ", version=" + version + ", details=" + restrictions + "]";
    }
}
