/*
 * Carries the outcome of editing one tag: a quality code plus the tag path and node id it applies
 * to. The path and id are fixed at construction, while the quality can be replaced afterwards
 * through its setter.
 */
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.tags.NodeId;

import java.io.Serializable;

/**
 * Stores information about the result for an edit call.
 */
public class TagEditResult implements Serializable {
    public final TagPath tagPath;
    public final NodeId tagId;
    private QualityCode quality;
    public static final long serialVersionUID = 1L;

    public TagEditResult(QualityCode qualityCode, TagPath tagPath, NodeId tagId) {
        this.quality = qualityCode;
        this.tagPath = tagPath;
        this.tagId = tagId;
    }

    public QualityCode getQuality() {
        return quality;
    }

    public void setQuality(QualityCode quality) {
        this.quality = quality;
    }
}
