/*
 * Lists five speech speeds, each paired with an SSML rate keyword. Display names come from bundle
 * keys built from the lowercased constant name, for example VerySlow reads
 * "enums.ttsspeed.veryslow".
 */
package com.garvozo.ignition.gateway.services.tts;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

public enum TTSSpeed implements Localized {
    Normal("default"),
    VerySlow("x-slow"),
    Slow("slow"),
    Fast("fast"),
    VeryFast("x-fast");

    String ssml;

    TTSSpeed(String ssml) {
        this.ssml = ssml;
    }

    public String toSSMLValue() {
        return ssml;
    }

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }

    @Override
    public String toString(Locale locale) {
        return BundleUtil.get()
                .getStringLenient(locale, "enums.ttsspeed." + name().toLowerCase());
    }
}
