package com.garvozo.ignition.common.jsonschema;

import java.util.Objects;

/**
 * One problem found when validating a document against a schema: the keyword whose rule was
 * broken, the path of the offending value (such as "$.settings.port") and a readable message.
 */
public class ValidationMessage {

    private final ValidatorTypeCode type;
    private final String path;
    private final String message;

    public ValidationMessage(ValidatorTypeCode type, String path, String message) {
        this.type = type;
        this.path = path;
        this.message = message;
    }

    public ValidatorTypeCode getType() {
        return type;
    }

    /**
     * @return the path of the value, starting at {@link JsonValidator#AT_ROOT}.
     */
    public String getPath() {
        return path;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ValidationMessage other)) {
            return false;
        }
        // Equal when keyword, path and message all match, so a set of messages keeps one copy of a
        // repeated problem.
        return type == other.type && Objects.equals(path, other.path) && Objects.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, path, message);
    }

    @Override
    public String toString() {
        // Gives only the message, without the path or keyword.
        return message;
    }
}
