/*
 * Writes OPC UA Value attributes to Siemens PLC tags by symbolic address through the AGLink
 * library. runBlocking gets a symbol context from the SymbolFsm and passes it to runWithSymbols.
 * That method checks each item's attribute, permission and symbol kind, then uses buildRw to turn
 * each accepted item into an AglSymbolicRW paired with its item. The pairs go to the device in one
 * client.symbolicWrite batch, and the per-request results are mapped back onto item statuses.
 * Access handles created in buildRw belong to the pairs and are released after the batch.
 */
package com.garvozo.ignition.drivers.siemens.requests;

import com.garvozo.ignition.drivers.siemens.SiemensLicenseManager;
import com.garvozo.ignition.drivers.siemens.SiemensS7Client;
import com.garvozo.ignition.drivers.siemens.SymbolFsm;
import com.garvozo.ignition.drivers.siemens.aglink.AglIOExceptionUtil;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensWriteItem;
import com.garvozo.ignition.drivers.siemens.opcua.SymbolicAddressSpace;

import de.deltalogic.accon.aglink4.AgLink;
import de.deltalogic.accon.aglink4.AglHierarchyType;
import de.deltalogic.accon.aglink4.AglIOException;
import de.deltalogic.accon.aglink4.AglPermissionType;
import de.deltalogic.accon.aglink4.AglSegmentType;
import de.deltalogic.accon.aglink4.AglSymbolicGetArrayDimensionResult;
import de.deltalogic.accon.aglink4.AglSymbolicRW;
import de.deltalogic.accon.aglink4.AglSystemType;
import de.deltalogic.accon.aglink4.AglValueType;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.milo.opcua.sdk.core.NumericRange;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;

/**
 * The Boolean result is true when the batch reported full success or when nothing was left to
 * send, and false when the write or the symbol lookup failed.
 */
public class SymbolicWriteRequest extends AbstractSiemensWriteRequest<Boolean> {

    private final SymbolFsm symbolFsm;
    private final List<SiemensWriteItem> items;

    public SymbolicWriteRequest(SiemensS7Client client, ExecutorService blockingExecutor, SymbolFsm symbolFsm, List<SiemensWriteItem> items, String deviceName) {
        super(client, blockingExecutor, deviceName);
        this.symbolFsm = symbolFsm;
        this.items = items;
    }

    @Override
    protected Boolean runBlocking() throws Exception {
        try {
            // withSymbols supplies the context to runWithSymbols; if it throws a UaException,
            // every item takes that exception's status and the request reports false.
            return symbolFsm.withSymbols(this::runWithSymbols);
        } catch (UaException e) {
            logger.debug("write: failed to write due to no available symbol info.", e);
            var status = e.getStatusCode();
            items.forEach(item -> item.setStatus(status));
            return false;
        }
    }

