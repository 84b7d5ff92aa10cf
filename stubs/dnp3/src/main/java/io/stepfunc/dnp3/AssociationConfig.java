// Stand-in for io.stepfunc.dnp3.AssociationConfig of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import java.time.Duration;

/** Settings of an association: unsolicited classes, startup integrity poll, time sync, timeouts. */
public final class AssociationConfig {
    public final EventClasses disableUnsolClasses;
    public final EventClasses enableUnsolClasses;
    public final Classes startupIntegrityClasses;
    public final EventClasses eventScanOnEventsAvailable;
    public AutoTimeSync autoTimeSync = AutoTimeSync.NONE;
    public Duration responseTimeout = Duration.ofSeconds(5);
    public Duration keepAliveTimeout = Duration.ofMinutes(1);

    public AssociationConfig(EventClasses disableUnsolClasses, EventClasses enableUnsolClasses,
                             Classes startupIntegrityClasses, EventClasses eventScanOnEventsAvailable) {
        this.disableUnsolClasses = disableUnsolClasses;
        this.enableUnsolClasses = enableUnsolClasses;
        this.startupIntegrityClasses = startupIntegrityClasses;
        this.eventScanOnEventsAvailable = eventScanOnEventsAvailable;
    }

    public AssociationConfig withAutoTimeSync(AutoTimeSync value) {
        this.autoTimeSync = value;
        return this;
    }

    public AssociationConfig withResponseTimeout(Duration value) {
        this.responseTimeout = value;
        return this;
    }

    public AssociationConfig withKeepAliveTimeout(Duration value) {
        this.keepAliveTimeout = value;
        return this;
    }
}
