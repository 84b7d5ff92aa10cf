/*
 * Wraps an X509 certificate together with its subject common name, a subsystem label, a backing
 * file and a quarantine flag, and builds a readable issuer description for it. getSubjectMap
 * splits a distinguished-name string into the attribute keys declared below. loadChain uses that
 * map to join names along the key store chain stored under the certificate file's name. It falls
 * back to a single subject-to-issuer pair, and finally to Self. The issuer string is the mutable
 * state that loadChain fills through setCertIssuer.
 */
package com.garvozo.ignition.gateway.util;

import java.io.File;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;

public class GatewayCertificate implements Serializable {
    // Subject fields, e.g. CN=..., OU=..., O=..., L=..., ST=..., C=...
    public static final String FIELD_UNKNOWN = "UNKNOWN";
    public static final String CN_COMMON_NAME = "CN";
    public static final String OU_ORG_UNIT = "OU";
    public static final String O_ORG = "O";
    public static final String L_LOCALITY = "L";
    public static final String ST_STATE = "ST";
    public static final String C_COUNTRY = "C";
    public static final String E_EMAIL = "E";


    public final X509Certificate cert;
    public final String certCommonName;
    public final String subSystem;

    /**
     * Null until setCertIssuer runs, for example from loadChain.
     */
    private String certIssuer;
    private File certFile;
    private boolean isQuarantine;

    public GatewayCertificate(X509Certificate cert, String subSystem, File certFile, boolean isQuarantine) {
        // certCommonName becomes FIELD_UNKNOWN when the subject has no piece starting with CN.
        HashMap<String, String> map = getSubjectMap(cert.getSubjectX500Principal().getName());
        this.subSystem = subSystem;
        this.cert = cert;
        this.certCommonName = map.getOrDefault(CN_COMMON_NAME, FIELD_UNKNOWN);
        this.certFile = certFile;
        this.isQuarantine = isQuarantine;
    }


    public File getCertFile() {
        return certFile;
    }

    public boolean isQuarantine() {
        return isQuarantine;
    }

    /**
     * Sets file reference of where this certificate can be found on disk
     */
    public void setCertFile(File certFile) {
        this.certFile = certFile;
    }

    /**
     * String description of entities that signed this certificate
     */
    public String getCertIssuer() {
        return certIssuer;
    }

    public void setCertIssuer(String issuerChain) {
        this.certIssuer = issuerChain;
    }

    public void setIsQuarantine(boolean isQuarantine) {
        this.isQuarantine = isQuarantine;
    }

    /**
     * Splits on commas followed by optional spaces and files each piece under the first key it
     * starts with. The checking order matters because keys share letters: OU=Ops fails the CN
     * test, matches OU and never reaches O, and ST=Ohio is taken by ST before C is tried. A later
     * piece with the same key overwrites an earlier one, and pieces matching no key are dropped.
     */
    public static HashMap<String, String> getSubjectMap(String subjectFld) {
        HashMap<String, String> map = new HashMap<>();
        String[] subjectFlds = subjectFld.split(",\\s*");
        for (String fld : subjectFlds) {
            if (    fld.startsWith(CN_COMMON_NAME) ) {
                map.put(CN_COMMON_NAME, extractField(fld));
            }
            else if ( fld.startsWith(OU_ORG_UNIT) ) {
                map.put(OU_ORG_UNIT, extractField(fld));
            }
            else if ( fld.startsWith(O_ORG) ) {
                map.put(O_ORG, extractField(fld));
            }
            else if ( fld.startsWith(L_LOCALITY) ) {
                map.put(L_LOCALITY, extractField(fld));
            }
            else if ( fld.startsWith(ST_STATE) ) {
                map.put(ST_STATE, extractField(fld));
            }
            else if ( fld.startsWith(C_COUNTRY) ) {
                map.put(C_COUNTRY, extractField(fld));
            }
            else if ( fld.startsWith(E_EMAIL) ) {
                map.put(E_EMAIL, extractField(fld));
            }
        }

        return map;
    }

    /**
     * Returns everything after the first equals sign, so CN=a=b gives a=b; a piece without one is
     * returned unchanged.
     */
    public static String extractField(String field) {
        String result;
        if ( field.contains("=") ) {
            result = field.substring(field.indexOf("=") + 1);
        } else {
            result = field;
        }
        return result;
    }

