/*
 * Splits an array item whose point count exceeds maxPoints into several smaller requests over
 * consecutive offsets, each built by the caller-supplied factory and combined into a
 * LargeArrayReadRequest or LargeArrayWriteRequest. Other items go straight to the factory as a
 * one-item request. Each chunk gets a new node identifier with a single dimension and a shifted
 * offset, which is re-parsed into an address for the configured series. For writes, the value
 * array is flattened and sliced to match each chunk.
 */
package com.garvozo.ignition.drivers.mitsubishi.requests;

import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddress;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;
import org.eclipse.milo.opcua.stack.core.util.ArrayUtil;

public class ArrayOptimizer {

    /**
     * Matches the first bracketed list of one to three sizes, with an optional space after each
     * comma, such as [4, 5]. rebuildNodeId replaces it with a single size.
     */
    private static final Pattern ARRAY_DIMENSIONS_REGEX = Pattern.compile("\\[\\d+(?:,\\p{Z}?\\d+)?(?:,\\p{Z}?\\d+)?]");
    /**
     * Matches the run of digits at the very end of the identifier, which rebuildNodeId replaces
     * with the chunk's offset.
     */
    private static final Pattern OFFSET_REGEX = Pattern.compile("\\d+$");

    private final MelsecSeries series;
    private final int maxPoints;

    public ArrayOptimizer(MelsecSeries series, int maxPoints) {
        this.series = series;
        this.maxPoints = maxPoints;
    }

    public AsyncRequest optimizeRead(
        MitsubishiReadItem item,
        Function<List<MitsubishiReadItem>, AbstractReadRequest> getRequest
    ) {
        if (item.getAddress() instanceof MitsubishiAddress.Array) {
            MitsubishiAddress.Array address = (MitsubishiAddress.Array) item.getAddress();

            int offset = address.getOffset();
            int itemCount = address.getItemCount();
            int totalElementCount = address.getElementCount();
            int dataTypeSize = address.getDataType().size();
            int nativeSize = address.getNativeSize();

            // Splitting applies only when the array needs more points than one request allows.
            // Smaller arrays fall through to a single request.
            if (itemCount > maxPoints) {
                List<AbstractReadRequest> requests = new ArrayList<>();

                // Converts the point budget into element units. Example: maxPoints 960, nativeSize
                // 1 and dataTypeSize 2 give 480 elements per request.
                int maxElementsPerRequest = (maxPoints * nativeSize) / dataTypeSize;

                // Walks the array in chunk-sized steps, advancing the device offset by the points
                // each step covered. Example with 1000 elements at offset 100 and the sizes above:
                // chunks of 480, 480 and 40 elements at offsets 100, 1060 and 2020.
                for (int elementCount = 0; elementCount < totalElementCount; elementCount += maxElementsPerRequest) {
                    int newOffset = offset + elementCount * (dataTypeSize / nativeSize);
                    int length = Math.min(maxElementsPerRequest, totalElementCount - elementCount);

                    MitsubishiReadItem readItem = rebuildReadItem(item, newOffset, length);

                    AbstractReadRequest request = getRequest.apply(List.of(readItem));

                    // If the factory yields an error request for any chunk, the whole original
                    // item is failed with BAD instead of being read in part.
                    if (request instanceof ErrorReadRequest) {
                        return new ErrorReadRequest(List.of(item), StatusCode.BAD);
                    }

                    requests.add(getRequest.apply(List.of(readItem)));
                }

                return new LargeArrayReadRequest(item, requests);
            }
        }

        return getRequest.apply(List.of(item));
    }

