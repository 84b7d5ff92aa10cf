/*
 * Fetches identity-provider metadata over HTTP, turns it into trust lists and caches them for
 * signature checks. The lists load lazily on first use, and a signature that fails against the
 * cached lists triggers one refresh and a second check. Refreshes run under this object's lock and
 * are rate-limited by a reprieve threshold measured with the context ticker, so a burst of bad
 * signatures does not repeatedly hit the metadata URL. Each refresh that loads changed lists or
 * fails is written to the gateway audit profile.
 */
package com.garvozo.ignition.gateway.auth.saml.trust;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderContext;
import com.garvozo.ignition.gateway.auth.idp.saml.SAMLIdentityProviderConfig;
import com.garvozo.ignition.gateway.auth.idp.saml.SAMLIdentityProviderType;
import com.garvozo.ignition.gateway.auth.util.URIUtils;
import com.garvozo.ignition.gateway.http.HttpClientUtils;

import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.log4j.Level;

public class RemoteSAMLTrustListsManager extends AbstractSAMLTrustListsManager {

    /**
     * Timeouts in milliseconds, overridable through system properties, with a default of 30
     * seconds each.
     */
    private static final int CONNECT_TIMEOUT = Integer.getInteger("ignition.saml.client.connect_timeout", 30_000);
    private static final int SOCKET_TIMEOUT = Integer.getInteger("ignition.saml.client.socket_timeout", 30_000);
    /**
     * Minimum gap in milliseconds between refresh attempts; zero or a negative value disables the
     * limit. With the default of 1000 ms, the nanosecond value below is 1,000,000,000.
     */
    private static final long REFRESH_REPRIEVE_THRESHOLD =
        Long.getLong("ignition.saml.client.refresh_reprieve_threshold", 1000);
    private static final long REFRESH_REPRIEVE_THRESHOLD_NANOS = TimeUnit.MILLISECONDS.toNanos(REFRESH_REPRIEVE_THRESHOLD);

    private final LoggerEx log = LoggerEx.newBuilder().build("gateway.RemoteSAMLTrustListsManager");

    private final IdentityProviderContext context;
    private final URI idpMetadataUrl;
    private final HttpClientContext httpClientContext;

    /**
     * Ticker reading in nanoseconds taken when the last refresh attempt ended, whether it
     * succeeded or failed. It is null until the first attempt and is only read and written under
     * the object's lock.
     */
    private Long lastRefresh;

    /**
     * Volatile so getTrustLists can read the latest lists without taking the lock. It stays null
     * until a refresh succeeds, and it keeps the old value when a later refresh fails.
     */
    private volatile SAMLTrustLists trustLists;

    public RemoteSAMLTrustListsManager(IdentityProviderContext context, URI idpMetadataUrl) {
        this.context = Objects.requireNonNull(context, "context cannot be null");
        this.idpMetadataUrl = Objects.requireNonNull(idpMetadataUrl, "idpMetadataUrl cannot be null");
        this.httpClientContext = HttpClientUtils.createHttpClientContext(true, CONNECT_TIMEOUT, SOCKET_TIMEOUT);
    }

    /**
     * t0 must come from the same ticker as context.getTicker(), because the elapsed time is the
     * difference of the two readings converted to milliseconds.
     */
    private void maybeLogDuration(long t0, String message) {
        if (log.isDebugEnabled()) {
            var t1 = context.getTicker().getAsLong();
            var elapsedNanos = t1 - t0;

            var elapsedMillis = Duration.ofNanos(elapsedNanos).toMillis();
            log.debugf(message, FormatUtil.formatDuration(elapsedMillis));
        }
    }

    private void maybeLogHttpResponseHeaders(HttpResponse httpResponse) {
        if (log.isTraceEnabled()) {
            log.tracef("HTTP Response Line: '%s'", httpResponse.getStatusLine());
            log.tracef("HTTP Response Headers: '%s'", Arrays.deepToString(httpResponse.getAllHeaders()));
        }
    }

