package com.garvozo.ignition.gateway.alarming.config;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

/**
 * The general alarm settings as an older gateway kept them: a single row (id 0) of the internal
 * database. Read only to migrate them into the {@link GeneralAlarmSettingsConfig} resource; the
 * field names become the resource's keys (startupSuppressionTime, liveEventLimit,
 * notifyInitialEvents).
 */
@Deprecated(since = "8.3.0")
public class GeneralAlarmSettings extends PersistentRecord {

    /**
     * META has to come first, since the fields below pass it to their constructors.
     */
    public static final RecordMeta<GeneralAlarmSettings> META =
        new RecordMeta<>(GeneralAlarmSettings.class, "GeneralAlarmSettings");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Minutes that events are kept across a shutdown, so that a restart does not raise them again;
     * 0 turns this off.
     */
    public static final IntField StartupSuppressionTime =
        new IntField(META, "StartupSuppressionTime").setDefault(10);

    /**
     * How many live (active or unacknowledged) events one alarm may have before the oldest are
     * acknowledged by the system.
     */
    public static final IntField LiveEventLimit = new IntField(META, "LiveEventLimit").setDefault(5);

    /**
     * Whether events caused by an alarm's initial state are sent to notification.
     */
    public static final BooleanField NotifyInitialEvents =
        new BooleanField(META, "NotifyInitialEvents").setDefault(false);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public long getId() {
        return getLong(Id);
    }

    /**
     * Reads StartupSuppressionTime, whatever the method is called. The int widens to double, so
     * the default 10 comes back as 10.0.
     */
    public double getPersistedEventLifetimeMinutes() {
        return getInt(StartupSuppressionTime);
    }

    public int getLiveEventLimit() {
        return getInt(LiveEventLimit);
    }

    /**
     * Reads NotifyInitialEvents, which is false unless the row says otherwise.
     */
    public boolean sendInitialEvents() {
        return getBoolean(NotifyInitialEvents);
    }
}