    private boolean runWithSymbols(SymbolFsm.SymbolContext ctx) {
        // Collects the items that pass every check below and still need a buffer built and a
        // device write.
        var valueItems = new ArrayList<SiemensWriteItem>();
        for (SiemensWriteItem item : items) {
            var writeValue = item.getWriteValue();
            String address = item.getAddress();
            // An attribute id that AttributeId.from cannot resolve becomes null here, which later
            // yields Bad_AttributeIdInvalid.
            AttributeId attributeId = AttributeId.from(writeValue.getAttributeId()).orElse(null);

            if (address != null) {
                // Trial Check for normal address writes
                if (attributeId == AttributeId.Value && !SiemensLicenseManager.getInstance().isTrialExpired()) {
                    try {
                        // If the handle lookup fails, the catch below reports the item as
                        // Bad_NodeIdUnknown.
                        long handle = ctx.getHandle(address);

                        AglHierarchyType hierarchyType = AgLink.symbolic_GetHierarchyType(handle);
                        AglSegmentType segmentType = AgLink.symbolic_GetSegmentType(handle);
                        AglPermissionType permissionType = AgLink.symbolic_GetPermissionType(handle);

                        // A write needs WRITE or READ_WRITE permission; any other permission is
                        // rejected before a buffer is built.
                        if (!(permissionType == AglPermissionType.WRITE || permissionType == AglPermissionType.READ_WRITE)) {
                            item.setStatus(new StatusCode(StatusCodes.Bad_NotWritable));
                            logger.debugf("write: Node '%s' is not writable (permission: %s)", address, permissionType);
                            continue;
                        }

                        // Accepted symbol kinds are leaf items in a FIELD or INDEX segment, S7 DTL
                        // structures and arrays; everything else falls through to Bad_NotWritable.
                        if ((hierarchyType == AglHierarchyType.ITEM && (segmentType == AglSegmentType.FIELD || segmentType == AglSegmentType.INDEX))
                                || (hierarchyType == AglHierarchyType.STRUCTURE && AgLink.symbolic_GetSystemType(handle) == AglSystemType.S7_DTL)
                                || (hierarchyType == AglHierarchyType.ARRAY)) {
                            valueItems.add(item);
                            continue;
                        }

                        item.setStatus(new StatusCode(StatusCodes.Bad_NotWritable));

                    } catch (Exception e) {
                        logger.debugf("write: NodeId unknown: %s", writeValue.getNodeId(), e);
                        item.setStatus(new StatusCode(StatusCodes.Bad_NodeIdUnknown));
                    }
                } else if (attributeId == AttributeId.Value && SiemensLicenseManager.getInstance().isTrialExpired()) {
                    // Trial expired - reject the write
                    item.setStatus(0x810E0000L);
                } else {
                    // Attributes other than Value are not writable here, and an unresolved
                    // attribute id gets Bad_AttributeIdInvalid instead.
                    if (attributeId == null) {
                        item.setStatus(new StatusCode(StatusCodes.Bad_AttributeIdInvalid));
                    } else {
                        item.setStatus(new StatusCode(StatusCodes.Bad_NotWritable));
                    }
                }
            } else {
                // An item without a device address cannot be written and is reported as an
                // internal error.
                logger.errorf("write: not a NodeDeviceAddress: %s", writeValue.getNodeId());
                item.setStatus(new StatusCode(StatusCodes.Bad_InternalError));
            }
        }

        // Every item already holds its rejection status; true here means no device call failed,
        // not that anything was written.
        if (valueItems.isEmpty()) {
            return true;
        }

        // --- Create the requests and keep the pairing ---------------------
        var validSymbolicRWs = valueItems.stream()
                .map(valueItem -> buildRw(ctx, valueItem))
                .filter(Objects::nonNull)
                .toList();

        // buildRw returns null after setting a failure status, so only pairs with a filled buffer
        // reach the device.
        if (validSymbolicRWs.isEmpty()) {
            return true;
        }

        // The finally block releases every built access handle, whether the write succeeds,
        // reports errors or throws.
        try {
            // --- Perform the call ----------------------------------------------
            try {
                // All requests go to the device in a single batched call, and each AglSymbolicRW's
                // result code is read back afterwards.
                boolean allOk = client.symbolicWrite(
                        validSymbolicRWs.stream().map(Pair::getLeft).toList());

                validSymbolicRWs.forEach(pair -> {
                    AglSymbolicRW rw = pair.getLeft();
                    SiemensWriteItem item = pair.getRight();
                    // A false allOk does not fail every item: only requests with a non-zero result
                    // code get Bad_UnexpectedError, and the rest are marked Good.
                    if (!allOk && rw.getResult() != 0) {
                        logger.debugx(() ->
                                String.format("write: write to '%s' failed: %s",
                                        item.getAddress(), AglIOExceptionUtil.resultInfo(rw.getResult(), rw.getSError())));
                        item.setStatus(new StatusCode(StatusCodes.Bad_UnexpectedError));
                    } else {
                        item.setStatus(StatusCode.GOOD);
                    }
                });

                return allOk;

            } catch (Exception e) {
                // When the call itself throws, AglIOException details are logged with the library
                // result info, and every value item is marked Bad_NoCommunication.
                if (e instanceof AglIOException io) {
                    logger.debugx(io, () -> String.format("write: write call failed. %s", AglIOExceptionUtil.exceptionInfo(io)));
                } else {
                    logger.debug("write: write call failed", e);
                }
                StatusCode status = new StatusCode(StatusCodes.Bad_NoCommunication);
                valueItems.forEach(valueItem -> valueItem.setStatus(status));
                return false;
            }
        } finally {
            // Errors while freeing are swallowed, so one bad handle neither stops the others from
            // being released nor replaces the method's result.
            validSymbolicRWs.forEach(pair -> {
                try {
                    AgLink.symbolic_FreeHandle(pair.getLeft().getAccessHandle());
                } catch (Throwable ignored) {
                }
            });
        }
    }

