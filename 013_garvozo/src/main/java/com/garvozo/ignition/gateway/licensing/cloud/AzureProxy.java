/*
 * Proves the gateway runs on a qualifying Azure VM by reading the platform's instance metadata
 * service over a direct connection. verifyLicense sends a random nonce to the attested endpoint
 * and decodes the returned signature. It then checks that the signer certificate chains to a
 * pinned root that the JVM also trusts, downloading intermediates through AIA links when the
 * certificate names a metadata.azure.com host. Finally it checks that the signed JSON carries the
 * same nonce, a current time window and the expected plan. The subscription and VM ids read during
 * that check are kept in instance fields, so contributeEnvironmentDetails reports them only after
 * verifyLicense has reached the signed data.
 */
package com.garvozo.ignition.gateway.licensing.cloud;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurityUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.jspecify.annotations.NonNull;

/**
 * Each instance keeps the ids from its latest attested-data parse; detectAzureInstance, query and
 * the nested JSON shapes need no instance.
 */
public final class AzureProxy implements CloudProxy {

    /**
     * Both endpoints are built on this base, and query appends the api-version and any extra
     * parameters to them.
     */
    private static final String IMDS_SERVER = "http://169.254.169.254";

    private static final String INSTANCE_ENDPOINT = IMDS_SERVER + "/metadata/instance";
    private static final String ATTESTED_ENDPOINT = IMDS_SERVER + "/metadata/attested/document";

    /**
     * isAcceptedHost compares URL.getHost() against these entries with List.contains, so matching
     * is exact and case-sensitive and a subdomain of a listed host is not accepted.
     */
    private static final List<String> INTERMEDIATE_CERT_AIA_ACCEPTED_HOSTS = List.of(
        "cacerts.digicert.com",
        "cacerts.digicert.cn",
        "cacerts.geotrust.com",
        "caissuers.microsoft.com",
        "www.microsoft.com"
    );

    /**
     * Read on every isAcceptedHost call; an unset property keeps enforcement on, and any value
     * other than true (ignoring case) turns it off through Boolean.parseBoolean.
     */
    static final String INTERMEDIATE_CERT_AIA_ENFORCE_ACCEPTED_HOSTS_PROP =
        "ignition.license.azureEnforceAIAHostList";

    /**
     * Sent as the api-version query parameter on every metadata request made by query.
     */
    private static final String API_VERSION = "2021-12-13";

    /**
     * The Z offset field is what lets Instant::from resolve a full instant from the parsed text in
     * isAttestedDataTimestampValid.
     */
    private static final String TIMESTAMP_FORMAT = "MM/dd/yy HH:mm:ss Z";

    /**
     * Type code for a dNSName entry in the lists returned by
     * X509Certificate.getSubjectAlternativeNames.
     */
    private static final int DNS_FIELD = 2;

    /**
     * Matches metadata.azure.com itself or any dotted subdomain such as a.b.metadata.azure.com,
     * but not xmetadata.azure.com (the group needs a dot) or metadata.azure.com.example (anchored
     * end).
     */
    static final Pattern META_AZ_HOST_PATTERN =
        Pattern.compile("^(?:[0-9A-Za-z-]+\\.)*metadata\\.azure\\.com$");

    /**
     * Compared case-insensitively with the plan product in verifyAttestedData, after a trailing
     * -preview has been stripped.
     */
    private static final String PRODUCT_IMAGE = "ignition-cloud-edition";

    /**
     * Compared case-insensitively with the plan publisher in verifyAttestedData.
     */
    private static final String PUBLISHER_ID = "inductiveautomationllc1675268212292";

    private static final CloudPlatform CLOUD_PLATFORM = CloudPlatform.Azure;

    private static final LoggerEx log = new LoggerEx.Builder().build("gateway.LicenseManager.AzureProxy");

    /**
     * Both ids stay null until verifyAttestedData parses signed JSON; contributeEnvironmentDetails
     * reads them.
     */
    private String subscriptionId;
    private String vmId;

