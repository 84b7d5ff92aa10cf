/*
 * Declares the remote calls under the "swing" package id: external IP lookup, session locale,
 * session listing, error reporting, email sending and task cancellation. It also declares the
 * record that describes one session.
 */
package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.rpc.RpcInterface;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@RpcInterface(packageId = "swing")
public interface SwingRpc {

    String getExternalIp();

    void setSessionLocale(Locale locale);

    /**
     * Both filters may be null, and the result is declared non-null, so callers get a list rather
     * than null.
     */
    @NonNull List<SwingSessionInfo> getSessionInfo(@Nullable String username, @Nullable String project);

    void reportError(String project, String user, String network, String title, String description, String occurredAt);

    /**
     * Every parameter is nullable, including the boxed port and security values, so callers may
     * leave any of them unset.
     */
    void sendEmail(
        @Nullable String profileName,
        @Nullable String from,
        @Nullable List<String> to,
        @Nullable List<String> cc,
        @Nullable List<String> bcc,
        @Nullable List<String> attachmentPaths,
        @Nullable List<String> base64Images,
        @Nullable String subject,
        @Nullable String plainBody,
        @Nullable String htmlBody,
        @Nullable String charset,
        @Nullable String headers,
        @Nullable String host,
        @Nullable Integer port,
        @Nullable String username,
        @Nullable List<String> password,
        @Nullable Integer security
    );

    void cancelTask(String tid);

    record SwingSessionInfo(
        String username,
        String project,
        String address,
        boolean isDesigner,
        String clientId,
        long creationTime
    ) {}

}
