/*
 * Builds the edge journal resource, and computes and applies the bit flags stored with each
 * journal event. buildEdgeJournalResource serializes a profile and its local settings through the
 * shared GSON instance, then passes them to buildJournalResource, which wraps them into a core
 * resource. getEventData picks or builds the EventData for a transition. buildFlagsForEvent folds
 * that data and the event into a flag integer. shouldSkipEvent later reads those same bits against
 * the journal settings to decide whether an event is stored.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.PropertySetBuilder;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.SimplePatternSearcher;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Utility methods for the journal.
 */
public class AlarmJournalUtils {
    /**
     * Null-valued fields are kept as explicit JSON nulls rather than dropped, and pretty printing
     * only changes the layout of the written config.json.
     */
    static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .serializeNulls()
        .create();

    private AlarmJournalUtils() {
    }

    public static AlarmJournalConfig defaultEdgeJournalProfile() {
        return new AlarmJournalConfig("LOCAL", false);
    }

    public static Resource defaultEdgeJournalResource() {
        return buildEdgeJournalResource(
            AlarmJournalUtils.defaultEdgeJournalProfile(),
            EdgeJournalManager.DEFAULT_EDGE_JOURNAL_CONFIG
        );
    }

    public static Resource buildEdgeJournalResource(AlarmJournalConfig profile, LocalAlarmJournalConfig settings) {
        JsonObject settingsJson = GSON.toJsonTree(settings).getAsJsonObject();
        // The pruning entry is removed from the serialized settings, so the edge resource never
        // carries pruning configuration, even when the settings object has one.
        settingsJson.remove("pruning");
        return buildJournalResource(GSON.toJsonTree(profile), settingsJson);
    }

    public static Resource buildJournalResource(JsonElement profileJson, JsonElement settingsJson) {

        JsonObject configJson = new JsonObject();
        configJson.add("profile", profileJson);
        configJson.add("settings", settingsJson);

        // Each call stamps a fresh random uuid attribute, so two resources built from identical
        // JSON still differ there. The config.json payload is written from
        // JsonUtilities.createDeterministicCopy of the wrapper holding profile and settings.
        return Resource.newBuilder()
            .setResourceCollectionName("core")
            .setResourcePath(AlarmJournalConfig.RESOURCE_TYPE.subPath(
                "EdgeJournal"
            ))
            .setOverridable(false)
            .putAttribute("uuid", UUID.randomUUID().toString())
            .setDocumentation("Edge Alarm Journal")
            .putData(
                "config.json",
                GSON.toJson(JsonUtilities.createDeterministicCopy(configJson))
            ).build();
    }

    /**
     * Get the EventData for a given transition.
     */
    public static @Nullable EventData getEventData(AlarmEvent event, AlarmStateTransition transition) {
        // Active, Clear and Ack return the event's stored data, which can be null. Enabled and
        // Disabled build a one-property EventData whose marker later makes buildFlagsForEvent set
        // bit 32. Any other transition yields null.
        return switch (transition) {
            case Active -> event.getActiveData();
            case Clear -> event.getClearedData();
            case Ack -> event.getAckData();
            case Enabled -> new EventData(new PropertySetBuilder()
                .set(CommonAlarmProperties.IsEnabledEvent, true)
                .build()
            );
            case Disabled -> new EventData(new PropertySetBuilder()
                .set(CommonAlarmProperties.IsDisabledEvent, true)
                .build()
            );
            default -> null;
        };
    }

    /**
     * Determine the event flags to store with this state transition.
     *
     * @param eventData data for the event.
     * @return the base flags combined with the flags for this event
     * FLAGS:
     * 1 = system
     * 2 = shelved
     * 4 = is system ack
     * 16 = cleared
     * 32 = from enabled or disabled change
     */
    public static int buildFlagsForEvent(EventData eventData, AlarmEvent event, int baseFlags) {
        // Bits are only added to baseFlags, never cleared. event may be null, and then shelved
        // status comes from eventData alone; eventData must be non-null. Example: a shelved,
        // cleared event whose data has SystemAck true, with baseFlags 0, gives 2|16|4 = 22.
        int ret = baseFlags;

        boolean shelved = (event != null && event.isShelved())
            || eventData.getNonNull(CommonAlarmProperties.IsShelved, false);
        boolean isClear = event != null && event.isCleared();

        if (shelved) {
            ret |= 2;
        }

        if (isClear) {
            ret |= 0x10;
        }

        if (event != null && event.getNonNull(CommonAlarmProperties.IsSystemEvent, false)) {
            ret |= 1;
        }

        if (eventData.getNonNull(CommonAlarmProperties.SystemAck, false)) {
            ret |= 4;
        }

        // Are we enabled, or disabling?
        if (eventData.getNonNull(CommonAlarmProperties.IsEnabledEvent, false)
            || eventData.getNonNull(CommonAlarmProperties.IsDisabledEvent, false)) {
            ret |= 0x20;
        }

        return ret;
    }

    public static @NonNull List<SimplePatternSearcher> getPatternListFromFilter(@Nullable String filterString) {
        // Null or empty input gives an empty list. Otherwise each untrimmed comma-separated piece
        // becomes one searcher. String.split drops trailing empty pieces but keeps inner ones, so
        // "a,,b" yields three searchers, one of them with an empty pattern.
        if (StringUtils.isEmpty(filterString)) {
            return Collections.emptyList();
        } else {
            return Arrays.stream(filterString.split(","))
                .map(str -> new SimplePatternSearcher(str, true))
                .toList();
        }
    }

    /**
     * Do we need or want to skip this event
     *
     * @param settings  AlarmJournalSettings that define the rules.
     * @param priority  Priority of the Event, e.g.: 500
     * @param eventFlags Event Flags, e.g.: 41
     * @return boolean True if it needs to be skipped, false otherwise.
     */
    public static boolean shouldSkipEvent(AlarmJournalSettings settings, int priority, int eventFlags) {
        // With neither store-and-forward nor enabled set, nothing is skipped here. With
        // store-and-forward set on a disabled journal, isEventStorable returns false, so the event
        // is skipped.
        if (settings.useSf() || settings.enabled()) {
            return !isEventStorable(settings, priority, eventFlags);
        } else {
            return false;
        }
    }

    private static boolean isEventStorable(AlarmJournalSettings settings, int priority, int eventFlags) {
        if (!settings.enabled()) {
            return false;
        }
        Flags flags = new Flags(eventFlags);

        boolean isShelved = flags.hasFlag(2);
        // Shelving removes system status, so flags 3 (system plus shelved) go through the shelved
        // rules instead of the system shortcut.
        boolean isSystemEvent = flags.hasFlag(1) && !isShelved;

        boolean isFromEnableChange =
            settings.allowEnabledChanges() || !flags.hasFlag(32);
        boolean isPriority = settings.minimumPriority() <= priority;

        // Unshelved system events are stored regardless of priority and the enabled-change setting.
        return isSystemEvent ||
            (((settings.allowShelved() && isShelved) || (isPriority && !isShelved)) && isFromEnableChange);

    }
}