    /*
     * Try to detect if host is an Azure instance by calling an endpoint within link-local that should only
     * exist on the IMDS server in Azure
     */
    public static boolean detectAzureInstance() {
        // The text format returns the resource id as plain text; off Azure the connection fails,
        // query returns null, and detection reports false.
        String response = query(
            INSTANCE_ENDPOINT + "/compute/resourceId",
            "format=text"
        );
        log.debug("Azure Resource ID is: " + response);
        // An empty body also counts as not Azure, not only a failed request.
        return response != null && !response.isEmpty();
    }

    @Override
    public CloudPlatform getCloudPlatform() {
        return CLOUD_PLATFORM;
    }

    @Override
    public boolean verifyLicense() {
        // Ten characters of a random UUID string (eight hex digits, the dash, one more digit); the
        // service echoes it inside the signed data, so a replayed document fails the nonce
        // comparison.
        String nonce = UUID.randomUUID().toString().substring(0, 10);
        String response = queryAttestedEndpoint(nonce);
        // Lenient parsing tolerates loosely formed JSON; if no document results, the check ends
        // here as false.
        AttestedDocument document = new GsonBuilder().setLenient().create().fromJson(
            response,
            AttestedDocument.class
        );
        if (document == null) {
            log.error("Could not read Azure IMDS attested document.");
            return false;
        }

        // The same decoded bytes feed both the certificate chain check and the signed-content
        // check.
        byte[] decoded = Base64.decode(document.signature);
        if (!verifyCert(decoded)) {
            log.error("Could not verify Azure IMDS certificate.");
            return false;
        }

        // Runs only after the chain check, and it uses the same first embedded certificate, so the
        // signature is verified against an already validated certificate.
        if (!verifyAttestedData(decoded, nonce)) {
            log.error("Could not verify Azure IMDS attested data.");
            return false;
        }

        // successfully verified the cloud license
        log.debug("Verified Azure cloud license.");
        return true;
    }

    @Override
    public void contributeEnvironmentDetails(@NonNull Map<String, String> details) {
        // Put under localized labels; values are null if verifyLicense has not yet parsed signed
        // data.
        details.put(BundleUtil.i18n("cloud.azure.subscriptionId"), subscriptionId);
        details.put(BundleUtil.i18n("cloud.azure.vmId"), vmId);
    }

    private String queryAttestedEndpoint(String nonce) {
        // The nonce rides as an extra query parameter after the api-version.
        return query(ATTESTED_ENDPOINT, "nonce=" + nonce);
    }

    /**
     * True only when a PKIX path from the first embedded certificate to a pinned root both builds
     * and validates; every failure, including parse and revocation errors, is logged at debug and
     * reported as false.
     */
    boolean verifyCert(byte[] decoded) {
        try {
            List<X509Certificate> certs = SecurityUtils.parseX509Certificates(decoded);

            if (certs.isEmpty()) {
                log.debug("Empty certificate chain found in IMDS document.");
                return false;
            }

            // Microsoft does not provide their intermediate certificates in their IMDS documents,
            //  so we need to attempt downloading it via CA Issuers URL found in AIA certificate extension
            List<X509Certificate> intermediates = downloadIntermediateCerts(certs.get(0));
            // A root must be both in the JVM default trust store and in the pinned thumbprint list
            // to serve as an anchor.
            List<X509Certificate> trustedCerts = getTrustedCerts();

            PKIXCertPathBuilderResult result = buildRootCertPath(
                certs.get(0),
                intermediates,
                trustedCerts
            );
            log.debug("Certificate path verified.");
            if (log.isTraceEnabled()) {
                log.trace(result.getCertPath().toString());
            }
            return true;

        } catch (Exception e) {
            log.debug("Exception validating certificate: ", e);
            return false;
        }
    }

