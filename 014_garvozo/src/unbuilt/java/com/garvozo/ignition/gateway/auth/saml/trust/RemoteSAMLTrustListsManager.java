package com.garvozo.ignition.gateway.auth.saml.trust;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.util.URIUtils;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyContext;
import com.garvozo.ignition.gateway.auth.web.strategy.saml.SAMLWebAuthStrategyAdapter;
import com.garvozo.ignition.gateway.auth.web.strategy.saml.SAMLWebAuthStrategyConfig;
import com.garvozo.ignition.gateway.http.HttpClientUtils;

import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.log4j.Level;

/**
 * Trust lists manager that fetches the SAML certificates and keys intended to be used to verify the signature of a
 * SAML message from the Identity Provider's metadata URL.
 * <p>
 * The cached trust lists are held in a {@code volatile} field in order to ensure safe publication.
 */
public class RemoteSAMLTrustListsManager extends AbstractSAMLTrustListsManager {

    /**
     * The maximum amount of time to wait for the HTTP connector to be established (in ms). Defaults to {@code 30000} ms
     * (30s).
     * <p>
     * It can be overridden using:
     * <pre>
     *     {@code -Dignition.saml.client.connect_timeout}
     * </pre>
     */
    private static final int CONNECT_TIMEOUT = Integer.getInteger("ignition.saml.client.connect_timeout", 30000);
    /**
     * The maximum amount of time to wait for payload (in ms). Defaults to {@code 30000} ms (30s)
     * <p>
     * It can be overridden using:
     * <pre>
     *     {@code -Dignition.saml.client.socket_timeout}
     * </pre>
     */
    private static final int SOCKET_TIMEOUT = Integer.getInteger("ignition.saml.client.socket_timeout", 30000);

    /**
     * The minimum amount of time that needs to elapse <strong>between two {@link #refresh()} attempts</strong> (in
     * milliseconds). Defaults to {@code 1000} millis (1s). A value lower than or equal to {@code 0} disables this
     * mechanism.
     * <p>
     * {@link #refresh()} is called by {@link #isSignatureValid(XMLSignatureWrapper)} when the cached certificates and
     * keys do not validate the signature.
     * <p>
     * Without this refresh reprieve mechanism, if none of the cached certificates are intended for signing the SAML
     * message, every {@link #isSignatureValid(XMLSignatureWrapper)} attempt would result in a fetch of the IDP's
     * metadata.
     * <p>
     * It can be overridden using:
     * <pre>
     *     {@code -Dignition.saml.client.refresh_reprieve_threshold}
     * </pre>
     */
    private static final long REFRESH_REPRIEVE_THRESHOLD =
        Long.getLong("ignition.saml.client.refresh_reprieve_threshold", 1000L);

    /**
     * Precomputed so shouldRefresh compares nanosecond ticker readings directly; the default 1000
     * ms becomes 1,000,000,000 ns.
     */
    private static final long REFRESH_REPRIEVE_THRESHOLD_NANOS =
        TimeUnit.MILLISECONDS.toNanos(REFRESH_REPRIEVE_THRESHOLD);


    private final LoggerEx log = LoggerEx.newBuilder().build("gateway.RemoteSAMLTrustListsManager");

    private final WebAuthStrategyContext context;

    private final URI idpMetadataUrl;

    private final HttpClientContext httpClientContext;

    /**
     * A monotonic timestamp for the last {@link #refresh()} attempt, expressed in nanoseconds. This is used by
     * {@link #shouldRefresh(long)}. It will be {@code null} if this is the first refresh request. A monotonic
     * timestamp must always be used to avoid weird behaviors, especially when it comes to "elapsed duration"
     * calculation around a re-calibration event of the system clock.
     */
    @GuardedBy("this")
    private Long lastRefresh;

    /**
     * Null until the first successful refresh; a failed refresh leaves the previous lists in
     * place.
     */
    private volatile SAMLTrustLists trustLists;

    public RemoteSAMLTrustListsManager(@Nonnull WebAuthStrategyContext context, @Nonnull URI idpMetadataUrl) {
        this.context = context;
        this.idpMetadataUrl = idpMetadataUrl;
        this.httpClientContext = HttpClientUtils.createHttpClientContext(true, CONNECT_TIMEOUT, SOCKET_TIMEOUT);
    }

    private void maybeLogDuration(long t0, String message) {
        if (log.isDebugEnabled()) {
            var t1 = context.getTicker().getAsLong();
            var elapsedNanos = t1 - t0;
            var elapsedMillis = Duration.ofNanos(elapsedNanos).toMillis();
            log.debugf(message, FormatUtil.formatDuration(elapsedMillis));
        }
    }

    private void maybeLogHttpResponseHeaders(@Nonnull HttpResponse httpResponse) {
        if (log.isTraceEnabled()) {
            log.tracef("HTTP Response Line: '%s'", httpResponse.getStatusLine());
            log.tracef("HTTP Response Headers: '%s'", Arrays.deepToString(httpResponse.getAllHeaders()));
        }
    }

