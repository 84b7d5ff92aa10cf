// Stand-in for io.stepfunc.dnp3.PollId of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** Names a periodic poll of an association. */
public final class PollId {
    public final AssociationId association;
    public final long id;

    public PollId(AssociationId association, long id) {
        this.association = association;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PollId p && p.association.equals(association) && p.id == id;
    }

    @Override
    public int hashCode() {
        return association.hashCode() * 31 + Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "PollId(" + association.address + ", " + id + ")";
    }
}
