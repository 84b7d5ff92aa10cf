/*
 * A menu entry that shows a WebUiComponent when clicked, with a title, tooltip text and a flag for
 * inactive collections.
 */
package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;

public record MenuAction(
    @Description("The text to be displayed in the menu")
    String title,

    @Description("Tooltip text to be displayed when hovering over the menu item")
    String description,

    @Description("The component to be displayed when the menu item is clicked")
    WebUiComponent component,

    @Description("Should this menu item be shown for inactive collections")
    Boolean showForInactiveCollection
) {

    /**
     * Sets showForInactiveCollection to false.
     */
    public MenuAction(String title, String description, WebUiComponent component){
        this(title, description, component, false);
    }
}
