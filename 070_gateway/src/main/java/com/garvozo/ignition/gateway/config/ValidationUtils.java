/*
 * Checks configuration values (ports, hostnames, IP literals, email addresses and URLs) with
 * boolean predicates built on Guava and JavaMail parsing, then wraps those predicates in check
 * methods that pass the outcome, the field name and a formatted message to a
 * ValidationErrors.Builder's checkField. Each OrNull variant accepts null outright and runs the
 * same predicate otherwise, so only a null value skips the test. The class holds no state and
 * cannot be instantiated.
 */
package com.garvozo.ignition.gateway.config;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.net.MalformedURLException;
import java.net.URL;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.jspecify.annotations.Nullable;

public final class ValidationUtils {

    public static boolean isValidPort(int port) {
        // Accepts 1 through 65535 inclusive; 0, negatives and 65536 fail.
        return 1 <= port && port <= 0xffff;
    }

    public static boolean isValidPort(String port) {
        try {
            // Integer.parseInt throws NumberFormatException for null, non-numeric or
            // out-of-int-range text such as "99999999999", and each of these is reported as false;
            // "70000" parses but then fails the range check.
            return isValidPort(Integer.parseInt(port));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isValidDomain(String domain) {
        return InternetDomainName.isValid(domain);
    }

    public static boolean isValidInetAddress(String address) {
        // Recognises IPv4 or IPv6 literals only, by parsing the text without any DNS lookup.
        return InetAddresses.isInetAddress(address);
    }

    public static boolean isValidHostname(String hostname) {
        // Either test is enough: a value passes as a domain name or as an IP literal.
        return isValidDomain(hostname) || isValidInetAddress(hostname);
    }

    public static boolean isValidHostnameOrNull(@Nullable String hostname) {
        return hostname == null || isValidHostname(hostname);
    }

    public static boolean isValidEmailAddress(String email) {
        try {
            // validate() runs after the constructor's parse; an AddressException from either step
            // yields false.
            new InternetAddress(email).validate();
            return true;
        } catch (AddressException e) {
            return false;
        }
    }

    public static boolean isValidURL(String s) {
        if (!s.contains("://")) {
            // just stuck http:// in front so we can use Java to parse/verify if it's a proper URL
            s = "http://" + s;
        }

        try {
            new URL(s);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }


    public static void checkValidPort(ValidationErrors.Builder errors, String fieldName, Integer port) {
        // port != null is tested first, so a null Integer fails without being unboxed.
        errors.checkField(
            port != null && isValidPort(port),
            fieldName,
            "'%s' must be between 1 and 65535".formatted(fieldName)
        );
    }

    public static void checkValidPortOrNull(ValidationErrors.Builder errors, String fieldName, @Nullable Integer port) {
        errors.checkField(
                port == null || isValidPort(port),
                fieldName,
                "'%s' must be between 1 and 65535".formatted(fieldName)
        );
    }

    public static void checkValidInetAddress(ValidationErrors.Builder errors, String fieldName, String address) {
        errors.checkField(
            isValidInetAddress(address),
            fieldName,
            "'%s' must be a valid IP address".formatted(fieldName)
        );
    }

    public static void checkValidInetAddressOrNull(ValidationErrors.Builder errors, String fieldName, String address) {
        errors.checkField(
            address == null || isValidInetAddress(address),
            fieldName,
            "'%s' must be a valid IP address".formatted(fieldName)
        );
    }

    public static void checkValidHostname(ValidationErrors.Builder errors, String fieldName, String hostname) {
        errors.checkField(
            isValidHostname(hostname),
            fieldName,
            "'%s' must be a valid IP address or hostname".formatted(fieldName)
        );
    }

    public static void checkValidHostnameOrNull(ValidationErrors.Builder errors, String fieldName, String hostname) {
        errors.checkField(
            hostname == null || isValidHostname(hostname),
            fieldName,
            "'%s' must be a valid IP address or hostname, or null".formatted(fieldName)
        );
    }

    public static void checkValidUrlOrNull(ValidationErrors.Builder errors, String fieldName, String url) {
        errors.checkField(
            url == null || isValidURL(url),
            fieldName,
            "'%s' must be a valid URL or null".formatted(fieldName)
        );
    }

    public static void checkValidEmailAddress(ValidationErrors.Builder errors, String fieldName, String email) {
        errors.checkField(
            isValidEmailAddress(email),
            fieldName,
            "'%s' must be a valid email address".formatted(fieldName)
        );
    }

    public static void checkValidEmailAddressOrNull(ValidationErrors.Builder errors, String fieldName, String email) {
        errors.checkField(
            email == null || isValidEmailAddress(email),
            fieldName,
            "'%s' must be a valid email address, or null".formatted(fieldName)
        );
    }

    /**
     * The test passes for 0 and above, so 0 gives a passing check while -1 does not.
     */
    public static void checkPositive(ValidationErrors.Builder errors, String fieldName, int field) {
        errors.checkField(
            field >= 0,
            fieldName,
            "'%s' must be a positive integer".formatted(fieldName)
        );
    }


    /**
     * Private constructor; with the class final, only the static members are usable.
     */
    private ValidationUtils() {
    }
}
