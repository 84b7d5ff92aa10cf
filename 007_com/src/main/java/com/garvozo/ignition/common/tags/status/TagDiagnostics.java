/*
 * Pairs a tag path with a flag saying whether the tag was found and a diagnostics sample, in a
 * serializable holder. The path and sample can be replaced after construction, while the found
 * flag is fixed when the object is built.
 */
package com.garvozo.ignition.common.tags.status;

import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serializable;

public class TagDiagnostics implements Serializable {

    private static final long serialVersionUID = 1L;

    private TagPath path;        // the path of the tag these diagnostics describe
    private boolean tagFound;
    private DiagnosticsSample diagnostics;

    /**
     * Only presence is known here, so the sample comes from DiagnosticsSample.newSample() rather
     * than from the caller, whatever the found flag says.
     */
    public TagDiagnostics(TagPath path, boolean found) {
        this.path = path;
        this.tagFound = found;
        this.diagnostics = DiagnosticsSample.newSample();
    }

    /**
     * Supplying a sample means the tag was found, so tagFound is set to true without a parameter.
     */
    public TagDiagnostics(TagPath path, DiagnosticsSample diagnostics) {
        this.path = path;
        this.tagFound = true;
        this.diagnostics = diagnostics;
    }

    public boolean isTagFound() {
        return tagFound;
    }

    public TagPath getPath() {
        return path;
    }

    public void setPath(TagPath path) {
        this.path = path;
    }

    public DiagnosticsSample getDiagnostics() {
        return diagnostics;
    }

    public void setDiagnostics(DiagnosticsSample diagnostics) {
        this.diagnostics = diagnostics;
    }
}
