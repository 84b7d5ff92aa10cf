package com.digitalpetri.enip.logix.services;

import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.structs.MessageRouterResponse;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

/**
 * Status handling shared by the Logix services: 0x00 is success, 0x06 (partial transfer) means
 * more data follows in another request; any other general status is a failure.
 */
final class LogixResponses {

    static final int STATUS_SUCCESS = 0x00;
    static final int STATUS_PARTIAL_TRANSFER = 0x06;

    private LogixResponses() {
    }

    static CipResponseException failure(MessageRouterResponse response) {
        return new CipResponseException(response.getGeneralStatus(), response.getAdditionalStatus());
    }

    /**
     * Decodes a reply that carries no data: success or a CipResponseException.
     */
    static Void decodeVoid(ByteBuf buffer) throws CipResponseException {
        MessageRouterResponse response = MessageRouterResponse.decode(buffer);
        try {
            if (response.getGeneralStatus() == STATUS_SUCCESS) {
                return null;
            }
            throw failure(response);
        } finally {
            ReferenceCountUtil.release(response.getData());
        }
    }
}
