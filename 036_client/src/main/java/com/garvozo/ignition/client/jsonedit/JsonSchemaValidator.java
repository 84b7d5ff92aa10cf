/*
 * Validates the whole document against one JsonSchema when called for the root node, and calls for
 * other nodes do nothing. Each message's path is turned into a JsonPath, and the error is recorded
 * on the node at that path.
 */
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.jsonschema.ValidationMessage;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class JsonSchemaValidator implements DocumentValidator{

    private final JsonSchema schema;

    private final LoggerEx log = LoggerEx.newBuilder().build(JsonSchemaValidator.class);

    public JsonSchemaValidator(JsonSchema schema) {
        this.schema = schema;
    }

    @Override
    public void validate(DocumentNode node, ValidationResults results) {
        // The whole tree is validated in one pass from the root, so calls for child nodes would
        // only repeat the work.
        if (node.isRoot()) {
            Set<ValidationMessage> schemaResults = schema.validate(node.toJson());
            schemaResults.forEach(msg -> {
                // Strips the leading "$.", so "$.a.b" becomes "a.b"; the bare "$" has no dot,
                // stays unchanged and is mapped to ROOT below.
                String pathString = StringUtils.removeStart(msg.getPath(), "$.");
                try {
                    JsonPath path;
                    // the bare root path is mapped directly rather than parsed
                    if ("$".equals(pathString)) {
                        path = JsonPath.ROOT;
                    } else {
                        path = JsonPath.parse(pathString);
                    }
                    // Messages whose path matches no node are dropped.
                    node.findNode(path).ifPresent(problemNode -> results.addError(problemNode, msg.getMessage()));
                } catch (IllegalArgumentException ex) {
                    // A path that cannot be parsed is logged, and the remaining messages are still
                    // processed.
                    log.warnf("Illegal path \"%s\"", pathString, ex);
                }
            });
        }
    }
}
