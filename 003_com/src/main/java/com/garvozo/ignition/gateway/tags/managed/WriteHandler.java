package com.garvozo.ignition.gateway.tags.managed;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;

/**
 * Handles writes for a tag path registered through ManagedTagProvider.registerWriteHandler.
 */
public interface WriteHandler {

    /**
     * The returned quality code is the outcome of the write.
     */
    public QualityCode write(TagPath path, Object value);

    /**
     * A write made with the given security context; by default handled as {@link #write(TagPath, Object)}.
     */
    public default QualityCode write(TagPath path, Object value, SecurityContext securityContext) {
        return write(path, value);
    }

}