    /**
     * Callers must hold this object's lock. Downloads the metadata, decodes it with the response's
     * declared charset and converts it to trust lists; any failure is audited and then rethrown.
     */
    private SAMLTrustLists doRefresh() throws Exception {
        assert Thread.holdsLock(this);

        var httpClient = IgnitionGateway.get().getHttpClientManager().getHttpClient();

        // A plain http URL still works but logs a warning, at most once per minute.
        if (!URIUtils.isHttpsUri(idpMetadataUrl)) {
            LogUtil.logOncePerMinute(
                log,
                Level.WARN,
                String.format(
                    "Fetching IdP metadata from insecure URL '%s'. " +
                    "It is recommended to use a secure https:// URL",
                    idpMetadataUrl
                )
            );
        }

        SAMLTrustLists updated = null;
        Exception failure = null;
        try {
            var httpRequest = RequestBuilder.get(idpMetadataUrl).build();

            var ticker = context.getTicker();

            var t0 = ticker.getAsLong();

            var httpResponse = httpClient.execute(httpRequest, httpClientContext);

            maybeLogDuration(t0, "Received HTTP Response in %s");

            maybeLogHttpResponseHeaders(httpResponse);

            var responseEntity = httpResponse.getEntity();

            // Uses the charset from the response's content type, falling back to UTF-8 when none
            // is declared.
            var charset = Optional.of(responseEntity)
                .map(ContentType::getOrDefault)
                .map(ContentType::getCharset)
                .orElse(StandardCharsets.UTF_8);

            var t1 = ticker.getAsLong();

            SAMLIdentityProviderConfig config;
            // Both the stream and the reader are closed even if parsing the metadata throws.
            try (var content = responseEntity.getContent();
                 var reader = new InputStreamReader(content, charset)) {
                config = SAMLIdentityProviderType.importProviderMetadata(reader);
            }

            maybeLogDuration(t1, "Read HTTP Response Body in %s");

            updated = SAMLTrustLists.fromConfig(config);

            return updated;
        } catch (Exception e) {
            failure = e;
            throw e;
        } finally {
            maybeAuditKeyRollover(this.trustLists, updated, failure);
        }
    }

    /**
     * With the default threshold, a last attempt that ended 400 ms ago gives 400,000,000 ns, below
     * 1,000,000,000 ns, so the refresh is skipped; at 1.2 s it proceeds.
     */
    private boolean shouldRefresh(long now) {
        assert Thread.holdsLock(this);

        if (REFRESH_REPRIEVE_THRESHOLD_NANOS > 0) {
            if (lastRefresh == null) {
                log.trace("This is the first refresh request. Refreshing now.");
                return true;
            }

            var timeElapsedSinceLastRefresh = now - lastRefresh;
            if (timeElapsedSinceLastRefresh < REFRESH_REPRIEVE_THRESHOLD_NANOS) {
                log.tracef(
                    "Last refresh was %d ns ago. Refresh reprieve threshold is set to %d ns. Skipping refresh.",
                    timeElapsedSinceLastRefresh, REFRESH_REPRIEVE_THRESHOLD_NANOS
                );
                return false;
            }

            log.tracef(
                "Last refresh was %d ns ago. Refresh reprieve threshold is set to %d ns. Refreshing now.",
                timeElapsedSinceLastRefresh, REFRESH_REPRIEVE_THRESHOLD_NANOS
            );
            return true;
        }

        log.tracef("Refresh reprieve threshold is set to %d ms (disabled). Refreshing now.", REFRESH_REPRIEVE_THRESHOLD);
        return true;
    }

    /**
     * Returns true only when a refresh actually ran and succeeded. A skipped refresh returns
     * false, so callers do not recheck against unchanged lists. Because the method is
     * synchronized, concurrent callers take turns, and a later caller usually falls inside the
     * reprieve window.
     */
    private synchronized boolean refresh() {
        log.trace("Refreshing the trust list");

        var ticker = context.getTicker();
        var now = ticker.getAsLong();
        if (!shouldRefresh(now)) {
            return false;
        }

        boolean succeeded;
        try {
            this.trustLists = doRefresh();

            succeeded = true;
            maybeLogDuration(now, "Successfully refreshed the trust list in %s");
        } catch (Exception e) {
            succeeded = false;
            LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG, "Unable to refresh the trust list", e);
        } finally {
            // Recorded after failures too, so a failing URL is also held to the reprieve
            // threshold.
            this.lastRefresh = ticker.getAsLong();
        }

