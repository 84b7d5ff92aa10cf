package com.garvozo.ignition.gateway.tags.actors.factories.value;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;

/**
 * Used to generate an error state on a tag.  Useful at runtime when an exception is thrown and handled gracefully
 * but the expression for the tag needs to be a non-null failure. If {@link QualifiedValue} is provided, that value
 * when published is returned.  If a {@link QualityCode} is provided, then a null value with the {@link QualityCode} is returned.
 * Diagnosable info will be exposed in the tags page about this tag if provided.
 */
public class ErrorValueActor extends AbstractValueGeneratingActor implements Diagnosable {

    protected final static LoggerEx logger = LoggerEx.newBuilder().build("tags.execution.actors.error");

    private String diagnosticLabel;
    private String diagnosticInfo;

    private final QualifiedValue value;

    public ErrorValueActor(QualifiedValue value) {
        this.value = value;
        // Pre-setting lastPublished means a listener attached before initialize already sees the
        // error value.
        this.lastPublished = this.value;
    }

    /**
     * Publishes a null value carrying the given quality.
     */
    public ErrorValueActor(QualityCode quality) {
        this.value = new BasicQualifiedValue(null, quality);
        this.lastPublished = value;
    }

    public ErrorValueActor(QualityCode quality, String diagnosticLabel, String diagnosticInfo) {
        this.value = new BasicQualifiedValue(null, quality);
        this.lastPublished = value;
        this.diagnosticLabel = diagnosticLabel;
        this.diagnosticInfo = diagnosticInfo;
    }

    @Override
    protected LoggerEx getLogger() {
        return logger;
    }

    @Override
    public void setLeased(boolean leased) {
        // ignore
    }

    @Override
    public void initialize(NodeContext context, BoundPropertySet configuration) {
        // Forced, because the value equals lastPublished and would otherwise be dropped as
        // unchanged.
        fireValueChange(value, true);
    }

    @Override
    public void destroy(NodeContext context, ShutdownReason reason) {
        //Ignore
    }

    @Override
    public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
        //No-op
        return false;
    }

    @Override
    public Object processWrite(
        NodeContext context,
        CompletableFuture<QualityCode> cf,
        SecurityContext security, Object value, Optional<SubIndex> subIndex) {
        // ignore
        cf.complete(QualityCode.Bad_Unsupported);
        return WRITE_HANDLED_SENTINEL;
    }

    public void setDiagnosticInfo(String label, String data) {
        this.diagnosticLabel = label;
        this.diagnosticInfo = data;
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        // Diagnostics appear only when the info text is non-blank. A missing label is shown as
        // "Information".
        if (!StringUtils.isBlank(diagnosticInfo)) {
            sample.addError(StringUtils.defaultString(diagnosticLabel, "Information"), diagnosticInfo);
        }
    }
}
