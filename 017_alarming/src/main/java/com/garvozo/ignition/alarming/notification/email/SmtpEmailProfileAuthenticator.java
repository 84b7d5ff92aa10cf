/*
 * Supplies JavaMail with an SMTP username and password taken from an email profile, whenever a
 * mail session asks for authentication.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.gateway.mail.SmtpEmailProfile;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class SmtpEmailProfileAuthenticator extends Authenticator {

    private final SmtpEmailProfile emailProfile;

    SmtpEmailProfileAuthenticator(SmtpEmailProfile emailProfile) {
        this.emailProfile = emailProfile;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // The credential is read from the profile on each call, not captured when the
        // authenticator is built.
        SmtpEmailProfile.AuthCredential authCredential = emailProfile.getAuthCredential();
        return new PasswordAuthentication(authCredential.getUsername(), authCredential.getPassword());
    }
}
