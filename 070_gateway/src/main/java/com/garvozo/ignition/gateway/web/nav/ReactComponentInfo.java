/*
 * Identifies a React component for the web UI by component id, with an optional SystemJS module
 * that holds it. Serializer writes a JSON object with type "react-component" and the componentId.
 * It adds the module's name only when a module is set. SCHEMA describes that same JSON shape for
 * the API schema.
 */
package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import java.lang.reflect.Type;
import java.util.Optional;
import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class ReactComponentInfo implements WebUiComponent {

    /**
     * Written to JSON as componentId.
     */
    private final String componentId;
    /**
     * May be null; getModule wraps it in an Optional instead of exposing the null.
     */
    private final SystemJsModule module;

    /**
     * Leaves the module null, so the serialized JSON has no module property.
     */
    public ReactComponentInfo(String componentId) {
        this(componentId, null);
    }

    public ReactComponentInfo(@NonNull String componentId, @Nullable SystemJsModule module) {
        this.componentId = componentId;
        this.module = module;
    }

    @Override
    public WebUiComponentType getType() {
        return WebUiComponentType.REACT_COMPONENT;
    }

    public String getComponentId() {
        return componentId;
    }

    @Override
    public Optional<SystemJsModule> getModule() {
        return Optional.ofNullable(module);
    }


    public static class Serializer implements JsonSerializer<ReactComponentInfo> {

        @Override
        public JsonElement serialize(ReactComponentInfo component, Type type, JsonSerializationContext ctx) {
            var obj = new JsonObject();

            // The type string comes from WebUiComponentType and is always "react-component" here.
            obj.addProperty("type", component.getType().type);
            obj.addProperty("componentId", component.getComponentId());
            // When there is no module the key is left out entirely rather than written as null.
            component.getModule()
                .ifPresent(m -> obj.addProperty("module", m.name()));

            return obj;
        }
    }

    /**
     * The type property is pinned to a constant, which lets consumers tell this kind apart from
     * the other WebUiComponent kind.
     */
    @SuppressWarnings("unused")
    public static final JsonObject SCHEMA = SchemaUtil.builder()
        .title("ReactComponent")
        .description("A React component that can be mounted in the UI.")
        .property("type", (Consumer<SchemaUtil.Builder>) b -> b.constant(WebUiComponentType.REACT_COMPONENT.type))
        .property("componentId", JsonType.STRING, "The react component id.")
        .property("module", JsonType.STRING, "The SystemJS module that contains the component to be rendered, if any.")
        .build();
}