        return succeeded;
    }

    @Override
    public SAMLTrustLists getTrustLists() {
        // The null check is outside the lock, so several threads may call refresh at once; the
        // lock and the threshold serialise them. If no refresh has succeeded, empty lists are
        // returned instead of null.
        if (trustLists == null) refresh();

        return Optional.ofNullable(trustLists).orElseGet(SAMLTrustLists::empty);
    }

    @Override
    protected LoggerEx getLog() {
        return log;
    }

    @Override
    public boolean isSignatureValid(XMLSignatureWrapper xmlSignatureWrapper) {
        // First pass, without refreshing the trust list.
        if (super.isSignatureValid(xmlSignatureWrapper)) {
            return true;
        }

        // Second pass: refresh the trust list and check again only if the refresh succeeded.
        return refresh() && super.isSignatureValid(xmlSignatureWrapper);
    }

    /**
     * Audits nothing when there is no gateway audit profile, or when nothing existed before or
     * after and there was no error. A successful load is audited only when the lists differ from
     * the previous ones, listing each new certificate's details and the keys; a failure is audited
     * with the exception text.
     */
    private void maybeAuditKeyRollover(SAMLTrustLists original, SAMLTrustLists updated, Exception failure) {
        var gatewayContext = context.getGatewayContext();

        var auditManager = gatewayContext.getAuditManager();

        AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
        if (gatewayAuditProfile == null || (failure == null && original == null && updated == null)) {
            return;
        }

        String action = null;
        String actionValue = null;
        int statusCode = -1;

        if (failure == null) {
            // Record equality compares both lists element by element. With no failure, updated is
            // the freshly built lists and so is non-null here.
            if (!Objects.equals(original, updated)) {
                List<String> updatedCerts = new ArrayList<>(updated.certificates().size());
                for (X509Certificate cert : updated.certificates()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append('{');
                    // The serial is written in hex, so serial 255 appears as ff.
                    sb.append("serial: ").append(cert.getSerialNumber().toString(16)).append("; ");
                    sb.append("type: ").append(cert.getType()).append("; ");
                    sb.append("version: ").append(cert.getVersion()).append("; ");
                    sb.append("sig alg: ").append(cert.getSigAlgName()).append("; ");
                    sb.append("validity: [from: ").append(cert.getNotBefore()).append("; ");
                    sb.append("to: ").append(cert.getNotAfter()).append("]; ");
                    sb.append("key usage: ").append(cert.getKeyUsage()).append("; ");
                    sb.append("subject: ").append(cert.getSubjectX500Principal()).append("; ");
                    sb.append("issuer: ").append(cert.getIssuerX500Principal());
                    sb.append('}');
                    updatedCerts.add(sb.toString());
                }

                action = "Reload Trusted Certificates and Keys";
                actionValue = "Trusted Keys: " + updated.keys() + ", Trusted Certificates: " + updatedCerts;
                statusCode = AuditStatus.GOOD.getRawValue();
            }
        } else {
            action = "Failure Reloading Trusted Certificates and Keys";
            actionValue = failure.toString();
            statusCode = AuditStatus.BAD_INTERNAL_ERROR.getRawValue();
        }

        if (action != null) {
            // Falls back to AuditContext.unknown(0) when no audit context is present.
            var auditContext = auditManager.getAuditContext().orElseGet(AuditContext.unknown(0));

            gatewayAuditProfile.audit(auditContext.toRecordBuilder()
                .setActor(auditContext.getActor())
                .setActorHost(auditContext.getHost())
                .setAction(action)
                .setActionTarget(context.getName())
                .setActionValue(actionValue)
                .setStatusCode(statusCode)
                .setOriginatingSystem(gatewayContext.getSystemPropertiesManager().getSystemName())
                .setOriginatingContext(1)
                .build());
        }
    }
}
