package com.garvozo.ignition.common.licensing;

import java.util.Date;
import java.util.Objects;

/**
 * Running in trial. The trial manager replaces the state when the trial runs out or is reset.
 */
public class TrialLicenseState extends LicenseState {

    private static final long serialVersionUID = 1L;

    private final boolean trialExpired;
    private final Date trialExpirationDate;

    /**
     * @param trialExpired        whether the trial period has run out
     * @param trialExpirationDate when the trial period runs (or ran) out
     */
    public TrialLicenseState(boolean trialExpired, Date trialExpirationDate) {
        this.trialExpired = trialExpired;
        this.trialExpirationDate = new Date(trialExpirationDate.getTime());
    }

    @Override
    public LicenseMode getLicenseMode() {
        return LicenseMode.Trial;
    }

    @Override
    public boolean isTrialExpired() {
        return trialExpired;
    }

    @Override
    public Date getTrialExpirationDate() {
        return new Date(trialExpirationDate.getTime());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof TrialLicenseState that
            && trialExpired == that.trialExpired
            && trialExpirationDate.equals(that.trialExpirationDate));
    }

    @Override
    public int hashCode() {
        return Objects.hash(trialExpired, trialExpirationDate);
    }

    @Override
    public String toString() {
        return "Trial[expired=" + trialExpired + ", expires=" + trialExpirationDate + "]";
    }
}
