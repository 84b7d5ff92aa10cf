// Stand-in for the engine's print setting "DuplexMode": the duplex mode.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have the duplex mode; the setters return the settings for chaining.
 */
public interface DuplexMode<T extends PrintSettings> {

    T duplexMode(com.teamdev.jxbrowser.print.DuplexMode duplexMode);

    com.teamdev.jxbrowser.print.DuplexMode duplexMode();
}
