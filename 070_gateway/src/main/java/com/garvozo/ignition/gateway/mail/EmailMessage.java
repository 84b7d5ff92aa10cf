package com.garvozo.ignition.gateway.mail;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Immutable class that represents a message queued to be processed by an {@link EmailProfile}.
 */
public class EmailMessage {
    /**
     * The fully qualified email address from which the e-mail message is to be sent. This field may be empty,
     * depending on the configuration of this outgoing email server.
     */
    private final String from;

    /**
     * The Subject of the e-mail message. This field may be empty.
     */
    private final String subject;

    /**
     * The body of the e-mail message.
     */
    private final String body;

    /**
     * The MIME type of the e-mail body(e.g. "text/plain").
     */
    private final String contentType;

    /**
     * The fully qualified email addresses to which the e-mail message should be sent as reply-to. This field may be empty, but if present, there
     * must be at least one entry.
     */
    private final List<String> replyTo;

    /**
     * The fully qualified email addresses to which the e-mail message should be sent to. This field may be empty, but if present, there
     * must be at least one entry.
     */
    private final List<String> toRecipients;

    /**
     * The fully qualified email addresses to which the e-mail message should be sent to as CC. This field may be empty, but if present, there
     * must be at least one entry.
     */
    private final List<String> ccRecipients;

    /**
     * The fully qualified email addresses to which the e-mail message should be sent to as BCC. This field may be empty, but if present, there
     * must be at least one entry.
     */
    private final List<String> bccRecipients;

    /**
     * The attachment names to be sent with the e-mail. This field may be empty, but if present, there
     * must be at least one entry. Attachment data elements will correspond one-to-one with names in order of appearance in names and data, example:
     * name[0] will correspond with data[0]
     */
    private final List<String> attachNames;

    /**
     * The attachment data to be sent with the e-mail. This field may be empty, but if present, there
     * must be at least one entry. Attachment data elements will correspond one-to-one with names in order of appearance in names and data, example:
     * name[0] will correspond with data[0]
     */
    private final List<String> attachData;

    /**
     * The timeout in seconds for the e-mail send. If for some reason the send is queued for a long time
     * and exceeds this timeout, it will never be sent. If negative, no timeout.
     */
    private final Integer timeout;

    /**
     * Maximum number of retries. If a send or connection fails, this parameter indicates a maximum
     * number of retries to attempt.
     */
    private final Integer retries;

    /**
     * The priority level of this e-mail send.
     */
    private final String priority;

    /**
     * Private constructor, consider {@link #builder} instead.
     */
    private EmailMessage(
        @Nullable String from,
        @Nullable String subject,
        @Nullable String body,
        @Nullable String contentType,
        @Nullable List<String> replyTo,
        @Nullable List<String> toRecipients,
        @Nullable List<String> ccRecipients,
        @Nullable List<String> bccRecipients,
        @Nullable List<String> attachNames,
        @Nullable List<String> attachData,
        @Nullable Integer timeout,
        @Nullable Integer retries,
        @Nullable String priority
    ) {
        // String and Integer fields are kept as given, including null; only the list fields below
        // are copied.
        this.from = from;
        this.subject = subject;
        this.body = body;
        this.contentType = contentType;
        // Lists are copied at build time, so later changes to the builder's or caller's list do
        // not reach this message. A null list stays null and reads back as an empty Optional.
        this.replyTo = safeListCopy(replyTo).orElse(null);
        this.toRecipients = safeListCopy(toRecipients).orElse(null);
        this.ccRecipients = safeListCopy(ccRecipients).orElse(null);
        this.bccRecipients = safeListCopy(bccRecipients).orElse(null);
        this.attachNames = safeListCopy(attachNames).orElse(null);
        // Nulls are dropped from names and data separately, so a null in one list but not the
        // other shifts the index pairing between attachNames and attachData.
        this.attachData = safeListCopy(attachData).orElse(null);
        this.timeout = timeout;
        this.retries = retries;
        this.priority = priority;
    }

    /**
     * If {@code list} is null, returns empty. Otherwise, drops nulls and returns an unmodifiable copy.
     * @param list the list to copy
     * @return an optional containing an immutable copy of the provided list.
     * @param <T> the type
     */
    private static <T> Optional<List<T>> safeListCopy(@Nullable List<T> list) {
        // Example: [a, null, b] becomes an unmodifiable [a, b]; an empty list stays an empty list,
        // which is distinct from null.
        @Nullable List<T> copy = list == null ?
            null : list.stream().filter(Objects::nonNull).collect(Collectors.toUnmodifiableList());
        return Optional.ofNullable(copy);
    }

