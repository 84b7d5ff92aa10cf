/*
 * Carries the metadata a client needs about one extension point type: its type id, label and
 * description, whether new instances may be made, the UI components for adding and editing, extra
 * datagrid menu actions, and JSON prototypes of the default profile and settings. Each component's
 * @Description text and the @ListType element class feed the generated API schema.
 */
package com.garvozo.ignition.gateway.config.routes;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The add and edit components and both default prototypes are nullable, so consumers must handle
 * their absence; menuActions and the text fields carry no such marker.
 */
public record ExtensionPointInfo(
        @Description("The type identifier of this extension point")
        String typeId,
        @Description("The short name of this extension point")
        String label,
        @Description("A brief description of this extension point")
        String description,
        @Description("Whether or not new instances of this extension point are allowed")
        boolean canCreate,
        @Description("The component that is used to add new instances of this extension point")
        @Nullable WebUiComponent addComponent,
        @Description("The component that is used to edit existing instances of this extension point")
        @Nullable WebUiComponent editComponent,
        @Description("Custom actions for the datagrid menu")
        @ListType(MenuAction.class) List<MenuAction> menuActions,
        @Description("A prototype of the profile object for this extension point, with default values")
        @Nullable JsonElement defaultProfile,
        @Description("A prototype of the settings object for this extension point, with default values")
        @Nullable JsonElement defaultSettings) {}
