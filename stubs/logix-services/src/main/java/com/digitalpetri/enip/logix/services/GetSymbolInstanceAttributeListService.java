package com.digitalpetri.enip.logix.services;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.DataSegment;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.structs.MessageRouterRequest;
import com.digitalpetri.enip.cip.structs.MessageRouterResponse;
import com.digitalpetri.enip.logix.structs.SymbolInstance;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

/**
 * Lists the symbols of the controller (program null) or of one program with Get Instance Attribute
 * List (service 0x55) on the symbol object (class 0x6B), asking for each instance's name
 * (attribute 1), symbol type (attribute 2) and array dimensions (attribute 8). A reply of status
 * 0x06 means more instances follow: the request is sent again from the instance after the last one
 * received (the invoker repeats it on PartialResponseException) until a reply of status 0x00.
 */
public class GetSymbolInstanceAttributeListService implements CipService<List<SymbolInstance>> {

    public static final int SERVICE_CODE = 0x55;

    private static final int SYMBOL_CLASS = 0x6B;
    private static final int[] ATTRIBUTES = {1, 2, 8};

    private final String program;
    private final List<SymbolInstance> symbols = new ArrayList<>();

    private int instanceId = 0;

    public GetSymbolInstanceAttributeListService(String program) {
        this.program = program;
    }

    @Override
    public void encodeRequest(ByteBuf buffer) {
        List<EPathSegment> segments = new ArrayList<>();
        if (program != null) {
            segments.add(new DataSegment.AnsiDataSegment(program));
        }
        segments.add(new LogicalSegment.ClassId(SYMBOL_CLASS));
        segments.add(new LogicalSegment.InstanceId(instanceId));

        MessageRouterRequest request = new MessageRouterRequest(
            SERVICE_CODE,
            new EPath.PaddedEPath(segments),
            data -> {
                data.writeShortLE(ATTRIBUTES.length);
                for (int attribute : ATTRIBUTES) {
                    data.writeShortLE(attribute);
                }
            }
        );

        MessageRouterRequest.encode(request, buffer);
    }

    @Override
    public List<SymbolInstance> decodeResponse(ByteBuf buffer) throws CipResponseException, PartialResponseException {
        MessageRouterResponse response = MessageRouterResponse.decode(buffer);
        ByteBuf data = response.getData();
        try {
            int status = response.getGeneralStatus();

            if (status == LogixResponses.STATUS_SUCCESS || status == LogixResponses.STATUS_PARTIAL_TRANSFER) {
                while (data.isReadable()) {
                    symbols.add(decodeSymbol(data));
                }

                if (status == LogixResponses.STATUS_PARTIAL_TRANSFER) {
                    throw PartialResponseException.INSTANCE;
                }

                List<SymbolInstance> result = List.copyOf(symbols);
                reset();
                return result;
            }

            reset();
            throw LogixResponses.failure(response);
        } finally {
            ReferenceCountUtil.release(data);
        }
    }

    private SymbolInstance decodeSymbol(ByteBuf data) {
        int id = (int) data.readUnsignedIntLE();
        int nameLength = data.readUnsignedShortLE();
        String name = data.readCharSequence(nameLength, StandardCharsets.US_ASCII).toString();
        int type = data.readUnsignedShortLE();
        int d1Size = (int) data.readUnsignedIntLE();
        int d2Size = (int) data.readUnsignedIntLE();
        int d3Size = (int) data.readUnsignedIntLE();

        // the next request starts after the last instance received
        instanceId = id + 1;

        return new SymbolInstance(program, name, id, type, d1Size, d2Size, d3Size);
    }

    private void reset() {
        symbols.clear();
        instanceId = 0;
    }
}
