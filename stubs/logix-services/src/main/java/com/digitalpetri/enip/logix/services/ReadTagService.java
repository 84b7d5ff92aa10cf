package com.digitalpetri.enip.logix.services;

import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.structs.MessageRouterRequest;
import com.digitalpetri.enip.cip.structs.MessageRouterResponse;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

/**
 * Logix Read Tag (service 0x4C): reads elementCount elements of the tag at the request path. The
 * reply is the 16-bit type code followed by the value bytes, returned as they came.
 */
public class ReadTagService implements CipService<ByteBuf> {

    public static final int SERVICE_CODE = 0x4C;

    private final EPath.PaddedEPath requestPath;
    private final int elementCount;

    public ReadTagService(EPath.PaddedEPath requestPath) {
        this(requestPath, 1);
    }

    public ReadTagService(EPath.PaddedEPath requestPath, int elementCount) {
        this.requestPath = requestPath;
        this.elementCount = elementCount;
    }

    @Override
    public void encodeRequest(ByteBuf buffer) {
        MessageRouterRequest request = new MessageRouterRequest(
            SERVICE_CODE,
            requestPath,
            data -> data.writeShortLE(elementCount)
        );

        MessageRouterRequest.encode(request, buffer);
    }

    @Override
    public ByteBuf decodeResponse(ByteBuf buffer) throws CipResponseException {
        MessageRouterResponse response = MessageRouterResponse.decode(buffer);
        try {
            if (response.getGeneralStatus() == LogixResponses.STATUS_SUCCESS) {
                return response.getData().copy();
            }
            throw LogixResponses.failure(response);
        } finally {
            ReferenceCountUtil.release(response.getData());
        }
    }
}
