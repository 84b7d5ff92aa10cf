/*
 * Reads a whole array tag from the device in one CIP request, then hands individual elements, or
 * single bits of elements, to the read items that address them. The constructor picks a fragmented
 * or plain Read Tag service for the tag's full element count. sendRequest sends fragmented reads
 * directly, routed or unconnected, and plain reads over a pooled connection. onSendSuccess decodes
 * the reply into a Java array, maps each item's indices to a flat offset with calculateArrayIndex,
 * and releases the reply buffer when it finishes.
 */
package com.garvozo.ignition.drivers.micro800.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipConnectionPool;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.logix.services.ReadTagFragmentedService;
import com.digitalpetri.enip.logix.services.ReadTagService;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.cip.CipDataType;
import com.garvozo.ignition.drivers.micro800.tags.Micro800ElementRange;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Tag;
import com.garvozo.ignition.drivers.micro800.tags.address.Micro800AddressComponent;
import com.garvozo.ignition.drivers.micro800.util.Micro800ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class ReadArrayTagRequest extends AbstractReadRequest {

    private final LoggerEx logger;
    private final CipConnectionPool connectionPool;
    private final CipClient client;
    private final Micro800Tag tag;
    /**
     * Every item is expected to address an element of this same array tag, since its indices are
     * resolved against this tag's dimension.
     */
    private final List<? extends Micro800ReadItem> readItems;
    final boolean fragmented;
    private final boolean routed;
    CipService<ByteBuf> service;

    @SuppressWarnings("unchecked")
    public ReadArrayTagRequest(CipClient client,
                               CipConnectionPool connectionPool,
                               Micro800Tag tag,
                               List<? extends Micro800ReadItem> readItems,
                               boolean fragmented,
                               boolean routed,
                               String deviceName) {
        this.logger = LoggerEx.newBuilder()
            .mdcContext("device-name", deviceName)
            .build(ReadArrayTagRequest.class);

        this.client = client;
        this.connectionPool = connectionPool;
        this.tag = tag;
        this.readItems = readItems;
        this.fragmented = fragmented;
        this.routed = routed;

        // The request asks for every element, so one reply serves all items whichever indices they
        // name.
        int elementCount = tag.getDimension().getElementCount();

        if (fragmented) {
            // The double cast through Object forces the service's declared response type to
            // ByteBuf, so both branches can share one field type.
            service = (CipService<ByteBuf>) (Object) new ReadTagFragmentedService(tag.getTagPath(), elementCount);
        } else {
            service = (CipService<ByteBuf>) (Object) new ReadTagService(tag.getTagPath(), elementCount);
        }
    }

    @Override
    protected CompletableFuture<ByteBuf> sendRequest() {
        // non-fragmented requests must go through a connection
        if (fragmented) {
            return routed ? client.invoke(service) : client.invokeUnconnected(service);
        } else {
            CompletableFuture<ByteBuf> future = new CompletableFuture<>();
            connectionPool.acquire().whenComplete((connection, connectionEx) -> {
                if (connection != null) {
                    int connectionId = connection.getO2tConnectionId();
                    client.invokeConnected(connectionId, service).whenComplete((buffer, bufferEx) -> {
                        if (buffer != null) {
                            future.complete(buffer);
                            // A connection goes back to the pool only after a good reply. On error
                            // it is removed, so a connection that may be broken is not reused.
                            connectionPool.release(connection);
                        } else {
                            future.completeExceptionally(bufferEx);
                            connectionPool.remove(connection);
                        }
                    });
                } else {
                    future.completeExceptionally(connectionEx);
                }
            });

            return future;
        }
    }

    @Override
    protected void onSendSuccess(ByteBuf buffer) {
        try {
            // The reply starts with a two-byte CIP type code. The bytes after it are the packed
            // element data, which Micro800ByteUtil decodes.
            int tagType = buffer.readShort();

            Optional<CipDataType> cipDataTypeOptional = CipDataType.fromCode(tagType);
            if (cipDataTypeOptional.isPresent()) {
                byte[] bytes = new byte[buffer.readableBytes()];
                buffer.readBytes(bytes);

                Object arrayValue = Micro800ByteUtil.readArrayValue(bytes, 0, cipDataTypeOptional.get(), tag);
                readItems.forEach(readItem -> {
                    try {
                        // Array.get works on any primitive or object array, so one code path
                        // handles every decoded element type. An out-of-range offset throws, and
                        // only that item gets BAD.
                        Object valueAtIndex = Array.get(arrayValue, calculateArrayIndex(readItem));

                        Integer bitIndex = readItem.getBitIndex().orElse(null);
                        if (bitIndex != null) {
                            // A bit item receives a Boolean taken from the element at bitIndex
                            // rather than the element itself.
                            boolean bitValueAtIndex = Micro800ByteUtil.readBit(valueAtIndex, bitIndex);
                            readItem.setValue(bitValueAtIndex);
                        } else {
                            readItem.setValue(valueAtIndex);
                        }
                    } catch (Exception itemEx) {
                        logger.debugf(
                            "Exception while setting value for read item: %s",
                            readItem.getReadValueId().getNodeId().getIdentifier(),
                            itemEx);
                        readItem.setError(StatusCode.BAD);
                    }
                });
            } else {
                // An unknown type code fails all items through the normal failure path, which sets
                // each item's error.
                onSendFailure(new Exception("Unknown tag type %d: ".formatted(tagType)));
            }
        } catch (Exception e) {
            onSendFailure(e);
        } finally {
            // Released in every case because this method consumes the reply; nothing may touch the
            // buffer afterwards.
            ReferenceCountUtil.release(buffer);
        }
    }

    private Integer calculateArrayIndex(Micro800ReadItem readItem) {
        List<Micro800AddressComponent> components = readItem.getTag().getAddressComponents();
        // Only the last address component is examined, and it must carry the array indices.
        Micro800AddressComponent lastComponent = components.get(components.size() - 1);
        if (lastComponent instanceof Micro800AddressComponent.IndexComponent indexComponent) {

            Micro800ElementRange[] ranges = tag.getDimension().getElementRanges();
            int[] indices = indexComponent.getIndices();

            // 1D array
            if (indices.length == 1) {
                // Each index is offset by its range's start, so arrays whose lower bound is not
                // zero still map to position 0. For example, with range 1..10, index 4 gives
                // offset 3.
                return indices[0] - ranges[0].getStart();
            }

            // 2D array
            if (indices.length == 2) {
                // Row-major flattening. With ranges 1..3 and 0..4 (5 elements), indices [2,3] give
                // 3 - 0 + (2 - 1) * 5 = 8.
                return indices[1] - ranges[1].getStart() + (indices[0] - ranges[0].getStart()) * ranges[1].getElementCount();
            }

            // 3D array
            return indices[2] - ranges[2].getStart() +
                (indices[1] - ranges[1].getStart()) * ranges[2].getElementCount() +
                (indices[0] - ranges[0].getStart()) * ranges[2].getElementCount() * ranges[1].getElementCount();

        } else {
            throw new IllegalArgumentException("address must contain array indices");
        }
    }

    @Override
    protected List<? extends Micro800ReadItem> getReadItems() {
        return readItems;
    }

    @Override
    protected LoggerEx getLogger() {
        return logger;
    }

}
