/*
 * Carries the parts of a discovered endpoint that the wizard needs: the URLs, the security policy
 * URI, the security mode as its integer value, the server certificate bytes and the user's trust
 * choice. The defaults describe an endpoint with no security and an empty certificate.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.web.discovery;

import java.io.Serializable;
import java.util.Objects;

import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;

public class SimpleEndpointDescription implements Serializable {

    private String endpointOverrideUrl = "";
    private String url = "";
    private String securityPolicyUri = SecurityPolicy.None.getUri();
    /**
     * Stored as the enum's integer value; the wizard's finish step converts it back with
     * MessageSecurityMode.from.
     */
    private int securityMode = MessageSecurityMode.None.getValue();
    private ByteString certificate = new ByteString(new byte[0]);
    private Boolean trustCert = Boolean.FALSE;

    public String getEndpointOverrideUrl() {
        return endpointOverrideUrl;
    }

    public void setEndpointOverrideUrl(String endpointOverrideUrl) {
        this.endpointOverrideUrl = endpointOverrideUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSecurityPolicyUri() {
        return securityPolicyUri;
    }

    public void setSecurityPolicyUri(String securityPolicy) {
        this.securityPolicyUri = securityPolicy;
    }

    public int getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(int securityMode) {
        this.securityMode = securityMode;
    }

    public ByteString getCertificate() {
        return certificate;
    }

    public void setCertificate(ByteString certificate) {
        this.certificate = certificate;
    }

    public Boolean getTrustCert() {
        return trustCert;
    }

    public void setTrustCert(Boolean trustCert) {
        this.trustCert = trustCert;
    }

    /**
     * Equality ignores the certificate and the trust flag, so two descriptions with the same URLs,
     * policy and mode are equal even if their certificates differ. It calls equals on this
     * object's three strings, so those must not be null; the defaults are empty strings or the
     * None policy URI.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SimpleEndpointDescription that = (SimpleEndpointDescription) o;
        return securityMode == that.securityMode && endpointOverrideUrl.equals(that.endpointOverrideUrl) && url.equals(that.url) && securityPolicyUri.equals(that.securityPolicyUri);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, keeping the two consistent.
        return Objects.hash(endpointOverrideUrl, url, securityPolicyUri, securityMode);
    }

    @Override
    public String toString() {
        return "SimpleEndpointDescription{, endpointOverrideUrl='" + endpointOverrideUrl + '\'' + ", url='" + url + '\'' + ", securityPolicy='" + securityPolicyUri + '\'' + ", securityMode=" + securityMode + '}';
    }
}
