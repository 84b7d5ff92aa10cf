/*
 * Exposes two gateway HTTP routes for data syncs: a POST that resets syncs chosen by key, and a
 * GET that lists every syncable the sync manager holds. mount registers both routes on the given
 * group with their permissions and OpenAPI docs. Each handler reaches the sync manager through the
 * request's gateway context, so the class keeps no per-request state.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret;
import com.garvozo.ignition.gateway.gan.sync.Syncable;
import com.garvozo.ignition.gateway.sync.SyncManager;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class SyncResetRoutes {
    /**
     * Used by both routes and listed by ApiRoutes in its OpenAPI group, so the two routes are
     * documented under that group.
     */
    public static final String TAG = "data-syncs";
    private static final Gson GSON = new Gson();

    public void mount(RouteGroup routes) {
        // POST /sync/reset - reset the data syncs with the given keys
        routes.newRoute("/sync/reset")
            .handler(this::resetSync)
            .method(HttpMethod.POST)
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.tag(TAG)
                .summary("Data Syncs Reset")
                .description("Reset the Data Syncs of the provided keys.")
                .requestBody(
                    "Body contains the keys of one or more data syncs to reset.",
                    true,
                    "application/json",
                    SchemaUtil.builder()
                        .property("keys", (Consumer<SchemaUtil.Builder>) schema ->
                            schema.type(JsonType.ARRAY)
                                .description("The keys of the data syncs to be reset")
                                .nonSecret(true)
                        )
                        .items(JsonType.STRING)
                        .build()
                )
                .response(200, "Data Sync reset", "application/json",
                    SchemaUtil.builder()
                        .type(JsonType.BOOLEAN)
                        .build()
                )
                .response(404, "A data sync with the given key was not found")
                .response(400, "Body must contain one or more data sync keys")
            )
            .mount();

        // Listing items are serialized with the shared Gson and described by the schema built from
        // the SyncableItem record.
        routes.newRoute("/sync/items")
            .itemListHandler(this::getSyncableItems)
            .itemSerializer(GSON)
            .itemSchema(SchemaUtil.fromType(SyncableItem.class))
            .openApi(api -> api.summary("Get Syncable Items").tag(TAG)
                .description("Get all syncable items from on the gateway.")
            )
            .requirePermission(PermissionType.READ)
            .mount();
    }

    /**
     * Maps each Syncable to a SyncableItem with its last sync id, key and sync type, in the order
     * the manager yields them. A manager with no syncables gives an empty list.
     */
    private List<SyncableItem> getSyncableItems(RequestContext req, HttpServletResponse res) {
        List<SyncableItem> syncableItems = new ArrayList<>();
        req.getGatewayContext().getSyncManager().getSyncables().forEach(syncableItem -> {
            var i = new SyncableItem(syncableItem.getLastSyncId(), syncableItem.getKey(), syncableItem.getSyncType());
            syncableItems.add(i);
        });
        return syncableItems;
    }

    /**
     * Returns true with status 200 only when the body has a non-empty keys array and every key
     * names a known syncable. Keys are reset one at a time in array order, so if [a, b, c] is sent
     * and b is unknown, a has already been reset when the 404 for b goes out, and c is never
     * reached.
     */
    private boolean resetSync(RequestContext req, HttpServletResponse res) throws IOException {
        JsonObject body = JsonParser.parseReader(req.getRequest().getReader()).getAsJsonObject();
        JsonElement keysElement = body.get("keys");
        // A keys field of any other JSON type counts as absent, which leads to the 400 branch
        // below.
        JsonArray keys = keysElement != null && keysElement.isJsonArray() ? keysElement.getAsJsonArray() : null;
        SyncManager syncManager = req.getGatewayContext().getSyncManager();

        if (keys != null && !keys.isEmpty()) {
            for (JsonElement key : keys) {
                Syncable sync = syncManager.getSyncable(key.getAsString());
                if (sync != null) {
                    sync.reset();
                } else {
                    res.sendError(404, String.format("Data Sync key %s not found", key.getAsString()));
                    return false;
                }
            }
            res.setStatus(200);
            return true;
        }

        res.setStatus(400);
        return false;
    }

    /**
     * Wire shape of one listing entry; id carries the syncable's last sync id, not a separate
     * identifier.
     */
    private record SyncableItem(
        long id,
        @NonSecret String key,
        String syncType
    ) { }
}