    /**
     * Populate certificate with hierarchical issuer information
     * @param outStore certificate keystore
     * @param gatewayCert Gateway certificate we are attempting to utilize
     */
    public static void loadChain(KeyStore outStore, GatewayCertificate gatewayCert) throws Exception{
        // The file name serves as the key store alias, so the certificate file must be set
        // whenever outStore is non-null.
        File certFile = gatewayCert.getCertFile();
        if ( outStore != null ) {
            // Explore chain and determine valid signers
            Certificate[] chain = outStore.getCertificateChain(certFile.getName());
            // The builder collects the chain description and is reused by the fallback path when
            // the chain yields nothing.
            StringBuilder buffer = new StringBuilder();
            if ( chain != null ) {
                if (chain.length > 0) {
                    // Each chain entry contributes its CN, or its OU when CN is missing, joined
                    // with arrows in chain order. For example, subjects CN=gw and OU=Root yield gw
                    // -> Root.
                    for (Certificate theCert : chain) {
                        X509Certificate chainCert = (X509Certificate) theCert;
                        HashMap<String, String> map = getSubjectMap(chainCert.getSubjectDN().getName());
                        String name = map.getOrDefault(CN_COMMON_NAME, FIELD_UNKNOWN);
                        String orgUnit = map.getOrDefault(OU_ORG_UNIT, FIELD_UNKNOWN);
                        if (buffer.length() > 0) {
                            buffer.append(" -> ");
                        }
                        if (FIELD_UNKNOWN.equals(name)) {
                            // Attempt to get organizational unit
                            buffer.append(orgUnit);
                        } else {
                            buffer.append(name);
                        }
                    }
                }
            }
            if ( buffer.length() > 0 ) {
                gatewayCert.setCertIssuer(buffer.toString());
            } else {
                // Attempt to access parent certificate (if it exists)
                String fileName = certFile.getName().toLowerCase();
                // With no usable chain, a lone certificate is looked up under the lower-cased file
                // name, and the wrapped certificate is used if none is stored.
                X509Certificate theCert = (X509Certificate) outStore.getCertificate(fileName);
                if ( theCert == null ) {
                    theCert = gatewayCert.cert;
                }
                if ( theCert != null ) {
                    HashMap<String, String> issuerMap = getSubjectMap(theCert.getIssuerDN().getName());
                    HashMap<String, String> certMap = getSubjectMap(theCert.getSubjectDN().getName());
                    String issuerName = issuerMap.getOrDefault(CN_COMMON_NAME, FIELD_UNKNOWN);
                    String issuerOrgUnit = issuerMap.getOrDefault(OU_ORG_UNIT, FIELD_UNKNOWN);
                    String certName = certMap.getOrDefault(CN_COMMON_NAME, FIELD_UNKNOWN);
                    String certOrgUnit = certMap.getOrDefault(OU_ORG_UNIT, FIELD_UNKNOWN);
                    if (FIELD_UNKNOWN.equals(issuerName)) {
                        // Attempt to get organizational unit
                        issuerName = issuerOrgUnit;
                    }
                    if (FIELD_UNKNOWN.equals(certName)) {
                        // Attempt to get organizational unit
                        certName = certOrgUnit;
                    }
                    // An issuer string is only set when the subject and issuer names differ, so a
                    // certificate naming itself as issuer leaves certIssuer null for the Self
                    // check. For example, subject CN=gw with issuer CN=ca gives gw -> ca.
                    if ( !certName.equals(issuerName)) {
                        buffer.append(certName);
                        buffer.append(" -> ");
                        buffer.append(issuerName);
                        gatewayCert.setCertIssuer(buffer.toString());
                    }
                }
            }
        }
        // Populate issuer field with "Self" if not valid
        if ( (gatewayCert.getCertIssuer() == null) || gatewayCert.certCommonName.equals(gatewayCert.getCertIssuer()) ) {
            // Also reached when outStore is null. An issuer equal to the certificate's own common
            // name, such as a one-entry chain naming only itself, is shown as Self.
            gatewayCert.setCertIssuer("Self");
        }
    }
}
