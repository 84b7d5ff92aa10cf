/*
 * Serializes an X.509 GeneralName into a JSON object with its tag number and a readable form of
 * its name. serialize hands the ASN.1 value to getValue, which picks the text by runtime type. IA5
 * strings and object identifiers give their own text, X500 names their toString, and other values
 * fall back to Objects.toString. Octet strings go through parseIpAddress, which treats the bytes
 * as an address with an optional mask and returns "address/prefix".
 */
package com.garvozo.ignition.gateway.ssl;

import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;
import com.google.common.net.InetAddresses;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;

class GeneralNameGsonAdapter implements JsonSerializer<GeneralName> {

    /**
     * Counts the set bits in the low eight bits of b. The mask stops below 256, so sign extension
     * of negative bytes is ignored; for example, 0xF0 gives 4.
     */
    private static int getMaskedBitCount( byte b ) {
        int count = 0;

        for( int mask = 1; mask < 256; mask <<= 1 ) {
            if( ( mask & b ) != 0 ) {
                count++;
            }
        }

        return count;
    }

    /**
     * Sums the per-byte bit counts, so the mask bytes FF FF FF 00 give 24.
     */
    private static int getMaskedBitCount( byte... bytes ) {
        int count = 0;

        for( byte b : bytes ) {
            count += getMaskedBitCount( b );
        }

        return count;
    }

    private static String parseIpV4Address( byte... octets ) {
        Preconditions.checkArgument( octets.length >= 4 );

        // Masking with 0x0FF turns a signed byte into 0..255, so (byte) 0xC0, stored as -64,
        // prints as 192. Only the first four bytes are read, so any mask half of an 8-byte array
        // is left out.
        return String.format("%d.%d.%d.%d", octets[0] & 0x0FF,
                octets[1] & 0x0FF,
                octets[2] & 0x0FF,
                octets[3] & 0x0FF
        );
    }

    private static String parseIpV6Address( byte... octets ) {
        Preconditions.checkArgument( octets.length >= 16 );

        // Hex-encodes the first 16 bytes with a colon after every 4 hex digits, giving eight full
        // groups such as "FE80:0000:…:0001". Parsing and reprinting through InetAddresses turns
        // this into the compressed form, such as "fe80::1".
        String ipAddress = BaseEncoding.base16()
                .withSeparator( ":", 4 )
                .encode( octets, 0, 16 );

        InetAddress inetAddr = InetAddresses.forString( ipAddress );

        return InetAddresses.toAddrString( inetAddr );
    }

    /**
     * When the array holds both address and mask, the prefix is the bit count of the second half.
     * Otherwise it is the full width, expectedLength * 4: 8 gives 32 for IPv4 and 32 gives 128 for
     * IPv6.
     */
    private static int parseMask( int expectedLength, byte... octets ) {
        if( octets.length == expectedLength ) {
            return getMaskedBitCount(
                    ArrayUtils.subarray( octets, expectedLength / 2, expectedLength )
            );
        }
        else {
            return expectedLength * 4;
        }
    }

    private static String parseIpAddress( byte... octets ) {
        String ipAddress;
        int mask;

        // Lengths 4 and 16 are bare addresses. Lengths 8 and 32 carry a mask after the address.
        if( octets.length == 4 || octets.length == 8 ) {
            ipAddress = parseIpV4Address( octets );
            mask = parseMask( 8, octets );
        }
        else if( octets.length == 16 || octets.length == 32 ) {
            ipAddress = parseIpV6Address( octets );
            mask = parseMask( 32, octets );
        }
        else {
            // Any other length yields the text "?/-1" rather than an exception.
            ipAddress = "?";
            mask = -1;
        }

        return String.format( "%s/%d", ipAddress, mask );
    }

    private static String getValue( ASN1Encodable asn1Encodable ) {
        if( asn1Encodable instanceof DERIA5String ) {
            return ( (DERIA5String) asn1Encodable ).getString();
        }
        else if( asn1Encodable instanceof ASN1ObjectIdentifier ) {
            return ( (ASN1ObjectIdentifier) asn1Encodable ).getId();
        }
        else if( asn1Encodable instanceof X500Name ) {
            return asn1Encodable.toString();
        }
        else if( asn1Encodable instanceof DEROctetString ) {
            byte[] octets =( (DEROctetString) asn1Encodable ).getOctets();

            return parseIpAddress( octets );
        }
        else {
            return Objects.toString( asn1Encodable );
        }
    }

    @Override
    public JsonElement serialize( GeneralName generalName, Type type, JsonSerializationContext jsonSerializationContext ) {
        JsonObject jsonObject = new JsonObject();
        // The tag number tells the reader which kind of name the "name" text came from.
        jsonObject.addProperty( "tagNo", generalName.getTagNo() );
        jsonObject.addProperty( "name", getValue( generalName.getName() ) );
        return jsonObject;
    }
}
