package com.garvozo.ignition.drivers.omron.nj.cip;

import com.digitalpetri.enip.cip.CipDataType;
import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.structs.MessageRouterRequest;
import com.digitalpetri.enip.cip.structs.MessageRouterResponse;
import com.garvozo.ignition.drivers.omron.nj.util.DataTypeUtil;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

/**
 * The CIP Write Tag service (0x4D) of the controller: writes encoded value bytes to the tag path.
 * The request data is the type code, the additional info, the number of elements (bytes for a
 * STRING) and the value bytes. The value buffer is read without being consumed or released, so the
 * request can be encoded again and the caller releases it.
 */
public class WriteTagService implements CipService<ByteBuf> {

    public static final int SERVICE_CODE = 0x4D;

    /**
     * Type code of a structure; its additional info is the two-byte structure handle.
     */
    private static final int STRUCTURE_TYPE = 0xA0;

    private final EPath.PaddedEPath requestPath;
    private final boolean structured;
    private final int tagType;
    private final ByteBuf data;

    /**
     * @param structured true when tagType is the handle of a structure rather than a type code.
     */
    public WriteTagService(EPath.PaddedEPath requestPath, boolean structured, int tagType, ByteBuf data) {
        // The buffer is stored, not copied, so changing its contents or reader index before
        // encoding changes the request.
        this.requestPath = requestPath;
        this.structured = structured;
        this.tagType = tagType;
        this.data = data;
    }

    @Override
    public void encodeRequest(ByteBuf buffer) {
        MessageRouterRequest request = new MessageRouterRequest(
            SERVICE_CODE,
            requestPath,
            this::encodeData
        );

        MessageRouterRequest.encode(request, buffer);
    }

    private void encodeData(ByteBuf buffer) {
        if (structured) {
            buffer.writeByte(STRUCTURE_TYPE);
            // The additional info length is 2, for the 16-bit structure handle written next.
            buffer.writeByte(2);
            buffer.writeShortLE(tagType);
        } else {
            // Only the low byte of tagType is written, and no additional info follows.
            buffer.writeByte(tagType);
            buffer.writeByte(0);
        }

        // Computed from data's readable bytes at encode time.
        buffer.writeShortLE(elementCount());
        buffer.writeBytes(data, data.readerIndex(), data.readableBytes());
    }

    /**
     * The bytes of a STRING; otherwise the value bytes over the size of one element (one element
     * for a structure or a type without a fixed size).
     */
    private int elementCount() {
        int length = data.readableBytes();

        if (structured) {
            return 1;
        }
        if (tagType == CipDataType.STRING.getCode()) {
            return length;
        }

        // Example: 10 bytes of a 4-byte type give 2 elements, with the remainder dropped, and 3
        // bytes give 1. An unknown or non-positive size also gives 1.
        return DataTypeUtil.getDataTypeSize(tagType)
            .filter(size -> size > 0)
            .map(size -> Math.max(1, length / size))
            .orElse(1);
    }

    @Override
    public ByteBuf decodeResponse(ByteBuf buffer) throws CipResponseException {
        MessageRouterResponse response = MessageRouterResponse.decode(buffer);

        if (response.getGeneralStatus() == 0x00) {
            return response.getData();
        } else {
            // Released before throwing, because no caller receives the buffer on failure.
            ReferenceCountUtil.release(response.getData());
            throw new CipResponseException(response.getGeneralStatus(), response.getAdditionalStatus());
        }
    }
}
