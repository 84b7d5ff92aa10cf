/*
 * Publishes one fixed value, built from a whole QualifiedValue or from a quality with a null
 * value, and never changes it. Configuration, leasing and destroy do nothing, and writes are
 * refused with Bad_Unsupported. It reports an optional diagnostic label and text through
 * sampleDiagnostics.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.config.PropertySet;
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

public class ErrorValueActor extends AbstractValueGeneratingActor implements Diagnosable {
    /**
     * One logger is shared by all instances.
     */
    protected static final LoggerEx logger = LoggerEx.newBuilder().build("tags.execution.actors.error");

    private String diagnosticLabel;
    private String diagnosticInfo;
    private final QualifiedValue value;

    public ErrorValueActor(QualifiedValue value) {
        this.value = value;
        // lastPublished is preset so that a listener attached before initialize still receives
        // this value when setListener replays it.
        this.lastPublished = this.value;
    }

    public ErrorValueActor(QualityCode quality) {
        this.value = new BasicQualifiedValue(null, quality);
        this.lastPublished = this.value;
    }

    public ErrorValueActor(QualityCode quality, String diagnosticLabel, String diagnosticInfo) {
        this.value = new BasicQualifiedValue(null, quality);
        this.lastPublished = this.value;
        this.diagnosticLabel = diagnosticLabel;
        this.diagnosticInfo = diagnosticInfo;
    }

    @Override
    protected LoggerEx getLogger() {
        return logger;
    }

    @Override
    public void setLeased(boolean leased) {
    }

    @Override
    public void initialize(NodeContext context, PropertySet configuration) {
        // The call must be forced because the value already equals lastPublished from the
        // constructor and would otherwise be skipped as unchanged.
        fireValueChange(value, true);
    }

    @Override
    public void destroy(NodeContext context, ShutdownReason reason) {
    }

    @Override
    public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
        return false;  // no configuration required.
    }

    @Override
    public Object processWrite(NodeContext context, CompletableFuture<QualityCode> cf, SecurityContext security, Object value, Optional<SubIndex> subIndex) {
        // Writes are refused right away and nothing is stored.
        cf.complete(QualityCode.Bad_Unsupported);
        return WRITE_HANDLED_SENTINEL;
    }

    public void setDiagnosticInfo(String label, String data) {
        this.diagnosticLabel = label;
        this.diagnosticInfo = data;
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        // Nothing is reported when the text is blank; a null label falls back to "Information".
        if (!StringUtils.isBlank(diagnosticInfo)) {
            sample.addError(StringUtils.defaultString(diagnosticLabel, "Information"), diagnosticInfo);
        }
    }

}
