package com.garvozo.ignition.gateway.servlets.gateway;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Supplies a fixed user name and password to a mail session that asks for SMTP authentication.
 */
public class SmtpAuthenticator extends Authenticator {

    private final String username;
    private final String password;

    public SmtpAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // The same credentials are returned whatever host or prompt the mail session gives.
        return new PasswordAuthentication(username, password);
    }
}
