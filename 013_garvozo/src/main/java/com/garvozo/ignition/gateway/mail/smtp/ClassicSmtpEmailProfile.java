/*
 * Provides the classic username-and-password SMTP profile. It wraps the configured password as a
 * Secret when one is set, and it supplies the authentication settings and credential that the SMTP
 * base class reads on each send. Authentication is on only with a non-blank username and a stored
 * password, and the password text is fetched from the secret only when getPassword is called.
 */
package com.garvozo.ignition.gateway.mail.smtp;

import com.garvozo.ignition.gateway.mail.EmailProfileType;
import com.garvozo.ignition.gateway.mail.SmtpEmailProfile;
import com.garvozo.ignition.gateway.secrets.Secret;
import com.garvozo.ignition.gateway.secrets.SecretException;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ClassicSmtpEmailProfile extends AbstractSmtpEmailProfile<ClassicSmtpEmailProfileSettingsConfig> {
    private final Secret<?> password;

    ClassicSmtpEmailProfile(EmailProfileType.FactoryContext context, ClassicSmtpEmailProfileSettingsConfig config) {
        super(context, config);
        // A missing password is allowed; the profile can still send, just without authentication.
        if (config.getSettings().getPassword() == null) {
            log.warn("Password is blank.");
            this.password = null;
        } else {
            this.password = Secret.create(
                    context.getGatewayContext(),
                    config.getSettings().getPassword());
        }
    }

    private class ClassicAuthenticationSettings implements SmtpEmailProfile.AuthenticationSettings {
        @Override
        public boolean isEnabled() {
            // Needs both a non-blank username and a password secret; otherwise the session gets no
            // authenticator.
            return StringUtils.isNotBlank(config.getUsername()) && password != null;
        }

        @Override
        public List<String> getMechanisms() {
            // Offered in this order, joined as "LOGIN PLAIN DIGEST-MD5 NTLM" for
            // mail.smtp.auth.mechanisms.
            return List.of(
                    "LOGIN",
                    "PLAIN",
                    "DIGEST-MD5",
                    "NTLM"
            );
        }
    }

    @Override
    public AuthenticationSettings getAuthenticationSettings() {
        return new ClassicAuthenticationSettings();
    }

    private class UsernamePasswordAuthCredential implements SmtpEmailProfile.AuthCredential {
        @Override
        public String getUsername() {
            return config.getUsername();
        }

        @Override
        public String getPassword() {
            // Returns null instead of throwing when no password is stored or the secret cannot be
            // read, so a secret error does not stop the send from being attempted.
            try {
                if (password == null) {
                    return null;
                }
                return password.getPlaintext().getAsString(StandardCharsets.UTF_8);
            } catch (SecretException e) {
                return null;
            }
        }
    }

    @Override
    public AuthCredential getAuthCredential() {
        return  new UsernamePasswordAuthCredential();
    }
}
