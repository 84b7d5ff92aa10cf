/*
 * Holds validation failures as general messages plus per-field message lists, and can send them as
 * a pretty-printed JSON body with status 422. The Builder gathers field messages in a multimap.
 * build turns them into immutable lists, one FieldValidationErrors per distinct field name, with
 * each field's messages in the order they were added.
 */
package com.garvozo.ignition.gateway.config;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.LoggerFactory;

/**
 * Contains validation error information.
 */
public record ValidationErrors(
    @ListType(String.class)
    @Description("Validation messages that are not associated with specific fields")
    List<String> messages,
    @ListType(FieldValidationErrors.class)
    @Description("Validation messages that are associated with specific fields")
    List<FieldValidationErrors> fieldMessages
) {
    /**
     * Shared serializer; write renders the whole record with it, both lists included.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public record FieldValidationErrors(
        @Description("The name of the field that the validation messages are associated with")
        String fieldName,
        @ListType(String.class)
        @Description("The validation messages for the field")
        List<String> messages
    ) {}

    public boolean isEmpty() {
        return messages.isEmpty() && fieldMessages.isEmpty();
    }

    public void write(HttpServletResponse response) {
        if (isEmpty()) {
            // Throws rather than send a 422 with nothing in it.
            throw new IllegalStateException("Cannot write empty validation errors");
        }

        response.setStatus(422);
        response.setContentType("application/json");
        try {
            response.getWriter().write(GSON.toJson(this));
        } catch (Exception e) {
            LoggerFactory.getLogger(ValidationErrors.class)
                .error("Error writing validation errors", e);
        }
    }

    public static ValidationErrors forField(String fieldName, String message) {
        // One field error with a single message and no general messages.
        return new ValidationErrors(List.of(), List.of(new FieldValidationErrors(fieldName, List.of(message))));
    }

    public static ValidationErrors forMessage(String message) {
        return new ValidationErrors(List.of(message), List.of());
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private final List<String> messages = new ArrayList<>();
        /**
         * Repeated field names collect several messages under one key.
         */
        private final Multimap<String, String> fieldMessageMap = ArrayListMultimap.create();

        public Builder addMessage(String message) {
            messages.add(message);
            return this;
        }

        /**
         * The three require methods add the same message. For example, requireNotBlank("name", "
         * ") adds 'name' is required. under the field name.
         */
        public Builder requireNotNull(String fieldName, Object value) {
            if (value == null) {
                addFieldMessage(fieldName, "'%s' is required.".formatted(fieldName));
            }
            return this;
        }

        public Builder requireNotEmpty(String fieldName, String value) {
            if (value == null || value.isEmpty()) {
                addFieldMessage(fieldName, "'%s' is required.".formatted(fieldName));
            }
            return this;
        }

        public Builder requireNotBlank(String fieldName, String value) {
            if (value == null || value.isBlank()) {
                addFieldMessage(fieldName, "'%s' is required.".formatted(fieldName));
            }
            return this;
        }

        public Builder addFieldMessage(String fieldName, String message) {
            fieldMessageMap.put(fieldName, message);
            return this;
        }

        public Builder check(boolean condition, String message) {
            if (!condition) {
                addMessage(message);
            }
            return this;
        }

        public Builder checkField(boolean condition, String fieldName, String message) {
            if (!condition) {
                addFieldMessage(fieldName, message);
            }
            return this;
        }

        /**
         * When the condition fails, adds one message under each listed field; with no field names,
         * nothing is added.
         */
        public Builder checkFields(boolean condition, String message, String... fieldNames) {
            if (!condition) {
                for (String fieldName : fieldNames) {
                    addFieldMessage(fieldName, message);
                }
            }
            return this;
        }

        /**
         * Empty when nothing was added, which suits ResourceValidator.validate for a valid
         * resource.
         */
        public Optional<ValidationErrors> buildIfNotEmpty() {
            if (messages.isEmpty() && fieldMessageMap.isEmpty()) {
                return Optional.empty();
            } else {
                return Optional.of(build());
            }
        }

        public ValidationErrors build() {
            // asMap groups by field name; each field's messages are copied in the order they were
            // added.
            List<FieldValidationErrors> fieldMessages = fieldMessageMap.asMap().entrySet()
                .stream()
                .map(entry -> new FieldValidationErrors(entry.getKey(), List.copyOf(entry.getValue())))
                .toList();

            // Copies the messages so later builder calls can't change a built record.
            return new ValidationErrors(List.copyOf(messages), fieldMessages);
        }
    }
}
