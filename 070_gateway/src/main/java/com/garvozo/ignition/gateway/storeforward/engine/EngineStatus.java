package com.garvozo.ignition.gateway.storeforward.engine;

import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Captures the status of the default {@link StoreAndForwardEngine} currently installed within the Gateway.
 * This exists to provide the most relevant details on the status of the engine, and what the current mode is.
 */
public record EngineStatus(
    EngineMode mode,
    Optional<LocalizedString> reasoning,
    boolean accepting
) {

    public static EngineStatus fullyOperationStatus() {
        return new EngineStatus(EngineMode.FULLY_OPERATIONAL, Optional.empty(), true);
    }

    /**
     * Storage-only still accepts data, so writes to local storage continue without forwarding.
     */
    public static EngineStatus storageOnlyStatus(@Nullable LocalizedString reasoning) {
        return new EngineStatus(EngineMode.STORAGE_ONLY, Optional.ofNullable(reasoning), true);
    }

    /**
     * Errored is the only mode that reports not accepting, and the reason may be absent.
     */
    public static EngineStatus erroredStatus(@Nullable LocalizedString reasoning) {
        return new EngineStatus(EngineMode.ERRORED, Optional.ofNullable(reasoning), false);
    }

    public enum EngineMode {
        FULLY_OPERATIONAL(new LocalizedString("StoreAndForward.EngineMode.FullyOperational")),
        STORAGE_ONLY(new LocalizedString("StoreAndForward.EngineMode.StorageOnly")),
        ERRORED(new LocalizedString("StoreAndForward.EngineMode.Errored"));

        private final LocalizedString description;

        EngineMode(LocalizedString description) {
            this.description = description;
        }

        public String getLocalizedDescription(Locale locale) {
            return description.toString(locale);
        }

        public String getLocalizedDescription() {
            return description.toString();
        }
    }

}
