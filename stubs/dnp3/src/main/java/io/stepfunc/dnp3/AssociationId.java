// Stand-in for io.stepfunc.dnp3.AssociationId of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import org.joou.UShort;

/** Names an association of a master channel by the outstation's link address. */
public final class AssociationId {
    public final UShort address;

    public AssociationId(UShort address) {
        this.address = address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AssociationId a && a.address.equals(address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return "AssociationId(" + address + ")";
    }
}
