package com.garvozo.ignition.drivers.omron.nj.cip;

import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.structs.MessageRouterRequest;
import com.digitalpetri.enip.cip.structs.MessageRouterResponse;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

/**
 * The CIP Read Tag service (0x4C) of the controller: reads elementCount elements at the tag path.
 * The reply is the raw data the controller sends (type code, additional info length, additional
 * info, value bytes); the caller releases it.
 */
public class ReadTagService implements CipService<ByteBuf> {

    public static final int SERVICE_CODE = 0x4C;

    private final EPath.PaddedEPath requestPath;
    private final int elementCount;

    public ReadTagService(EPath.PaddedEPath requestPath, int elementCount) {
        this.requestPath = requestPath;
        this.elementCount = elementCount;
    }

    @Override
    public void encodeRequest(ByteBuf buffer) {
        // The request data is just the element count as a little-endian 16-bit value, so only the
        // low 16 bits of elementCount are sent.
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

        if (response.getGeneralStatus() == 0x00) {
            return response.getData();
        } else {
            // Released before throwing, because no caller receives the buffer on this path.
            ReferenceCountUtil.release(response.getData());
            throw new CipResponseException(response.getGeneralStatus(), response.getAdditionalStatus());
        }
    }
}
