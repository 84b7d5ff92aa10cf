package com.garvozo.ignition.gateway.tags.runtime.nodes;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

/**
 * Container to hold data about the results of a "configure tag" operation sent to a folder. Holds the resulting
 * quality code (success or failure) as well as a reference to the tag itself.
 */
public class TagConfigResult {

    /**
     * result is always set; node and isNew are set only by the success constructor, so an error
     * result has a null node and isNew false.
     */
    QualityCode result;
    TagNode node;
    boolean isNew;

    public TagConfigResult(QualityCode result) {
        this.result = result;
    }

    public TagConfigResult(TagNode node, boolean isNew) {
        // A result built with a node always starts as Good; setResult can change it afterwards.
        this.result = QualityCode.Good;
        this.node = node;
        this.isNew = isNew;
    }

    public QualityCode getResult() {
        return result;
    }

    public void setResult(QualityCode result) {
        this.result = result;
    }

    public boolean isNew() {
        return isNew;
    }

    public TagNode getNode() {
        return node;
    }

    public void setNode(TagNode node) {
        this.node = node;
    }

    @Override
    public String toString() {
        return String.format("TagConfigResult[result=%s, isNew=%s, node=%s]",
            result, isNew, node);
    }
}
