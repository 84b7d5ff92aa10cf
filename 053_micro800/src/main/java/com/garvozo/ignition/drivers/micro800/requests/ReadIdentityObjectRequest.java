/*
 * Reads every attribute of the CIP Identity Object in one Get Attributes All reply and parses
 * them, in wire order, into a CipIdentityObject delivered through the caller's future. Fields are
 * read one after another from the buffer, so each read depends on the earlier ones having consumed
 * exactly their own bytes. The reply is released after parsing. A parse error thrown in
 * onSendSuccess is routed by AbstractRequest to onSendFailure, which completes the future
 * exceptionally.
 */
package com.garvozo.ignition.drivers.micro800.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.digitalpetri.enip.cip.services.GetAttributesAllService;
import com.google.common.primitives.Ints;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.cip.CipIdentityObject;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

/**
 * Get Attributes All request for the Identity Object (Class 1), Instance 1.
 */
public class ReadIdentityObjectRequest extends AbstractRequest<ByteBuf> {

    private static final GetAttributesAllService SERVICE = new GetAttributesAllService(
        // Class ID: 1, Instance ID: 1
        new EPath.PaddedEPath(new EPathSegment[]{
            new LogicalSegment.ClassId(0x01),
            new LogicalSegment.InstanceId(0x01)
        })
    );

    private final LoggerEx logger;
    private final CipClient client;
    /**
     * Completed with the parsed object on success, or exceptionally on failure.
     */
    private final CompletableFuture<CipIdentityObject> readFuture;
    // With a connection path the request is routed through Unconnected Send; without one it goes
    // straight to the device.
    private final boolean routed;

    public ReadIdentityObjectRequest(
        CipClient client,
        String deviceName,
        boolean routed,
        CompletableFuture<CipIdentityObject> readFuture) {

        this.logger = LoggerEx.newBuilder()
            .mdcContext("device-name", deviceName)
            .build(ReadIdentityObjectRequest.class);

        this.client = client;
        this.readFuture = readFuture;
        this.routed = routed;
    }

    @Override
    protected CompletableFuture<ByteBuf> sendRequest() {
        return routed ? client.invoke(SERVICE) : client.invokeUnconnected(SERVICE);
    }

    @Override
    protected void onSendSuccess(ByteBuf response) {
        try {
            // Attribute ID 1 (Vendor ID)
            int vendorId = response.readUnsignedShort();

            // Attribute ID 2 (Device Type)
            int deviceType = response.readUnsignedShort();

            // Attribute ID 3 (Product Code)
            int productCode = response.readUnsignedShort();

            // Attribute ID 4 (Revision)
            int majorRevision = response.readUnsignedByte();
            int minorRevision = response.readUnsignedByte();

            // Attribute ID 5 (Status)
            int status = response.readShort();

            // Attribute ID 6 (Serial Number)
            long serialNumber = response.readUnsignedInt();

            // Attribute ID 7 (Product Name)
            String productName = readShortString(response);

            // Attribute ID 8 (State) - optional, defaults to 0 when absent
            int state = 0;
            // A reply without the State attribute ends after the product name, so a missing byte
            // is treated as state 0 instead of reading past the end.
            if (response.readableBytes() >= 1) {
                state = response.readUnsignedByte();
            }

            CipIdentityObject cipIdentityObject = new CipIdentityObject(
                vendorId,
                deviceType,
                productCode,
                majorRevision,
                minorRevision,
                status,
                serialNumber,
                productName,
                state);

            readFuture.complete(cipIdentityObject);
        } finally {
            ReferenceCountUtil.release(response);
        }
    }

    @Override
    protected void onSendFailure(Throwable ex) {
        // The error is logged only at debug level; the caller sees the exception through the
        // future.
        logger.debugf("Error reading CIP Identity Object: %s", ex.getMessage(), ex);
        readFuture.completeExceptionally(ex);
    }

    private String readShortString(ByteBuf buffer) {
        // A short string is a one-byte length followed by ASCII text. The length is capped at the
        // bytes left, so a prefix of 20 with only 12 bytes remaining reads 12 bytes instead of
        // throwing.
        int length = Ints.saturatedCast(Math.min(buffer.readUnsignedByte(), buffer.readableBytes()));
        byte[] data = new byte[length];
        buffer.readBytes(data);
        // With US-ASCII, any byte above 0x7F is decoded as the replacement character instead of
        // causing a failure.
        return new String(data, StandardCharsets.US_ASCII);
    }

}
