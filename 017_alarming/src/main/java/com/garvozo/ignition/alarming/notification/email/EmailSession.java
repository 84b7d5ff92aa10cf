/*
 * Builds a JavaMail SMTP Session from settings collected by a fluent Builder. Callers get a
 * Builder from newBuilder and chain setters, each of which stores one value and returns the same
 * builder. They then call build, which turns the stored values into mail.smtp.* properties (plus
 * two mail.smtps.* timeouts) and creates the session. An authenticator is attached only when
 * authentication is required, and the private EmailAuthenticator hands the stored username and
 * password to the library whenever it asks for credentials. build is package-private, so only code
 * in this package can obtain the session.
 */
package com.garvozo.ignition.alarming.notification.email;

import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

import org.apache.commons.lang3.StringUtils;

public class EmailSession {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String hostname;
        /**
         * Defaults apply when a setter is never called: port 25, a 10000 ms read and connect
         * timeout, and an sslTimeout of 0, which writes no mail.smtps timeouts.
         */
        private int port = 25;
        private long timeout = 10000;
        private boolean useSsl = false;
        private long sslTimeout;
        private boolean useStartTls = false;
        private String sslProtocols;
        private String username;
        private String password;
        private boolean isDebug = false;
        /**
         * Defaults to true, so build attaches an authenticator even with no username unless the
         * caller turns this off.
         */
        private boolean authRequired = true;
        private List<String> authMechanisms;
        private Authenticator authenticator;

        /**
         * Each call creates new Properties and calls Session.getInstance rather than
         * getDefaultInstance, so every session gets its own properties and the builder can be
         * reused.
         */
        Session build() {
            Properties emailProperties = new Properties();

            // mail.smtp.user is left unset when no username is given
            put(emailProperties, "user", StringUtils.isBlank(username) ? null : username);

            // set properties for mail protocol using javamail property presets if they're relevant
            put(emailProperties, "host", hostname);
            put(emailProperties, "port", Integer.toString(port));
            put(emailProperties, "timeout", Long.toString(timeout));
            // The same timeout value goes to both keys, so a connect that stalls and a read that
            // stalls are each limited to timeout milliseconds.
            put(emailProperties, "connectiontimeout", Long.toString(timeout));
            put(emailProperties, "ssl.enable", Boolean.toString(useSsl));

            // These keys are written directly because the put helper always adds the mail.smtp
            // prefix; a zero or negative sslTimeout leaves them out.
            if (sslTimeout > 0) {
                emailProperties.put("mail.smtps.timeout", Long.toString(sslTimeout));
                emailProperties.put("mail.smtps.connectiontimeout", Long.toString(sslTimeout));
            }

            put(emailProperties, "starttls.enable", Boolean.toString(useStartTls));

            // A blank protocol list is skipped, leaving the library's own choice of protocols in
            // force.
            if (!StringUtils.isBlank(sslProtocols)) {
                put(emailProperties, "ssl.protocols", sslProtocols);
            }

            // mail.smtp.auth reflects whether authentication is needed
            put(emailProperties, "auth", Boolean.toString(authRequired));

            // The mechanisms to try, space separated; left out so the library tries all it knows.
            if (authMechanisms != null && !authMechanisms.isEmpty()) {
                // For example, ["LOGIN", "PLAIN"] becomes "LOGIN PLAIN".
                put(emailProperties, "auth.mechanisms", String.join(" ", authMechanisms));
            }

            Session session;
            // When no authenticator was supplied, one is built from username and password as they
            // stand, even if either is null.
            if (authRequired) {
                // A given authenticator supplies the credentials in place of the username and
                // password.
                session = Session.getInstance(emailProperties,
                    authenticator != null ? authenticator : new EmailAuthenticator(username, password));
            } else {
                session = Session.getInstance(emailProperties);
            }

            session.setDebug(isDebug);

            return session;
        }

        /**
         * Skips null values so the property stays absent; Properties, being a Hashtable, throws
         * NullPointerException on a null value. For example, "host" is stored as mail.smtp.host.
         */
        private static void put(Properties props, String property, String value) {
            if (value != null) {
                String p = String.format("mail.smtp.%s", property);
                props.put(p, value);
            }
        }

        public Builder hostname(String hostName) {
            this.hostname = hostName;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder timeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder useSsl(boolean useSsl) {
            this.useSsl = useSsl;
            return this;
        }

        public Builder sslTimeout(long timeout) {
            this.sslTimeout = timeout;
            return this;
        }

        public Builder useStartTls(boolean useStartTls) {
            this.useStartTls = useStartTls;
            return this;
        }

        public Builder sslProtocols(String protocols) {
            this.sslProtocols = protocols;
            return this;
        }

        public Builder username(String userName) {
            this.username = userName;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder debug(boolean debug) {
            this.isDebug = debug;
            return this;
        }

        public Builder authRequired(boolean authRequired) {
            this.authRequired = authRequired;
            return this;
        }

        public Builder authMechanisms(List<String> authMechanisms) {
            this.authMechanisms = authMechanisms;
            return this;
        }

        public Builder authenticator(Authenticator authenticator) {
            this.authenticator = authenticator;
            return this;
        }
    }

    /**
     * Returns the same credentials on every request, whatever host or protocol the library asks
     * about.
     */
    private static class EmailAuthenticator extends Authenticator {
        private final String username;

        private final String password;

        public EmailAuthenticator(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password);
        }
    }

}
