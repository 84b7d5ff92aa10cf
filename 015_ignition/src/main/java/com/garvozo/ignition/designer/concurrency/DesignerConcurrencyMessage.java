/*
 * Converts between lists of ResourceSession and a compact JSON message, in both directions.
 * fromResources gives each distinct resource path an integer id and writes a "resources" object
 * that maps each parent folder string to its resource names and their ids. It also writes a
 * "sessions" array, with each session's info plus the ids of its resources. toResources rebuilds
 * the id-to-path map from "resources", then resolves each session's ids against it.
 */
package com.garvozo.ignition.designer.concurrency;

import com.garvozo.ignition.common.ConcurrencySessionInfo;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DesignerConcurrencyMessage {

    public static final String SYNC = "designer-concurrency-sync";
    public static final String SESSION_UPDATE = "designer-concurrency-resource-update";
    public static final String REMOVE = "designer-concurrency-remove";
    public static final String PROJECT_UPDATE = "designer-concurrency-project-update";

    /**
     * Shared instance; fromResources uses it to turn each session's info into a JSON object tree.
     */
    public static final Gson GSON =
        new GsonBuilder().enableComplexMapKeySerialization()
            .create();

    private DesignerConcurrencyMessage() { /* NO-OP */ }

    /**
     * Expects the shape written by fromResources; a missing "resources" or "sessions" member
     * causes an exception in the helpers below.
     */
    public static List<ResourceSession> toResources(JsonObject message) {
        Map<Integer, ResourcePath> resources = createResourceMap(message.getAsJsonObject("resources"));
        return createResourceSessions(resources, message.getAsJsonArray("sessions"));
    }

    /**
     * For {"a/b": {"c": 3}}, id 3 maps to the path built from "a/b" and "c"; if an id appears
     * twice, the later entry overwrites the earlier one.
     */
    private static Map<Integer, ResourcePath> createResourceMap(JsonObject resources) {
        Map<Integer, ResourcePath> resourceMap = new HashMap<>();

        resources.entrySet()
            .forEach(folderEntry ->
                folderEntry.getValue().getAsJsonObject()
                    .entrySet()
                    .forEach(resourceEntry -> {
                        int id = resourceEntry.getValue().getAsInt();
                        ResourcePath path = createResourcePath(folderEntry.getKey(), resourceEntry.getKey());
                        resourceMap.put(id, path);
                    }));

        return resourceMap;
    }

    private static List<ResourceSession> createResourceSessions(
        Map<Integer, ResourcePath> resourceMap,
        JsonArray sessionObject
    ) {
        List<ResourceSession> sessions = new ArrayList<>(sessionObject.size());
        // The message carries no timestamp, so every session built in one call gets the same
        // current time.
        long ignored = System.currentTimeMillis();
        sessionObject.forEach(e -> {
            JsonObject o = e.getAsJsonObject();

            ConcurrencySessionInfo info =
                new ConcurrencySessionInfo(o.get("id").getAsString(),
                    o.get("ipAddress").getAsString(),
                    o.get("hostname").getAsString(),
                    o.get("username").getAsString(),
                    ignored);
            List<ResourcePath> resources = new ArrayList<>();
            // An id absent from resourceMap adds a null entry to the list.
            o.getAsJsonArray("resources").forEach(id -> resources.add(resourceMap.get(id.getAsInt())));
            sessions.add(new ResourceSession(info, resources));
        });
        return sessions;
    }


    private static ResourcePath createResourcePath(String folderPath, String resourcePath) {
        // StringUtils.split drops empty tokens. "m/t" with "x/y" gives [m, t, x, y], that is type
        // (m, t) with path "x/y"; "m/t" with "" gives two parts and an empty path; "m" with ""
        // gives one part and is rejected.
        String[] parts = StringUtils.split(folderPath + "/" + resourcePath, "/");
        if (parts.length <= 1) {
            throw new IllegalArgumentException("Cannot construct resource path for " + folderPath);
        } else if (parts.length > 2) {
            return new ResourcePath(
                new ResourceType(parts[0], parts[1]),
                StringUtils.join(parts, "/", 2, parts.length)
            );
        } else {
            return new ResourcePath(new ResourceType(parts[0], parts[1]), "");
        }
    }

    public static JsonObject fromResources(List<ResourceSession> sessions) {
        JsonObject message = new JsonObject();
        JsonObject resourcesObj = new JsonObject();
        // A mutable counter the lambda can increment; ids are 0, 1, 2 and so on, in the order the
        // paths are first met in the stream.
        AtomicInteger nextId = new AtomicInteger();
        Map<ResourcePath, Integer> resourceIds =
            sessions.stream().flatMap(s -> s.resources().stream()).distinct().collect(Collectors.toMap(
                Function.identity(),
                r -> nextId.getAndIncrement()
            ));
        resourceIds.forEach((path, id) -> {

            // Grouping by the parent's string form; toResources later splits this key back into a
            // type and a path.
            String parent = path.getParent().toString();
            JsonObject folderObj = resourcesObj.getAsJsonObject(parent);
            if (folderObj == null) {
                folderObj = new JsonObject();
                resourcesObj.add(parent, folderObj);
            }
            folderObj.addProperty(path.getName(), id);
        });
        message.add("resources", resourcesObj);
        JsonArray sessionArray = new JsonArray();

        sessions.forEach(s -> {
            JsonArray resourceArray = new JsonArray();
            s.resources().forEach(p -> resourceArray.add(resourceIds.get(p)));
            // toResources reads back fields named id, ipAddress, hostname and username from this
            // object, next to the added "resources" array.
            JsonElement element = GSON.toJsonTree(s.sessionInfo());
            element.getAsJsonObject().add("resources", resourceArray);
            sessionArray.add(element);
        });

        message.add("sessions", sessionArray);

        return message;
    }

}
