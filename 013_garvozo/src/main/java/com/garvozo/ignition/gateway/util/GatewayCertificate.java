/*
 * Wraps a GatewayNetworkCertificate with display values worked out once in the constructor: the
 * subject common name, or UNKNOWN, and an issuer string built by loadChain from the certificate
 * chain. The quarantine flag and issuer can later be replaced through their setters. Static
 * helpers split a distinguished-name string into its CN, OU, O, L, ST, C and E values and strip
 * the 'key=' prefix from a single element.
 */
package com.garvozo.ignition.gateway.util;

import com.garvozo.metro.pki.GatewayNetworkCertificate;
import com.garvozo.metro.pki.GatewayNetworkTrustManager;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * Utility components representing a GatewayNetworkCertificate
 */
@SuppressWarnings("DanglingJavadoc")
public class GatewayCertificate implements Serializable
{
    /**
     * Unknown certificate field
     */
    public static final String FIELD_UNKNOWN = "UNKNOWN";
    /**
     * X.509 Certificate Distinguished Name tokens
     */
    public static final String CN_COMMON_NAME = "CN"; //Common-Name=CN
    public static final String OU_ORG_UNIT = "OU"; //OrganizationalUnitName=OU
    public static final String O_ORG = "O"; //OrganizationName=O
    public static final String L_LOCALITY = "L"; //LocalityName=L
    public static final String ST_STATE = "ST"; //StateOrProvinceName=ST
    public static final String C_COUNTRY = "C"; //CountryName=C
    public static final String E_EMAIL = "E"; //Email=E



    /**
     * Container for the original {@link GatewayNetworkCertificate}
     */
    public final GatewayNetworkCertificate cert;
    /**
     * Extracted Certificate Common Name for display purposes
     */
    public final String certCommonName;


    /**
     * Extracted Certificate Chain ("Issuer") for display purposes
     */
    private String certIssuer;

    /**
     * Whether this certificate is quarantined or not!
     */
    private boolean isQuarantine;

    /**
     * cert must not be null; loadChain runs last because it reads cert and stores its result
     * through setCertIssuer.
     */
    public GatewayCertificate( GatewayNetworkCertificate cert, boolean isQuarantine )
    {
        this.cert = cert;
        this.certCommonName = cert.getSubjectNameAttribute(CN_COMMON_NAME).orElse(FIELD_UNKNOWN);
        this.isQuarantine = isQuarantine;
        this.loadChain();
    }

    public boolean isQuarantine()
    {
        return this.isQuarantine;
    }

    public String getCertIssuer()
    {
        return this.certIssuer;
    }

    public void setCertIssuer(String issuerChain)
    {
        this.certIssuer = issuerChain;
    }

    public void setIsQuarantine(boolean isQuarantine)
    {
        this.isQuarantine = isQuarantine;
    }

    /**
     * Extract the distinguished name fields (CN, OU, O, L, ST, C, E)
     * from a certificate subject field
     *
     * @param subjectFld subject string
     * @return map containing extracted fields
     */
    public static HashMap<String, String> getSubjectMap( String subjectFld )
    {
        // Elements are matched by prefix in a fixed order: CN is tested before C and OU before O,
        // since 'CN=...' also starts with C and 'OU=...' with O. An element matching no prefix is
        // dropped and a repeated key keeps its last value. Example: "CN=gw1, OU=Ops, O=Plant"
        // gives CN gw1, OU Ops, O Plant.
        HashMap<String, String> map = new HashMap<>();

        // A comma split (dropping the spaces after each comma) is used, so a value that holds an escaped comma is cut into pieces.
        String [] subject = subjectFld.split(",\\s*");

        for ( String element : subject )
        {
            if (element.startsWith(CN_COMMON_NAME))
            {
                map.put(CN_COMMON_NAME, extractField(element));
            }
            else if (element.startsWith(OU_ORG_UNIT))
            {
                map.put(OU_ORG_UNIT, extractField(element));
            }
            else if (element.startsWith(O_ORG))
            {
                map.put(O_ORG, extractField(element));
            }
            else if (element.startsWith( L_LOCALITY))
            {
                map.put(L_LOCALITY, extractField(element));
            }
            else if (element.startsWith( ST_STATE))
            {
                map.put(ST_STATE, extractField(element));
            }
            else if (element.startsWith( C_COUNTRY))
            {
                map.put(C_COUNTRY, extractField(element));
            }
            else if (element.startsWith( E_EMAIL))
            {
                map.put(E_EMAIL, extractField(element));
            }
        }

        return(map);
    }

