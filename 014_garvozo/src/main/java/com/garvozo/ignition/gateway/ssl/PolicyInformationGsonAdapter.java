/*
 * Serializes a certificate PolicyInformation into a JSON object with the policy OID under
 * "policyId" and, when qualifiers exist, a "qualifiers" array. Each qualifier entry holds its OID
 * under "oid". A CPS qualifier whose value is an IA5 string also gets that text under "cps". A
 * null input produces an empty object.
 */
package com.garvozo.ignition.gateway.ssl;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Optional;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;

class PolicyInformationGsonAdapter implements JsonSerializer<PolicyInformation> {

    @Override
    public JsonElement serialize( PolicyInformation policyInformation, Type type, JsonSerializationContext jsonSerializationContext ) {
        JsonObject jsonObject = new JsonObject();

        // The Optional chain tolerates a null policyInformation or a null identifier; in either
        // case "policyId" is left out.
        Optional.ofNullable( policyInformation )
                .map( PolicyInformation::getPolicyIdentifier )
                .map( ASN1ObjectIdentifier::getId )
                .ifPresent( oid -> jsonObject.addProperty( "policyId", oid ) );

        ASN1Sequence policyQualifiers = Optional.ofNullable( policyInformation )
                .map( PolicyInformation::getPolicyQualifiers )
                .orElse( null );

        // "qualifiers" is written only when the sequence exists; an empty sequence gives an empty
        // array.
        if( policyQualifiers != null ) {
            JsonArray jsonArray = new JsonArray();

            for( int i = 0; i < policyQualifiers.size(); i++ ) {
                ASN1Encodable asn1Encodable = policyQualifiers.getObjectAt( i );
                // Each sequence element is converted into a PolicyQualifierInfo so its OID and
                // value can be read.
                PolicyQualifierInfo policyQualifierInfo = PolicyQualifierInfo.getInstance( asn1Encodable );

                JsonObject qualifierJson = new JsonObject();

                ASN1ObjectIdentifier qualifierId = policyQualifierInfo.getPolicyQualifierId();
                qualifierJson.addProperty( "oid", qualifierId.getId() );

                ASN1Encodable qualifier = policyQualifierInfo.getQualifier();

                // Only CPS qualifiers holding IA5 text get a "cps" property. Any other qualifier,
                // or a CPS value of another type, keeps just its "oid".
                if( PolicyQualifierId.id_qt_cps.equals( qualifierId ) && qualifier instanceof DERIA5String ) {
                    String cps = ( (DERIA5String) qualifier ).getString();

                    qualifierJson.addProperty( "cps", cps );
                }

                jsonArray.add( qualifierJson );
            }

            jsonObject.add( "qualifiers", jsonArray );
        }

        return jsonObject;
    }
}
