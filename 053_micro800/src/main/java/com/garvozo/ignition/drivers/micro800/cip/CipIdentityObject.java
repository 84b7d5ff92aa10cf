/*
 * Immutable value holding the identity fields reported for a CIP device: vendor, device type,
 * product code, revisions, status, serial number, product name and state. The custom toString
 * labels its output IdentityObject rather than using the record's name.
 */
package com.garvozo.ignition.drivers.micro800.cip;

public record CipIdentityObject(
    int vendorId,
    int deviceType,
    int productCode,
    int majorRevision,
    int minorRevision,
    int status,
    long serialNumber,
    String productName,
    int state
) {

    @Override
    public String toString() {
        return "IdentityObject{" +
            "vendorId=" + vendorId +
            ", deviceType=" + deviceType +
            ", productCode=" + productCode +
            ", majorRevision=" + majorRevision +
            ", minorRevision=" + minorRevision +
            ", status=" + status +
            ", serialNumber=" + serialNumber +
            ", productName='" + productName + '\'' +
            ", state=" + state +
            '}';
    }
}
