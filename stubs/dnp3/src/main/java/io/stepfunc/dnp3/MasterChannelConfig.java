// Stand-in for io.stepfunc.dnp3.MasterChannelConfig of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import org.joou.UShort;

/** Settings of a master channel: the master's own link address. */
public final class MasterChannelConfig {
    public final UShort address;

    public MasterChannelConfig(UShort address) {
        this.address = address;
    }
}
