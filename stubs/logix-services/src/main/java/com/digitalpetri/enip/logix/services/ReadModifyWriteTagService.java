package com.digitalpetri.enip.logix.services;

import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.structs.MessageRouterRequest;

import io.netty.buffer.ByteBuf;

/**
 * Logix Read Modify Write Tag (service 0x4E): the controller sets the bits of orMask and clears the
 * bits that are 0 in andMask, in one step, leaving the other bits of the tag as they were.
 */
public class ReadModifyWriteTagService implements CipService<Void> {

    public static final int SERVICE_CODE = 0x4E;

    /**
     * The size in bytes of each mask, which matches the size of the tag's value.
     */
    public enum MaskSize {
        ONE_BYTE(1),
        TWO_BYTE(2),
        FOUR_BYTE(4),
        EIGHT_BYTE(8);

        private final int size;

        MaskSize(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }
    }

    private final EPath.PaddedEPath requestPath;
    private final MaskSize maskSize;
    private final long orMask;
    private final long andMask;

    public ReadModifyWriteTagService(EPath.PaddedEPath requestPath, MaskSize maskSize, long orMask, long andMask) {
        this.requestPath = requestPath;
        this.maskSize = maskSize;
        this.orMask = orMask;
        this.andMask = andMask;
    }

    @Override
    public void encodeRequest(ByteBuf buffer) {
        MessageRouterRequest request = new MessageRouterRequest(
            SERVICE_CODE,
            requestPath,
            data -> {
                data.writeShortLE(maskSize.getSize());
                writeMask(data, orMask);
                writeMask(data, andMask);
            }
        );

        MessageRouterRequest.encode(request, buffer);
    }

    private void writeMask(ByteBuf data, long mask) {
        // little-endian, lowest byte first, maskSize bytes long
        for (int i = 0; i < maskSize.getSize(); i++) {
            data.writeByte((int) (mask >>> (8 * i)) & 0xFF);
        }
    }

    @Override
    public Void decodeResponse(ByteBuf buffer) throws CipResponseException {
        return LogixResponses.decodeVoid(buffer);
    }
}