    /**
     * Initialising with a null KeyStore loads the JVM default trust material; the result is its
     * accepted issuers filtered to the pinned thumbprints and may be empty, which makes path
     * building fail.
     */
    List<X509Certificate> getTrustedCerts() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return Arrays.stream(factory.getTrustManagers())
            .filter(X509TrustManager.class::isInstance)
            .map(X509TrustManager.class::cast)
            .map(trustManager -> Arrays.asList(trustManager.getAcceptedIssuers()))
            .flatMap(Collection::stream)
            // Filter trusted JVM CAs to only those in the trusted root thumbprint list
            .filter(this::isTrustedThumbprint)
            .toList();
    }

    /**
     * Uses uppercase hex SHA-256 of the DER encoding, the same form as the pinned list; an
     * encoding or digest error counts as untrusted.
     */
    private boolean isTrustedThumbprint(X509Certificate cert) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(cert.getEncoded());
            String thumb = Hex.encodeHexString(md.digest()).toUpperCase();
            return trustedRootThumbprintsSha256.contains(thumb);
        } catch (Exception e) {
            log.debug("Unable to decode thumbprint for " + cert.getSubjectX500Principal());
            return false;
        }
    }

    /**
     * Follows caIssuers links upward from the document certificate, collecting distinct
     * certificates until a download fails, a pinned root appears, a repeat appears or ten have
     * been collected.
     */
    private List<X509Certificate> downloadIntermediateCerts(X509Certificate documentCert) throws Exception {
        // Certificates without a matching metadata.azure.com DNS name get no intermediates, so
        // their path can only build if an anchor signed them directly.
        if (!matchesAzureHost(documentCert)) {
            return List.of();
        }
        List<X509Certificate> intermediateCerts = new ArrayList<>();
        X509Certificate intermediateCert = downloadCaCertViaAIA(documentCert).orElse(null);
        List<String> thumbprints = new ArrayList<>();

        // Decremented once per collected certificate: after ten additions it reaches 0, and the
        // next downloaded certificate is dropped before any other test.
        int maxPathLength = 10;

        while (intermediateCert != null) {

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(intermediateCert.getEncoded());

            String thumbprint = Hex.encodeHexString(md.digest()).toUpperCase();
            String subject = intermediateCert.getSubjectX500Principal().getName();

            if (maxPathLength <= 0) {
                log.warn("Max path length reached for intermediate cert download");
                break;
            }
            // Breaks cycles where an AIA link points back to a certificate already collected.
            if (thumbprints.contains(thumbprint)) {
                log.debugf("Intermediate cert [%s] already downloaded, terminating retrieval", subject);
                break;
            }
            // Pinned roots are not put in the intermediate store, since they act as trust anchors
            // instead.
            if (trustedRootThumbprintsSha256.contains(thumbprint)) {
                log.debugf("Detected trusted root [%s], terminating retrieval", subject);
                break;
            }
            thumbprints.add(thumbprint);
            intermediateCerts.add(intermediateCert);

            intermediateCert = downloadCaCertViaAIA(intermediateCert).orElse(null);
            maxPathLength--;
        }

        if (intermediateCerts.isEmpty()) {
            // This means we couldn't download any intermediate cert,
            //      but we will still attempt to validate the cert chain with what we have.
            log.debug("Could not download intermediate certificate for document verification");
        }

        return intermediateCerts;
    }

    /**
     * Tries each caIssuers access description in order and returns the first certificate that
     * downloads and parses; other access methods are skipped, and a failing URL moves on to the
     * next one.
     */
    private Optional<X509Certificate> downloadCaCertViaAIA(X509Certificate cert) {
        X509Certificate downloadedCert = null;

        AuthorityInformationAccess aia;
        try {
            aia = AuthorityInformationAccess.fromExtensions(
                new JcaX509CertificateHolder(cert).getExtensions()
            );
        } catch (CertificateEncodingException e) {
            log.warn("Error retrieving AIA extension: ", e);
            return Optional.empty();
        }

        if (aia == null) {
            // Certificate does not have an AIA extension
            return Optional.empty();
        }

        for (AccessDescription desc : aia.getAccessDescriptions()) {
            if (Objects.equals(desc.getAccessMethod(), AccessDescription.id_ad_caIssuers)) {
                try {
                    // Only the string form of the access location is used; if that text is not a
                    // valid URL, the constructor throws and the entry is logged and skipped.
                    URL url = new URL(desc.getAccessLocation().getName().toString());

                    if (!isAcceptedHost(url)) {
                        // Ignore URLs from hosts that are not accepted
                        continue;
                    }
                    // Proxy.NO_PROXY makes a direct connection that ignores the JVM proxy
                    // settings.
                    HttpURLConnection con = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
                    con.setRequestMethod("GET");

                    try (BufferedInputStream in = new BufferedInputStream(con.getInputStream())) {
                        // Only the first parsed certificate is kept; an empty parse result throws
                        // on get(0) and is handled like any other download error.
                        downloadedCert = SecurityUtils.parseX509Certificates(in).get(0);
                    }
                } catch (Exception e) {
                    log.debug("Error retrieving intermediate cert: ", e);
                }

                if (downloadedCert != null) {
                    break;
                }
            }
        }
        return Optional.ofNullable(downloadedCert);
    }

    /**
     * Checks whether a given host is accepted for downloading an intermediate certificate.
     * If {@value INTERMEDIATE_CERT_AIA_ENFORCE_ACCEPTED_HOSTS_PROP} is {@code false},
     * acceptance will occur regardless of the host, but will be logged
     * <p>
     * Accepted hosts by default include:
     * <ul>
     *     <li>cacerts.digicert.cn</li>
     *     <li>cacerts.digicert.com</li>
     *     <li>cacerts.geotrust.com</li>
     *     <li>caissuers.microsoft.com</li>
     *     <li>www.microsoft.com</li>
     * </ul>
     *
     * @param url the url to validate acceptance of
     * @return  {@code true} if this url is accepted, {@code false} otherwise
     */
    static boolean isAcceptedHost(URL url) {
        String urlHost = url.getHost();
        boolean enforcementEnabled = Boolean.parseBoolean(
            System.getProperty(INTERMEDIATE_CERT_AIA_ENFORCE_ACCEPTED_HOSTS_PROP, "true")
        );
        if (!INTERMEDIATE_CERT_AIA_ACCEPTED_HOSTS.contains(urlHost)) {
            log.warnf(
                "Intermediate certificate location specified in AIA extension is not in the accepted hosts list: %s",
                urlHost
            );
            // With enforcement off, an unlisted host falls through to the accepted path after the
            // warning.
            if (!enforcementEnabled) {
                // continue as if the host is accepted
            } else {
                return false;
            }
        }
        // The suffix marks acceptances that passed only because enforcement was off.
        log.tracef(
            "Intermediate certificate location accepted%s: %s",
            enforcementEnabled ? "" : " (enforce skipped)",
            urlHost
        );
        return true;
    }

    /**
     * True when any subjectAltName is a DNS entry matching META_AZ_HOST_PATTERN; a certificate
     * without SAN entries yields false, and parse errors propagate.
     */
    boolean matchesAzureHost(X509Certificate cert) throws Exception {
        Collection<List<?>> subjectAltNames = cert.getSubjectAlternativeNames();
        if (subjectAltNames == null || subjectAltNames.isEmpty()) {
            return false;
        }
        for (List<?> idAndValue : subjectAltNames) {
            // Each entry is a two-element list of a type code and a value;
            // get(0).equals(DNS_FIELD) compares the boxed Integer with 2 by value.
            boolean isValid = idAndValue != null
                && idAndValue.size() == 2
                && idAndValue.get(0).equals(DNS_FIELD)
                && META_AZ_HOST_PATTERN.matcher(String.valueOf(idAndValue.get(1))).matches();
            if (isValid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a path from imdsCert through the given intermediates to a self-signed CA anchor, then
     * validates that path again with a revocation checker; any failure throws, and verifyCert
     * turns that into false.
     */
    PKIXCertPathBuilderResult buildRootCertPath(
        X509Certificate imdsCert,
        List<X509Certificate> intermediateCerts,
        List<X509Certificate> trustedCerts) throws Exception {
        // The selector fixes the target, so the builder must start from exactly this certificate.
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(imdsCert);

        // Only self-signed CA certificates become anchors, each with no name constraints (the null
        // argument).
        Set<TrustAnchor> trustAnchors = trustedCerts
            .stream()
            .filter(AzureProxy::isTrustAnchor)
            .map(c -> new TrustAnchor(c, null))
            .collect(Collectors.toSet());
        PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, selector);

        // Build the path
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediateCerts)));
        // Revocation is checked separately when validating the built path
        params.setRevocationEnabled(false);

        PKIXCertPathBuilderResult result;
        try {
            result = (PKIXCertPathBuilderResult)
                CertPathBuilder.getInstance("PKIX")
                    .build(params);
        } catch (CertPathBuilderException e) {
            // Subject names are gathered only for the warning; the capacity of 3 is a sizing hint,
            // not a limit.
            List<String> certs = new ArrayList<>(3);
            certs.add(imdsCert.getSubjectX500Principal().getName());
            intermediateCerts.forEach(c -> certs.add(c.getSubjectX500Principal().getName()));
            log.warnf("Failed to build path for certs: %s", certs);
            throw e;
        }

        // Validate the path w/ revocation checks
        PKIXRevocationChecker.Option checkerOption = PKIXRevocationChecker.Option.valueOf(
            (String) SystemProps.AZURE_REVOCATION_CHECK_OPTION.getValue()
        );
        // The checker comes from this validator and is added to the same params, so validation
        // reuses the build's anchors and target; the option name read above must match a
        // PKIXRevocationChecker.Option constant, or valueOf throws before validation.
        CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
        PKIXRevocationChecker rc = (PKIXRevocationChecker) cpv.getRevocationChecker();
        rc.setOptions(EnumSet.of(checkerOption));
        params.addCertPathChecker(rc);
        cpv.validate(result.getCertPath(), params);

        if (checkerOption.equals(PKIXRevocationChecker.Option.SOFT_FAIL)) {
            rc.getSoftFailExceptions()
                .forEach(e -> log.debug("Cert Revocation Soft-Fail exception: ", e));
        }
        return result;
    }

    /**
     * An error from either helper check counts as not an anchor, so one unreadable certificate
     * doesn't fail the whole build.
     */
    private static boolean isTrustAnchor(X509Certificate cert) {
        try {
            return SecurityUtils.certificateIsCa(cert) &&
                SecurityUtils.certificateIsSelfSigned(cert);
        } catch (Exception e) {
            log.debug("Error checking if certificate is a trust anchor", e);
            return false;
        }
    }

    /**
     * Both timestamps are required, and the current time must lie between them with the ends
     * included; malformed text makes parse throw, which the calling verifyAttestedData turns into
     * false.
     */
    static boolean isAttestedDataTimestampValid(AttestedData data) {
        if (data.timeStamp == null || data.timeStamp.expiresOn == null || data.timeStamp.createdOn == null) {
            log.debug("Attested document does not contain valid timestamp");
            return false;
        }
        DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern(TIMESTAMP_FORMAT);
        Instant created = timestampFormat.parse(data.timeStamp.createdOn, Instant::from);
        Instant expired = timestampFormat.parse(data.timeStamp.expiresOn, Instant::from);
        Instant currentTimestamp = Instant.now();
        if (currentTimestamp.isBefore(created)) {
            log.debug("Attested document created in the future: " + created);
            return false;
        } else if (currentTimestamp.isAfter(expired)) {
            log.debug("Attested document expired on: " + expired);
            return false;
        }
        return true;
    }

    /**
     * Checks the nonce, the time window, the product and the publisher in that order and stops at
     * the first mismatch; a missing plan or product throws inside the try and yields false.
     */
    boolean verifyAttestedData(String signedDataString, String nonce) {
        try {
            log.debug("Attested data: " + signedDataString);
            AttestedData data = new GsonBuilder().setLenient().create().fromJson(
                signedDataString,
                AttestedData.class
            );
            subscriptionId = data.subscriptionId;
            vmId = data.vmId;

            // The nonce from verifyLicense is non-null, so a nonce missing from the data simply
            // fails equals.
            if (!nonce.equals(data.nonce)) {
                log.debug("Nonce values do not match.\nSent: " + nonce + "\nReceived: " + data.nonce);
                return false;
            }

            if (!isAttestedDataTimestampValid(data)) {
                return false;
            }

            // Accept the product image name with or without a trailing -preview
            String productWithoutPreview = data.plan.product.replaceFirst(
                "-preview$",
                ""
            );
            // Comparison ignores case but the -preview regex does not, so a product ending in
            // -PREVIEW keeps its suffix and fails here.
            if (!PRODUCT_IMAGE.equalsIgnoreCase(productWithoutPreview)) {
                log.debug("Product image \"" + data.plan.product + "\" invalid.");
                return false;
            }

            if (!PUBLISHER_ID.equalsIgnoreCase(data.plan.publisher)) {
                log.debug("Publisher id \"" + data.plan.publisher + "\" invalid.");
                return false;
            }
            return true;
        } catch (Exception ex) {
            log.debug("Exception validating string data: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Requires some CMS signer to verify against the first embedded certificate, then passes the
     * signed content as UTF-8 text to the String overload.
     */
    boolean verifyAttestedData(byte[] decoded, String nonce) {
        try {
            CMSSignedData signature = new CMSSignedData(decoded);
            List<X509Certificate> certs = SecurityUtils.parseX509Certificates(decoded);
            if (certs.isEmpty() || !isSignedBy(signature, certs.get(0))) {
                log.debug("Attested data signature could not be verified.");
                return false;
            }
            CMSTypedData signedData = signature.getSignedContent();
            // The content is cast to byte[], so content of another type throws and is reported as
            // false.
            String signedDataString = new String((byte[]) signedData.getContent(), StandardCharsets.UTF_8);
            return verifyAttestedData(signedDataString, nonce);

        } catch (Exception ex) {
            log.debug("Exception validating byte data: " + ex.getMessage());
            return false;
        }
    }

    /**
     * True as soon as any signer verifies with this certificate's key; a blob with no signers
     * yields false.
     */
    private static boolean isSignedBy(CMSSignedData signature, X509Certificate cert) throws Exception {
        SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().build(cert);
        for (SignerInformation signer : signature.getSignerInfos().getSigners()) {
            if (signer.verify(verifier)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds URLs like path?api-version=V&nonce=abc; the Metadata header is required by the
     * metadata service, and any failure is logged and returns null instead of throwing.
     */
    private static String query(String path, String params) {
        String endpoint = path + "?api-version=" + API_VERSION;
        if (params != null) {
            endpoint += "&" + params;
        }
        try {
            URL url = new URL(endpoint);
            HttpURLConnection con = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            con.setRequestMethod("GET");
            con.setRequestProperty("Metadata", "True");

            StringBuilder response = new StringBuilder();
            try (BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)
            )) {
                String line;
                // Lines are joined with no separator, so a multi-line body loses its line breaks.
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
            }
            return response.toString();
        } catch (Exception e) {
            // occurs if IMDS server is not accessible.
            log.debug("Error querying Azure endpoint at path:\n" + endpoint, e);
        }
        return null;
    }

    @SuppressWarnings({"unused", "AssignmentToNull"})
    static class AttestedDocument {

        public String encoding;
        public String signature;
    }

    /**
     * Fields absent from the JSON stay null; timeStamp is null-checked explicitly, while a null
     * plan relies on the caught exception in verifyAttestedData.
     */
    @SuppressWarnings({"unused", "AssignmentToNull"})
    static class AttestedData {

        public String nonce;
        public String vmId;
        public String subscriptionId;
        public AttestedDataPlanInfo plan;
        public AttestedDataTimeStamp timeStamp;

    }

    @SuppressWarnings({"unused", "AssignmentToNull"})
    static class AttestedDataPlanInfo {

        public String name;
        public String product;
        public String publisher;
    }

    @SuppressWarnings({"unused", "AssignmentToNull"})
    static class AttestedDataTimeStamp {

        public String createdOn;
        public String expiresOn;
    }

    // SHA-256 thumbprints of the root CAs accepted as trust anchors for the IMDS certificate chain
    static final List<String> trustedRootThumbprintsSha256 = List.of(
        "4348A0E9444C78CB265E058D5E8944B4D84F9662BD26DB257F8934A443C70161",
        "CB3CCBB76031E5E0138F8DD39A23F9DE47FFC35E43C1144CEA27D46A5AB1CB5F",
        "31AD6648F8104138C738F39EA4320133393E3A18CC02296EF97C2AC9EF6731D0",
        "018E13F0772532CF809BD1B17281867283FC48C6E13BE9C69812854A490C1B05",
        "371A00DC0533B3721A7EEB40E8419E70799D2B0A0F2C1D80693165F7CEC4AD75",
        "358DF39D764AF9E1B766E9C972DF352EE15CFAC227AF6AD1D70E8E4A6EDCBA02",
        "C741F70F4B2A8D88BF2E71C14122EF53EF10EBA0CFA5E64CFA20F418853073E0",
        "9966898F97CBEBE01CEE20613A295DE8EC8EAC3435A3E8CF74EB53FB738C5FE9"
    );
}