    public AsyncRequest optimizeWrite(
        MitsubishiWriteItem item,
        Function<List<MitsubishiWriteItem>, AbstractWriteRequest> getRequest
    ) {
        if (item.getAddress() instanceof MitsubishiAddress.Array) {
            MitsubishiAddress.Array address = (MitsubishiAddress.Array) item.getAddress();

            int offset = address.getOffset();
            int itemCount = address.getItemCount();
            int totalElementCount = address.getElementCount();
            int dataTypeSize = address.getDataType().size();
            int nativeSize = address.getNativeSize();

            if (itemCount > maxPoints) {
                // Multi-dimensional values are flattened so that chunk slices line up with the
                // element counts used for offsets. A one-dimensional value is used as is.
                Object value = item.getWriteValue().getValue().getValue().getValue();
                Object[] flatArray = address.getDimensions().length > 1 ? (Object[]) ArrayUtil.flatten(value) : (Object[]) value;

                List<AbstractWriteRequest> requests = new ArrayList<>();

                int maxElementsPerRequest = (maxPoints * nativeSize) / dataTypeSize;

                for (int elementCount = 0; elementCount < totalElementCount; elementCount += maxElementsPerRequest) {
                    int newOffset = offset + elementCount * (dataTypeSize / nativeSize);
                    int length = Math.min(maxElementsPerRequest, totalElementCount - elementCount);

                    MitsubishiWriteItem writeItem = rebuildWriteItem(item, newOffset, flatArray, elementCount, length);

                    AbstractWriteRequest request = getRequest.apply(List.of(writeItem));

                    // If the factory rejects any chunk, the whole original write fails with BAD,
                    // so no chunk is sent.
                    if (request instanceof ErrorWriteRequest) {
                        return new ErrorWriteRequest(List.of(item), StatusCode.BAD);
                    }

                    requests.add(getRequest.apply(List.of(writeItem)));
                }

                return new LargeArrayWriteRequest(item, requests);
            }
        }

        return getRequest.apply(List.of(item));
    }

    /**
     * Builds a chunk read item that keeps the original attribute, index range and encoding but
     * points at the rebuilt node id. It throws IllegalStateException if the rebuilt identifier no
     * longer parses for the series.
     */
    private MitsubishiReadItem rebuildReadItem(MitsubishiReadItem item, int offset, int length) {
        ReadValueId readValueId = item.getReadValueId();
        NodeId newNodeId = rebuildNodeId(readValueId.getNodeId(), offset, length);

        var newAddressOpt = MitsubishiAddress.parse(newNodeId, series);

        if (newAddressOpt.isPresent()) {
            return new MitsubishiReadItem(
                new ReadValueId(
                    newNodeId,
                    readValueId.getAttributeId(),
                    readValueId.getIndexRange(),
                    readValueId.getDataEncoding()
                ),
                newAddressOpt.get()
            );
        } else {
            throw new IllegalStateException("Address could not be parsed from rebuilt read item: " + newNodeId.getIdentifier());
        }
    }

    /**
     * Puts values[start, start + length) into the chunk's variant and copies the rest of the
     * original DataValue. The rebuilt address must parse, or IllegalStateException is thrown.
     */
    private MitsubishiWriteItem rebuildWriteItem(
        MitsubishiWriteItem item, int offset, Object[] values, int start, int length
    ) {
        WriteValue writeValue = item.getWriteValue();
        NodeId nodeId = writeValue.getNodeId();
        DataValue dataValue = writeValue.getValue();

        NodeId newNodeId = rebuildNodeId(nodeId, offset, length);

        var newAddressOpt = MitsubishiAddress.parse(newNodeId, series);

        if (newAddressOpt.isPresent()) {
            return new MitsubishiWriteItem(
                new WriteValue(
                    newNodeId,
                    writeValue.getAttributeId(),
                    writeValue.getIndexRange(),
                    dataValue.copy(b -> b.setValue(new Variant(Arrays.copyOfRange(values, start, start + length))))
                ),
                newAddressOpt.get()
            );
        } else {
            throw new IllegalStateException("Address could not be parsed from rebuilt write item: " + newNodeId.getIdentifier());
        }
    }

    /**
     * Requires a String identifier, since any other type fails the cast. Only the first match of
     * each pattern is replaced, with the dimensions replaced before the offset.
     */
    private NodeId rebuildNodeId(NodeId nodeId, int offset, int length) {
        String id = (String) nodeId.getIdentifier();

        id = ARRAY_DIMENSIONS_REGEX.matcher(id).replaceFirst("[" + length + "]");
        id = OFFSET_REGEX.matcher(id).replaceFirst(String.valueOf(offset));

        return new NodeId(nodeId.getNamespaceIndex(), id);
    }

}
