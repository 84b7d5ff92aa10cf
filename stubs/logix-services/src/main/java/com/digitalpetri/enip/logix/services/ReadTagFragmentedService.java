package com.digitalpetri.enip.logix.services;

import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.structs.MessageRouterRequest;
import com.digitalpetri.enip.cip.structs.MessageRouterResponse;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

/**
 * Logix Read Tag Fragmented (service 0x52): reads elementCount elements of a tag too large for one
 * reply. Each reply of status 0x06 holds the next fragment and the request is sent again from the
 * new byte offset (the invoker repeats it on PartialResponseException); the last reply completes
 * the read. The result is the 16-bit type code once, followed by all value bytes.
 */
public class ReadTagFragmentedService implements CipService<ByteBuf> {

    public static final int SERVICE_CODE = 0x52;

    private final EPath.PaddedEPath requestPath;
    private final int elementCount;

    private ByteBuf values;
    private int typeCode;
    private int offset = 0;

    public ReadTagFragmentedService(EPath.PaddedEPath requestPath, int elementCount) {
        this.requestPath = requestPath;
        this.elementCount = elementCount;
    }

    @Override
    public void encodeRequest(ByteBuf buffer) {
        MessageRouterRequest request = new MessageRouterRequest(
            SERVICE_CODE,
            requestPath,
            data -> {
                data.writeShortLE(elementCount);
                data.writeIntLE(offset);
            }
        );

        MessageRouterRequest.encode(request, buffer);
    }

    @Override
    public ByteBuf decodeResponse(ByteBuf buffer) throws CipResponseException, PartialResponseException {
        MessageRouterResponse response = MessageRouterResponse.decode(buffer);
        ByteBuf data = response.getData();
        try {
            int status = response.getGeneralStatus();

            if (status == LogixResponses.STATUS_SUCCESS || status == LogixResponses.STATUS_PARTIAL_TRANSFER) {
                // every fragment starts with the type code; keep it once
                typeCode = data.readUnsignedShortLE();
                int length = data.readableBytes();
                if (values == null) {
                    values = Unpooled.buffer(length);
                }
                values.writeBytes(data, length);
                offset += length;

                if (status == LogixResponses.STATUS_PARTIAL_TRANSFER) {
                    throw PartialResponseException.INSTANCE;
                }

                ByteBuf result = Unpooled.buffer(2 + values.readableBytes()).order(data.order());
                result.writeShortLE(typeCode);
                result.writeBytes(values);
                reset();
                return result;
            }

            reset();
            throw LogixResponses.failure(response);
        } finally {
            ReferenceCountUtil.release(data);
        }
    }

    private void reset() {
        if (values != null) {
            values.release();
            values = null;
        }
        offset = 0;
    }
}
