/*
 * Symbolic read item for one-off reads: its address comes from parsing the read's node id, and it
 * overrides three hooks of SymbolicReadItem to give its own status codes for a missing address, an
 * unreadable node and a failed populate.
 */
package com.garvozo.ignition.drivers.siemens.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.aglink.AglIOExceptionUtil;
import com.garvozo.ignition.gateway.opcua.server.NodeDeviceAddress;
import com.garvozo.ignition.gateway.opcua.server.XniKt;

import de.deltalogic.accon.aglink4.AgLink;
import de.deltalogic.accon.aglink4.AglIOException;
import de.deltalogic.accon.aglink4.AglPermissionType;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.jspecify.annotations.Nullable;

/**
 * Symbolic read item for ad-hoc reads. Takes its address from the node id and maps
 * permission and populate failures to its own status codes.
 */
public class AdHocSymbolicReadItem extends SymbolicReadItem {

    private final LoggerEx logger;

    public AdHocSymbolicReadItem(ReadValueId readValueId, String deviceName) {
        super(readValueId, addressOrNull(readValueId));
        this.logger =
            LoggerEx.newBuilder()
                .mdcContext("device-name", deviceName)
                .build("drivers.SiemensSymbolic." + this.getClass().getSimpleName());
    }

    /**
     * Returns null when the node id does not parse as a device address; the item is then built
     * with a null address, for which nullAddressStatus supplies the status.
     */
    private static @Nullable String addressOrNull(ReadValueId readValueId) {
        NodeDeviceAddress nda = XniKt.parseNda(readValueId.getNodeId());
        return nda == null ? null : nda.getAddress();
    }

    @Override
    protected StatusCode nullAddressStatus() {
        return new StatusCode(0x80340000L);
    }

    @Override
    protected @Nullable StatusCode checkReadPermission(long nodeHandle, long accessHandle) {
        var permission = AgLink.symbolic_GetPermissionType(nodeHandle);
        // Only READ and READ_WRITE permission allow the read; any other permission type yields a
        // status, while null means the check passed.
        if (permission != AglPermissionType.READ && permission != AglPermissionType.READ_WRITE) {
            return new StatusCode(0x803A0000L);
        }
        return null;
    }

    @Override
    protected @Nullable StatusCode mapPopulateException(Exception e, String address) {
        // AgLink I/O failures are logged with the library's exception details and get one status;
        // every other exception is logged as an unknown node id and gets the same status as a
        // missing address.
        if (e instanceof AglIOException aglException) {
            logger.debugx(
                aglException,
                () ->
                    String.format(
                        "adHocRead.populate: unable to create symbolic access for '%s'. %s",
                        address, AglIOExceptionUtil.exceptionInfo(aglException)));
            return new StatusCode(0x80890000L);
        }
        logger.debugf("adHocRead.populate: NodeId unknown for '%s'", address, e);
        return new StatusCode(0x80340000L);
    }
}
