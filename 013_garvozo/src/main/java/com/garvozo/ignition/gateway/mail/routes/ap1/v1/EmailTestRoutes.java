/*
 * Exposes a POST endpoint that sends a test email through a named email profile and reports the
 * outcome as JSON. mount registers the route with WRITE permission and a Gson renderer. sendEmail
 * parses the JSON body into SendEmailRequest, looks the profile up on the gateway's email profile
 * manager, builds a single-recipient message with fixed timeout, retry and priority values, and
 * sends it. Parse errors and a missing profile name answer 400, and an unknown profile answers
 * 404. A send failure returns success=false with the error text.
 */
package com.garvozo.ignition.gateway.mail.routes.ap1.v1;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.mail.EmailMessage;
import com.garvozo.ignition.gateway.mail.EmailProfileManagerImpl;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

public class EmailTestRoutes {
    private final LoggerEx log = LoggerEx.newBuilder().build("email-test-routes");
    private final Gson gson = new GsonBuilder().create();

    /**
     * Mounts the email test related routes.
     *
     * @param routes the route group
     */
    public void mount(RouteGroup routes) {
        routes
            .newRoute("/email-profile/test")
            .handler(this::sendEmail)
            .method(HttpMethod.POST)
            .requirePermission(PermissionType.WRITE)
            .renderer(gson::toJson)
            .type("application/json")
            .acceptedTypes("application/json")
            .mount();
    }

    private SendEmailResponse sendEmail(RequestContext req, HttpServletResponse res) {
        SendEmailRequest emailRequest;
        try (BufferedReader reader = req.getRequest().getReader()) {
            // An empty body makes fromJson return null, so Optional.of throws before orElseThrow
            // runs; in every case the catch below turns the failure into a 400.
            emailRequest = Optional.of(gson.fromJson(reader, SendEmailRequest.class)).orElseThrow();
        } catch (Exception e) {
            log.debug("Error parsing request", e);
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }

        String profileName = emailRequest.profileName;
        if (profileName == null) {
            log.debug("Missing required request parameter: profileName");
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }

        // Timing starts before the profile lookup, so the reported duration covers the lookup, the
        // message building and the send.
        long start = System.nanoTime();
        try {
            Optional<? extends EmailProfileManagerImpl.ManagedEmailProfile> optProfile = IgnitionGateway
                .get()
                .getEmailProfileManager()
                .getProfile(profileName);
            if (optProfile.isPresent()) {
                EmailProfileManagerImpl.ManagedEmailProfile profile = optProfile.get();

                // Create a dummy message to test
                EmailMessage message = EmailMessage.builder()
                    .setFrom(emailRequest.from)
                    .setToRecipients(List.of(Objects.requireNonNullElse(emailRequest.recipient, "")))
                    .setSubject(Objects.requireNonNullElse(emailRequest.subject, "Test Subject"))
                    .setBody(emailRequest.body)
                    .setContentType(Objects.requireNonNullElse(emailRequest.contentType, "text/plain") + "; charset=utf-8")
                    .setTimeout(10000) // Timeout in milliseconds
                    .setRetries(0) // Number of resends on failure
                    .setPriority("3")
                    .build();

                // A missing recipient becomes one blank entry, which the profile drops while
                // building addresses, so the send throws and the catch below reports
                // success=false. The content type gets "; charset=utf-8" appended whether or not
                // it was given. With retries 0 only one attempt is made, and 10000 ms becomes
                // every SMTP timeout.
                profile.sendEmail(message);

                long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
                return new SendEmailResponse(
                    true,
                    String.format("Email successfully sent using Email Profile '%s' in %sms.", profileName, duration)
                );

            } else {
                log.debug("Email Profile %s not found".formatted(profileName));
                res.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return null;
            }
        } catch (Exception e) {
            // Send failures leave the response status untouched; the error text goes back in the
            // body with success=false.
            String message = String.format(
                    "Error sending email from profile '%s': %s",
                    profileName, e.getMessage());
            log.debugf(message, e);
            return new SendEmailResponse(false, message);
        }
    }

    /**
     * success is true only after a completed send; message carries either the duration text or the
     * error text.
     */
    private record SendEmailResponse(boolean success, @Nullable String message) {}

    private record SendEmailRequest(
        String profileName,
        String from,
        String recipient,
        String subject,
        String body,
        String contentType
    ) {}
}
