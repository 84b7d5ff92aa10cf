/*
 * Body of a rename request: the required new name, plus a ReferenceHandling choice for when the
 * rename would affect references.
 */
package com.garvozo.ignition.gateway.config.routes;

import com.garvozo.ignition.gateway.config.ReferenceHandling;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

public record RenameRequest(
        @Description("The new name for the specified resource.")
        @Required
        String name,
        @Description("What to do if the rename would affect references")
        ReferenceHandling references) {}
