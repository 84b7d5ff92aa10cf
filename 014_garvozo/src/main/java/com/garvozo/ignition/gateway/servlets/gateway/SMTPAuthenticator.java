/*
 * Hands a stored user name and password to JavaMail when a mail session asks for authentication.
 */
package com.garvozo.ignition.gateway.servlets.gateway;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class SMTPAuthenticator extends Authenticator {

    String uname;
    String pwd;
    
    public SMTPAuthenticator(String uname, String pwd) {
        this.uname = uname;
        this.pwd = pwd;
    }
    
    /**
     * Creates a new credential object from the stored fields on each call.
     */
    public PasswordAuthentication getPasswordAuthentication() {
       return new PasswordAuthentication(uname, pwd);
    }
}
