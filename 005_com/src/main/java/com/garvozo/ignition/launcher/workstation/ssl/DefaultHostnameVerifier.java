package com.garvozo.ignition.launcher.workstation.ssl;

import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Checks that a server's certificate names the host it was reached at (RFC 2818 / RFC 6125): an IP
 * address must be one of the certificate's IP subject alternative names; a host name must match
 * one of its DNS subject alternative names, or, when it has none, its subject's common name. A
 * wildcard stands only as the whole left-most label ("*.example.com") and covers exactly one label.
 */
public final class DefaultHostnameVerifier {

    /**
     * Tags of the X.509 GeneralName choice (RFC 5280): 2 is dNSName, 7 is iPAddress. Other name
     * types are ignored.
     */
    private static final int SAN_DNS = 2;
    private static final int SAN_IP = 7;

    /**
     * @throws SSLPeerUnverifiedException if the certificate does not name the host
     */
    public void verify(String host, X509Certificate certificate) throws SSLPeerUnverifiedException {
        // Brackets, a trailing dot and case are removed first, so "[::1]" is tested as an IP and
        // "Host.Example.com." as "host.example.com".
        String normalizedHost = normalize(host);
        boolean isIp = isIpAddress(normalizedHost);
        List<String> dnsNames = new ArrayList<>();
        List<String> ipAddresses = new ArrayList<>();
        try {
            Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
            // null means the certificate has no alternative names extension; then only the common
            // name can match.
            if (alternativeNames != null) {
                for (List<?> entry : alternativeNames) {
                    // Only string-valued entries are read; DNS and IP names come as strings.
                    if (entry.size() >= 2 && entry.get(1) instanceof String name) {
                        int type = (Integer) entry.get(0);
                        if (type == SAN_DNS) {
                            dnsNames.add(normalize(name));
                        } else if (type == SAN_IP) {
                            ipAddresses.add(normalizeIp(name));
                        }
                    }
                }
            }
        } catch (CertificateParsingException e) {
            throw new SSLPeerUnverifiedException("Unable to read the certificate's alternative names: " + e.getMessage());
        }

        // An IP host never falls back to DNS names or the common name.
        if (isIp) {
            // Both sides go through getHostAddress, so "::1" and "0:0:0:0:0:0:0:1" compare equal.
            String ip = normalizeIp(normalizedHost);
            if (ipAddresses.contains(ip)) {
                return;
            }
            throw new SSLPeerUnverifiedException(
                "Certificate for <" + host + "> doesn't match any of the subject alternative names: " + ipAddresses);
        }

        // Once the certificate has any DNS name, its common name is ignored.
        if (!dnsNames.isEmpty()) {
            for (String name : dnsNames) {
                if (matches(normalizedHost, name)) {
                    return;
                }
            }
            throw new SSLPeerUnverifiedException(
                "Certificate for <" + host + "> doesn't match any of the subject alternative names: " + dnsNames);
        }

        String commonName = commonName(certificate);
        if (commonName == null) {
            throw new SSLPeerUnverifiedException("Certificate subject for <" + host + "> doesn't contain a common name "
                + "and does not have alternative names");
        }
        if (!matches(normalizedHost, normalize(commonName))) {
            throw new SSLPeerUnverifiedException(
                "Certificate for <" + host + "> doesn't match common name of the certificate subject: " + commonName);
        }
    }

    static boolean matches(String host, String pattern) {
        if (host.isEmpty() || pattern.isEmpty()) {
            return false;
        }
        if (!pattern.startsWith("*.")) {
            return host.equals(pattern);
        }
        // "*.example.com" needs at least two labels after the wildcard and covers one label.
        String suffix = pattern.substring(1);
        // Example: "*.example.com" gives the suffix ".example.com", which has a second dot and
        // passes; "*.com" gives ".com" and never matches.
        if (suffix.indexOf('.', 1) == -1) {
            return false;
        }
        if (!host.endsWith(suffix)) {
            return false;
        }
        // For host "a.example.com" the label is "a" and matches; "a.b.example.com" leaves "a.b"
        // and fails, and "example.com" already fails endsWith.
        String label = host.substring(0, host.length() - suffix.length());
        return !label.isEmpty() && label.indexOf('.') == -1;
    }

    private static String commonName(X509Certificate certificate) {
        try {
            LdapName subject = new LdapName(certificate.getSubjectX500Principal().getName());
            // getRdns lists the RDNs right to left of the name string, so walking from the end
            // starts at the left-most one.
            List<Rdn> rdns = new ArrayList<>(subject.getRdns());
            // The most specific common name is the last one of the RFC 2253 order.
            for (int i = rdns.size() - 1; i >= 0; i--) {
                Rdn rdn = rdns.get(i);
                if ("CN".equalsIgnoreCase(rdn.getType()) && rdn.getValue() != null) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            // An unparsable subject counts as having no common name.
            return null;
        }
        return null;
    }

    private static String normalize(String name) {
        String trimmed = name.trim();
        if (trimmed.endsWith(".")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }
        try {
            // Unicode labels become their ASCII xn-- form, so they compare with the certificate's
            // ASCII names.
            trimmed = IDN.toASCII(trimmed, IDN.ALLOW_UNASSIGNED);
        } catch (IllegalArgumentException e) {
            // Left as given; a name IDN cannot convert simply won't match.
        }
        // Locale.ROOT keeps case folding the same whatever the default locale.
        return trimmed.toLowerCase(Locale.ROOT);
    }

    private static boolean isIpAddress(String host) {
        // Any colon is taken as IPv6; otherwise only four dot-separated groups of 1 to 3 digits
        // count as IPv4.
        return host.contains(":") || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    private static String normalizeIp(String ip) {
        try {
            // For an address literal getByName only parses it; on failure the string is compared
            // as given.
            return InetAddress.getByName(ip).getHostAddress();
        } catch (UnknownHostException | SecurityException e) {
            return ip;
        }
    }
}