    /**
     * Resolves the item's symbol handle, narrows it to a single array element if an index range is
     * given, creates an AGLink access with a buffer of the size AGLink reports, and encodes the
     * value into it. Returns the request paired with its item, or null after setting the item's
     * status from the failure.
     */
    private Pair<AglSymbolicRW, SiemensWriteItem> buildRw(
            SymbolFsm.SymbolContext ctx, SiemensWriteItem item) {

        var writeValue = item.getWriteValue();
        var value      = writeValue.getValue().getValue();
        String address = item.getAddress();
        Long accessHandle = null;

        try {
            long nodeHandle = ctx.getHandle(address);
            String range = writeValue.getIndexRange();
            // An index range is honoured only as one element of a one-dimensional array: "2:4" or
            // "1,2" fails with Bad_IndexRangeInvalid, and a two-dimensional array fails with
            // Bad_NotWritable.
            if (range != null && ! range.isBlank()) {

               var numericRange = NumericRange.parse(range);

                // we only support single index ranges
                var ignitionBounds = numericRange.getBounds();

                if (ignitionBounds.length != 1 || ignitionBounds[0].getHigh() != ignitionBounds[0].getLow()) {
                    throw new UaException(StatusCodes.Bad_IndexRangeInvalid);
                }
                int dimensionCount = AgLink.symbolic_GetArrayDimensionCount(nodeHandle);
                if (dimensionCount != 1) {
                    throw new UaException(StatusCodes.Bad_NotWritable);
                }

                // OPC UA indexes from 0, but the PLC array may start at any lower bound. For
                // bounds 1..10 and range "3", the element is 1 + 3 = 4, which is checked against
                // the upper bound 10, and the address gets the suffix [4].
                AglSymbolicGetArrayDimensionResult siemensDimensions = AgLink.symbolic_GetArrayDimension(nodeHandle,0);

                // we must translate to a flat index - the index 0 must correspond to the lower index of the
                // array bounds
                var determinedIndex = siemensDimensions.Lower + ignitionBounds[0].getLow();

                if (determinedIndex > siemensDimensions.Upper) {
                    // we make sure the requested index is within the maximum index range
                    throw new UaException(StatusCodes.Bad_IndexRangeInvalid);
                }

                address += "[" + determinedIndex + "]";
                // The handle is looked up again for the element address, so the access below
                // targets only that element.
                nodeHandle = ctx.getHandle(address);

                // finally, transform single-element array to its content.
                try {
                    // The written value must be an array, and its element 0 becomes the scalar to
                    // write; a non-array value fails with Bad_TypeMismatch.
                    value = Variant.of(Array.get(value.getValue(), 0));
                } catch (IllegalArgumentException e) {
                    throw new UaException(StatusCodes.Bad_TypeMismatch, e);
                }
            }

            // From here on an access handle exists, and the catch frees it as long as accessHandle
            // is still set.
            accessHandle = AgLink.symbolic_CreateAccess(nodeHandle);
            int bufferSizeInBytes = AgLink.symbolic_GetAccessBufferSize(accessHandle);

            var rw = new AglSymbolicRW(accessHandle, bufferSizeInBytes);

            AglSystemType accessType = AgLink.symbolic_GetAccessElementSystemType(rw.getAccessHandle());
            AglValueType valueType = AgLink.symbolic_GetAccessElementValueType(rw.getAccessHandle());
            AglSystemType systemType = AgLink.symbolic_GetSystemType(nodeHandle);

            // The node's system type decides which encoder is used: whole arrays and single values
            // go through different SymbolicAddressSpace methods, with element types taken from the
            // access.
            if (systemType == AglSystemType.S7_Array) {
                SymbolicAddressSpace.setArrayInBuffer(value, rw, valueType, accessType, nodeHandle);
            } else {
                SymbolicAddressSpace.setValueInBuffer(value, rw, valueType, accessType);
            }

            var result = Pair.of(rw, item);
            // Clearing the local hands the access handle over to the returned pair, so the catch
            // won't free it; runWithSymbols frees it after the write.
            accessHandle = null;
            return result;

        } catch (Exception e) {
            logger.debugf("write: error creating AglSymbolicRW, address=%s, value=%s",
                    address, value, e);
            // A UaException raised above keeps its own status code, such as Bad_IndexRangeInvalid;
            // any other failure becomes Bad_UnexpectedError.
            var status = UaException.extractStatusCode(e)
                    .orElse(new StatusCode(StatusCodes.Bad_UnexpectedError));
            item.setStatus(status);
            if (accessHandle != null) {
                try {
                    AgLink.symbolic_FreeHandle(accessHandle);
                } catch (Throwable ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Item statuses are already set inside runWithSymbols, so nothing further happens on success.
     */
    @Override
    protected void onSendSuccess(Boolean allOk) {

    }

    /**
     * Returns the same list whose items received their statuses during the write.
     */
    @Override
    protected List<? extends SiemensWriteItem> getWriteItems() {
        return items;
    }
}
