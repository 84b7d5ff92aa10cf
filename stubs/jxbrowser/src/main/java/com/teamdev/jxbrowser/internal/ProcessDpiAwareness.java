// Stand-in for the engine's Windows DPI awareness levels of a process.
package com.teamdev.jxbrowser.internal;

/**
 * DPI awareness of a Windows process, by its PROCESS_DPI_AWARENESS value.
 */
public enum ProcessDpiAwareness {
    DPI_UNAWARE,
    SYSTEM_DPI_AWARE,
    PER_MONITOR_DPI_AWARE;

    /**
     * @throws IllegalArgumentException for a value other than 0, 1 or 2
     */
    public static ProcessDpiAwareness from(int value) {
        if (value < 0 || value >= values().length) {
            throw new IllegalArgumentException("Unknown DPI awareness: " + value);
        }
        return values()[value];
    }
}
