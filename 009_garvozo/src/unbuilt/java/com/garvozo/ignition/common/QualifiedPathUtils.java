/*
 * Converts between TagPath and QualifiedPath, and parses text that may be in either form.
 * fromTagPath copies the system, provider, tag text and any non-default property into a builder,
 * while toTagPath rebuilds a tag path from the provider and tag components.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class QualifiedPathUtils {


    //***********************
    // *** STATIC methods ***
    //***********************
    public static QualifiedPath fromTagPath(TagPath path) {
        QualifiedPath.Builder builder = new QualifiedPath.Builder();

        if (!StringUtils.isBlank(path.getSystem())) {
            builder = builder.setSystem(path.getSystem());
        }

        if (!StringUtils.isBlank(path.getSource())) {
            builder = builder.setProvider(path.getSource());
        }

        builder = builder.setTag(path.toStringPartial());

        // The Value property is left off, so a path to a tag's value carries no property
        // component.
        if (path.getProperty() != TagProp.Value) {
            builder = builder.setProperty(path.getProperty().toString());
        }

        return builder.build();
    }


    public static TagPath toTagPath(QualifiedPath path) {
        // Without a tag component there is nothing to rebuild, so the result is null.
        if (!path.hasPathComponent(WellKnownPathTypes.Tag)) {
            return null;
        }

        String prov = path.getPathComponent(WellKnownPathTypes.Provider);
        String tag = path.getPathComponent(WellKnownPathTypes.Tag);

        return TagPathParser.parseSafe(prov, tag);
    }

    public static QualifiedPath parsePossibleTagpath(String value) {
        QualifiedPath p;

        // try to interpret it as an object path...
        try {
            // Object-path syntax is tried first; only an IOException from it leads to the tag-path
            // attempt, and any other exception propagates.
            p = QualifiedPath.parse(value);
        } catch (IOException igEx) {

            // now consider this as a tagpath
            try {
                TagPath tp = TagPathParser.parse(value);
                p = QualifiedPathUtils.fromTagPath(tp);
            } catch (Exception tpEx) {
                // Both parsers failed, so the message carries both error texts.
                throw new RuntimeException(String.format("Invalid path. The path is not a valid object path, nor tag path. Errors: %s \n %s", igEx.getMessage(), tpEx.getMessage()));
            }
        }

        return p;
    }

}
