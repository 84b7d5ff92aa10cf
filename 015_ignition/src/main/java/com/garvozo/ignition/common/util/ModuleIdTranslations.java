package com.garvozo.ignition.common.util;

import org.jspecify.annotations.NonNull;

public final class ModuleIdTranslations {
    private ModuleIdTranslations() {}

    /**
     * Translate a module ID if a translation is available
     *
     * @param moduleId ID of the module to potentially translate
     * @return New module ID if so, same module ID otherwise
     */
    public static @NonNull String translate(@NonNull String moduleId) {
        // Only this one ID is mapped; every other ID is returned unchanged.
        if ("com.garvozo.taghistorian".equals(moduleId)) {
            return "com.garvozo.historian";
        }

        return moduleId;
    }
}
