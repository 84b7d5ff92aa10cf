/*
 * Common type for mountable UI components; only ReactComponentInfo and ExtensionPointResourceForm
 * may implement it.
 */
package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.RefSchema;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import java.util.Optional;

@RefSchema("#/components/schemas/WebUiComponent")
public sealed interface WebUiComponent permits ReactComponentInfo, ExtensionPointResourceForm {

    WebUiComponentType getType();


    /**
     * Empty unless overridden, as ReactComponentInfo does.
     */
    default Optional<SystemJsModule> getModule() {
        return Optional.empty();
    }
}
