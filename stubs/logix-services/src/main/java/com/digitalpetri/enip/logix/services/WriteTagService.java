package com.digitalpetri.enip.logix.services;

import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.structs.MessageRouterRequest;

import io.netty.buffer.ByteBuf;

/**
 * Logix Write Tag (service 0x4D): writes the encoded value in data to the tag at the request path.
 * The request carries the type code (for a structure: 0x02A0 and then the structure handle given as
 * tagType), the element count and the value bytes.
 */
public class WriteTagService implements CipService<Void> {

    public static final int SERVICE_CODE = 0x4D;

    private static final int STRUCTURED_TYPE = 0x02A0;

    private final EPath.PaddedEPath requestPath;
    private final boolean structured;
    private final int tagType;
    private final int elementCount;
    private final ByteBuf data;

    public WriteTagService(EPath.PaddedEPath requestPath, boolean structured, int tagType, ByteBuf data) {
        this(requestPath, structured, tagType, 1, data);
    }

    public WriteTagService(
        EPath.PaddedEPath requestPath, boolean structured, int tagType, int elementCount, ByteBuf data) {

        this.requestPath = requestPath;
        this.structured = structured;
        this.tagType = tagType;
        this.elementCount = elementCount;
        this.data = data;
    }

    @Override
    public void encodeRequest(ByteBuf buffer) {
        MessageRouterRequest request = new MessageRouterRequest(
            SERVICE_CODE,
            requestPath,
            requestData -> {
                if (structured) {
                    requestData.writeShortLE(STRUCTURED_TYPE);
                }
                requestData.writeShortLE(tagType);
                requestData.writeShortLE(elementCount);
                // the value may be sent again if the request is repeated, so it is not consumed
                requestData.writeBytes(data, data.readerIndex(), data.readableBytes());
            }
        );

        MessageRouterRequest.encode(request, buffer);
    }

    @Override
    public Void decodeResponse(ByteBuf buffer) throws CipResponseException {
        return LogixResponses.decodeVoid(buffer);
    }
}