    /**
     * Performs a refresh of the cached {@link SAMLTrustLists}.
     *
     * @return the refreshed {@link SAMLTrustLists}.
     * @throws Exception thrown while fetching or reading the metadata, or by
     * {@link SAMLTrustLists#fromConfig(SAMLWebAuthStrategyConfig)}
     */
    @SuppressWarnings("resource")
    @GuardedBy("this")
    private SAMLTrustLists doRefresh() throws Exception {
        // Callers must hold the instance lock, which refresh does by being synchronized.
        assert Thread.holdsLock(this);

        var httpClient = context.getGatewayContext().getHttpClientManager().getHttpClient();

        // A non-https URL is still fetched; it only triggers a warning at most once per minute.
        if (!URIUtils.isHttpsUri(idpMetadataUrl)) {
            LogUtil.logOncePerMinute(
                log,
                Level.WARN,
                String.format("Fetching IdP metadata from insecure URL '%s'. It is recommended to use a secure https:// URL",
                    idpMetadataUrl)
            );
        }

        var httpRequest = RequestBuilder.get(idpMetadataUrl).build();

        var ticker = context.getTicker();


        long t0 = ticker.getAsLong();
        var httpResponse = httpClient.execute(httpRequest, httpClientContext);
        maybeLogDuration(t0, "Received HTTP Response in %s");
        maybeLogHttpResponseHeaders(httpResponse);

        var responseEntity = httpResponse.getEntity();

        // Uses the response's declared charset, falling back to UTF-8 when the content type names
        // none.
        var charset = Optional
            .of(responseEntity)
            .map(ContentType::getOrDefault)
            .map(ContentType::getCharset)
            .orElse(StandardCharsets.UTF_8);

        long t1 = ticker.getAsLong();
        final SAMLWebAuthStrategyConfig config;
        try (var content = responseEntity.getContent(); var reader = new InputStreamReader(content, charset)) {
            config = SAMLWebAuthStrategyAdapter.doImportProviderMetadata(reader);
        }
        maybeLogDuration(t1, "Read HTTP Response Body in %s");

        return SAMLTrustLists.fromConfig(config);
    }

    /**
     * Returns true if a call to {@link #doRefresh()} should be attempted or false otherwise.
     *
     * @param now the current time in {@link LongSupplier#getAsLong()} nanoseconds.
     *
     * @return true if a call to {@link #doRefresh()} should be attempted or false otherwise.
     */
    @GuardedBy("this")
    private boolean shouldRefresh(long now) {
        assert Thread.holdsLock(this);

        if (REFRESH_REPRIEVE_THRESHOLD_NANOS > 0) {
            if (lastRefresh == null) {
                log.trace("This is the first refresh request. Refreshing now.");
                return true;
            }

            // Both values come from the same monotonic ticker, so the difference is an elapsed
            // time; for example a refresh 400 ms ago gives 400,000,000 ns, below the 1 s default,
            // so the refresh is skipped.
            var timeElapsedSinceLastRefresh = now - lastRefresh;
            if (timeElapsedSinceLastRefresh < REFRESH_REPRIEVE_THRESHOLD_NANOS) {
                log.tracef(
                    "Last refresh was %d ns ago. Refresh reprieve threshold is set to %d ns. Skipping refresh.",
                    timeElapsedSinceLastRefresh,
                    REFRESH_REPRIEVE_THRESHOLD_NANOS
                );
                return false;
            }

            log.tracef(
                "Last refresh was %d ns ago. Refresh reprieve threshold is set to %d ns. Refreshing now.",
                timeElapsedSinceLastRefresh,
                REFRESH_REPRIEVE_THRESHOLD_NANOS
            );
            return true;
        }
        log.tracef("Refresh reprieve threshold is set to %d ms (disabled). Refreshing now.", REFRESH_REPRIEVE_THRESHOLD);
        return true;
    }

    /**
     * Attempt to refresh {@link #trustLists}.
     *
     * @return true if {@link #trustLists} was actually refreshed (no error occurred) or false otherwise. In the event
     * that (a) refresh(s) have already been performed in the last {@link #REFRESH_REPRIEVE_THRESHOLD}, this method is no
     * op and will return false as well.
     */
    private synchronized boolean refresh() {
        log.trace("Refreshing the trust list");

        var ticker = context.getTicker();
        long now = ticker.getAsLong();

        // Throttling applies even to the initial load, so repeated getTrustLists calls after a
        // failed first fetch may return empty lists.
        if (!shouldRefresh(now)) {
            return false;
        }
        try {
            trustLists = doRefresh();
            maybeLogDuration(now, "Successfully refreshed the trust list in %s");
            return true;
        } catch (Exception e) {
            LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG, "Unable to refresh the trust list", e);
            return false;
        } finally {
            // Recorded after success or failure alike, so a failing URL is also retried no more
            // than once per threshold.
            lastRefresh = ticker.getAsLong();
        }
    }

    /**
     * @return the set of {@link SAMLTrustLists#getCertificates()} and {@link SAMLTrustLists#getKeys()} for this
     * instance.
     */
    @Override
    @Nonnull
    public SAMLTrustLists getTrustLists() {
        // tries to load the trust lists only if they have never been loaded
        if (trustLists == null) {
            refresh();
        }

        // Never returns null; before any successful fetch an empty trust list is returned, which
        // validates no signature.
        return Optional.ofNullable(trustLists)
            .orElseGet(SAMLTrustLists::empty);
    }

    @Override
    @Nonnull
    protected LoggerEx getLog() {
        return log;
    }

    /**
     * Returns true if the XML signature is considered valid by the set of one or more certificates (see {@link
     * #getTrustLists()}) obtainable by this instance or false otherwise. It is not guaranteed that these certificates
     * are up-to-date. This method will attempt to refresh these certificates if and only if the current certificates do
     * not permit to validate the provided signature.
     *
     * @param xmlSignatureWrapper the signature to be considered.
     *
     * @return if the XML signature is considered valid by the set of certificates obtainable by this instance or false
     * otherwise.
     */
    @Override
    public boolean isSignatureValid(@Nonnull XMLSignatureWrapper xmlSignatureWrapper) {
        // Refetches the metadata only when the cached material fails, then checks once more; the
        // refresh returns false when throttled or failing, so the second check runs only on
        // freshly loaded lists.
        return super.isSignatureValid(xmlSignatureWrapper) || (refresh() && super.isSignatureValid(xmlSignatureWrapper));
    }
}