    /**
     * Every getter wraps its field in Optional because any field may be null when the builder
     * setter was never called.
     */
    public Optional<String> getFrom() {
        return Optional.ofNullable(from);
    }

    public Optional<String> getSubject() {
        return Optional.ofNullable(subject);
    }

    public Optional<String> getBody() {
        return Optional.ofNullable(body);
    }

    public Optional<String> getContentType() {
        return Optional.ofNullable(contentType);
    }

    public Optional<List<String>> getReplyTo() {
        return Optional.ofNullable(replyTo);
    }

    public Optional<List<String>> getToRecipients() {
        return Optional.ofNullable(toRecipients);
    }

    public Optional<List<String>> getCcRecipients() {
        return Optional.ofNullable(ccRecipients);
    }

    public Optional<List<String>> getBccRecipients() {
        return Optional.ofNullable(bccRecipients);
    }

    public Optional<List<String>> getAttachNames() {
        return Optional.ofNullable(attachNames);
    }

    public Optional<List<String>> getAttachData() {
        return Optional.ofNullable(attachData);
    }

    public Optional<Integer> getTimeout() {
        return Optional.ofNullable(timeout);
    }

    public Optional<Integer> getRetries() {
        return Optional.ofNullable(retries);
    }

    public Optional<String> getPriority() {
        return Optional.ofNullable(priority);
    }

    @Override
    public String toString() {
        // Includes the body and attachment data verbatim, so the output can be large.
        return "EmailMessage{" +
            "from='" + from + '\'' +
            ", subject='" + subject + '\'' +
            ", body='" + body + '\'' +
            ", contentType='" + contentType + '\'' +
            ", replyTo=" + replyTo +
            ", toRecipients=" + toRecipients +
            ", ccRecipients=" + ccRecipients +
            ", bccRecipients=" + bccRecipients +
            ", attachNames=" + attachNames +
            ", attachData=" + attachData +
            ", timeout=" + timeout +
            ", retries=" + retries +
            ", priority='" + priority + '\'' +
            '}';
    }

    /**
     * A builder class that allows you to fluently construct instances of {@link EmailMessage}.
     */
    public static class Builder {
        private String from;
        private String subject;
        private String body;
        private String contentType;
        private List<String> replyTo;
        private List<String> toRecipients;
        private List<String> ccRecipients;
        private List<String> bccRecipients;
        private List<String> attachNames;
        private List<String> attachData;
        private Integer timeout;
        private Integer retries;
        private String priority;

        /**
         * Private so builder() is the only way to obtain one.
         */
        private Builder() {

        }

        public Builder setFrom(String from) {
            this.from = from;
            return this;
        }

        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setReplyTo(List<String> replyTo) {
            // Stores the caller's reference; the defensive copy happens only in build(), so edits
            // to the list before build() are included.
            this.replyTo = replyTo;
            return this;
        }

        public Builder setToRecipients(List<String> toRecipients) {
            this.toRecipients = toRecipients;
            return this;
        }

        public Builder setCcRecipients(List<String> ccRecipients) {
            this.ccRecipients = ccRecipients;
            return this;
        }

        public Builder setBccRecipients(List<String> bccRecipients) {
            this.bccRecipients = bccRecipients;
            return this;
        }

        public Builder setAttachNames(List<String> attachNames) {
            this.attachNames = attachNames;
            return this;
        }

        public Builder setAttachData(List<String> attachData) {
            this.attachData = attachData;
            return this;
        }

        public Builder setTimeout(Integer timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setRetries(Integer retries) {
            this.retries = retries;
            return this;
        }

        public Builder setPriority(String priority) {
            this.priority = priority;
            return this;
        }

        /**
         * Each call makes a new, independent message, so one builder can produce several messages.
         */
        public EmailMessage build() {
            return new EmailMessage(
                from,
                subject,
                body,
                contentType,
                replyTo,
                toRecipients,
                ccRecipients,
                bccRecipients,
                attachNames,
                attachData,
                timeout,
                retries,
                priority);
        }
    }

    /**
     * Creates a new builder for {@link EmailMessage}.
     *
     * @return a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

}
