/*
 * An SMTP email profile that authenticates with an OAuth2 access token over the XOAUTH2 mechanism.
 * The token lifecycle starts and stops with the profile. Authentication is always reported as
 * enabled, and each credential request pairs the configured username with the lifecycle's current
 * access token, sent in the password slot.
 */
package com.garvozo.ignition.gateway.mail.smtp;

import com.garvozo.ignition.gateway.auth.oauth2.OAuth2TokenLifecycle;
import com.garvozo.ignition.gateway.mail.EmailProfileType;
import com.garvozo.ignition.gateway.mail.SmtpEmailProfile;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class OAuth2SmtpEmailProfile extends AbstractSmtpEmailProfile<OAuth2SmtpEmailProfileSettingsConfig> {

    private final OAuth2TokenLifecycle tokenLifecycle;

    OAuth2SmtpEmailProfile(
        EmailProfileType.FactoryContext context,
        OAuth2SmtpEmailProfileSettingsConfig config,
        OAuth2TokenLifecycle tokenLifecycle
    ) {
        super(context, config);
        this.tokenLifecycle = tokenLifecycle;
    }

    OAuth2TokenLifecycle getTokenLifecycle() {
        return tokenLifecycle;
    }

    /**
     * The base profile starts first and the token lifecycle after it; onShutdown keeps the same
     * order, base first.
     */
    @Override
    protected void onStartup() {
        super.onStartup();
        tokenLifecycle.startup();
    }

    @Override
    protected void onShutdown() {
        super.onShutdown();
        tokenLifecycle.shutdown();
    }

    /**
     * Stateless, so one shared instance serves every profile.
     */
    private static class OAuth2AuthenticationSettings implements SmtpEmailProfile.AuthenticationSettings {
        private static final OAuth2AuthenticationSettings INSTANCE = new OAuth2AuthenticationSettings();

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public List<String> getMechanisms() {
            return List.of("XOAUTH2");
        }
    }

    @Override
    public SmtpEmailProfile.AuthenticationSettings getAuthenticationSettings() {
        return OAuth2AuthenticationSettings.INSTANCE;
    }

    /**
     * {@link SmtpEmailProfile.AuthCredential} implementation that passes the access token as the {@code password}
     * as if it's just another variation of basic auth.
     */
    private record OAuth2TokenAuthCredential(String username, String accessToken)
        implements SmtpEmailProfile.AuthCredential {
        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public String getPassword() {
            return accessToken;
        }
    }

    @Override
    public SmtpEmailProfile.AuthCredential getAuthCredential() {
        String username = config.getUsername();

        CompletableFuture<String> futureAccessToken = tokenLifecycle.getState().getAccessTokenAsync()
            .toCompletableFuture();

        long accessTokenTimeoutSeconds = config.getAccessTokenTimeoutSeconds();

        // A positive timeout blocks up to that many seconds, so with 5 a token ready after 7 s
        // raises a TimeoutException. Zero or less never waits: getNow yields null if the token is
        // not ready, and requireNonNull then throws.
        var accessToken = (String) null;
        try {
            if (accessTokenTimeoutSeconds > 0) {
                accessToken = futureAccessToken.get(accessTokenTimeoutSeconds, TimeUnit.SECONDS);
            } else {
                accessToken = Objects.requireNonNull(futureAccessToken.getNow(null),
                    "A valid OAuth2 access token is not currently available");
            }
        } catch (Throwable t) {
            // Every failure, including a timeout, a null token or a failed future, reaches callers
            // as one IllegalStateException carrying the cause.
            throw new IllegalStateException("Unable to get a valid OAuth2 access token", t);
        }

        return new OAuth2TokenAuthCredential(username, accessToken);
    }

}
