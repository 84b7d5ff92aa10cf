/*
 * Turns a NamedManifest into one flat JSON object for the config pages, pairing the manifest's
 * name with the description, title, enabled flag, parent and inheritable flag read from its
 * ProjectManifest.
 */
package com.garvozo.ignition.gateway.web.pages.config.serializers;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.project.NamedManifest;
import com.garvozo.ignition.common.project.ProjectManifest;

import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;

public class NamedManifestSerializer implements JsonSerializer<NamedManifest> {
    @Override
    public JsonElement serialize(NamedManifest src, Type typeOfSrc, JsonSerializationContext context) {

        ProjectManifest manifest = src.getManifest();

        JsonObject obj = new JsonObject();
        obj.addProperty("name", src.getName());
        obj.addProperty("description", manifest.getDescription());
        obj.addProperty("title", manifest.getTitle());
        obj.addProperty("enabled", manifest.isEnabled());
        // StringUtils.defaultString turns a null parent into an empty string, so the parent
        // property is always text, even for a manifest with no parent.
        obj.addProperty("parent", StringUtils.defaultString(manifest.getParent()));
        obj.addProperty("inheritable", manifest.isInheritable());

        return obj;
    }


}
