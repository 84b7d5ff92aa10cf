/*
 * Binds a URL to the WebUiComponent shown there.
 */
package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public record Mount(@NonNull String url, @NonNull WebUiComponent component) {

    /**
     * Shortcut that builds a ReactComponentInfo from the component id and optional module.
     */
    public Mount(@NonNull String url, @NonNull String componentId, @Nullable SystemJsModule module) {
        this(url, new ReactComponentInfo(componentId, module));
    }
}
