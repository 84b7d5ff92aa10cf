package com.garvozo.ignition.common.licensing;

import java.io.Serializable;
import java.util.Objects;

/**
 * One named term of a license, such as {@code edition=standard}, {@code tags=10000} or {@code emergency=true}.
 */
public class LicenseRestriction implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String restrictionName;
    private final String restrictionValue;

    public LicenseRestriction(String restrictionName, String restrictionValue) {
        this.restrictionName = restrictionName;
        this.restrictionValue = restrictionValue;
    }

    public String getRestrictionName() {
        return restrictionName;
    }

    public String getRestrictionValue() {
        return restrictionValue;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof LicenseRestriction that
            && Objects.equals(restrictionName, that.restrictionName)
            && Objects.equals(restrictionValue, that.restrictionValue));
    }

    @Override
    public int hashCode() {
        return Objects.hash(restrictionName, restrictionValue);
    }

    @Override
    public String toString() {
        return restrictionName + "=" + restrictionValue;
    }
}