    /**
     * Returns everything after the first '=', so "CN=a=b" gives "a=b"; text without '=' comes back
     * unchanged.
     */
    public static String extractField( String field )
    {
        if (field.contains("="))
        {
            return (field.substring(field.indexOf("=") + 1));
        }
        else
        {
            return (field);
        }
    }

    /**
     * Wrapper for the metro {@link com.garvozo.metro.pki.GatewayNetworkTrustManager#certificateIsSelfSigned(X509Certificate)}
     *
     * @param certificate certificate to check
     * @return true if self-signed else false
     */
    private static boolean certificateIsSelfSigned( X509Certificate certificate )
    {
        // Any exception from the check counts as not self-signed, which sends loadChain to the
        // issuer-naming branch instead of giving "Self".
        try
        {
            return (GatewayNetworkTrustManager.certificateIsSelfSigned( certificate ));
        }
        catch (Exception e)
        {
            return ( false );
        }
    }

    /*
     * Builds the display string of the certificate's issuer chain.
     */
    private void loadChain()
    {
        String certIssuer;
        X509Certificate [] chain; // certificate chain
        chain = cert.getCertificateChain();

        // With two or more certificates, each one in chain order adds its CN, or its OU when it
        // has no CN, joined by ' -> '. Example: leaf CN=gw1 followed by CN=Root gives "gw1 ->
        // Root"; a certificate with neither name adds "UNKNOWN".
        if (chain.length > 1) {
            String name;
            String orgUnit;
            StringBuilder buffer = new StringBuilder();

            for (X509Certificate chainCert : chain)
            {
                name = GatewayNetworkCertificate.getSubjectNameAttribute(chainCert, CN_COMMON_NAME).
                        orElse(GatewayCertificate.FIELD_UNKNOWN);
                orgUnit = GatewayNetworkCertificate.getSubjectNameAttribute(chainCert, OU_ORG_UNIT ).
                        orElse(GatewayCertificate.FIELD_UNKNOWN);

                if (!buffer.isEmpty())
                {
                    buffer.append(" -> ");
                }

                if (GatewayCertificate.FIELD_UNKNOWN.equals(name))
                {
                    buffer.append(orgUnit);
                }
                else
                {
                    buffer.append(name);
                }
            }
            certIssuer = buffer.toString();
        }
        else
        {
            X509Certificate certificate;

            // This branch reads chain[0], so it needs a chain of at least one certificate.
            certificate = chain[0];

            if (certificateIsSelfSigned(certificate))
            {
                certIssuer = "Self";
            }
            else
            {
                StringBuilder buffer = new StringBuilder();
                String issuerDN;
                String issuerName;
                String issuerOrgUnit;
                String certName;
                String certOrgUnit;

                // The issuer's names are taken from its distinguished-name string, because a
                // one-element chain holds only the subject certificate.
                issuerDN = certificate.getIssuerX500Principal().toString();
                issuerName = GatewayNetworkCertificate.getDistinguishedNameAttribute(issuerDN, CN_COMMON_NAME).
                        orElse(GatewayCertificate.FIELD_UNKNOWN);
                issuerOrgUnit = GatewayNetworkCertificate.getDistinguishedNameAttribute(issuerDN, OU_ORG_UNIT).
                        orElse(GatewayCertificate.FIELD_UNKNOWN);
                certName = GatewayNetworkCertificate.getSubjectNameAttribute(certificate, CN_COMMON_NAME).
                        orElse(GatewayCertificate.FIELD_UNKNOWN);
                certOrgUnit = GatewayNetworkCertificate.getSubjectNameAttribute(certificate, OU_ORG_UNIT).
                        orElse(GatewayCertificate.FIELD_UNKNOWN);

                if (GatewayCertificate.FIELD_UNKNOWN.equals(issuerName))
                {
                    issuerName = issuerOrgUnit;
                }
                if (GatewayCertificate.FIELD_UNKNOWN.equals(certName))
                {
                    certName = certOrgUnit;
                }

                // When subject and issuer resolve to the same name, e.g. both gw1, the issuer
                // string stays empty; otherwise it reads like "gw1 -> Root".
                if (!certName.equals(issuerName))
                {
                    buffer.append(certName);
                    buffer.append(" -> ");
                    buffer.append(issuerName);
                }

                certIssuer = buffer.toString();
            }
        }

        setCertIssuer(certIssuer);
    }

}
