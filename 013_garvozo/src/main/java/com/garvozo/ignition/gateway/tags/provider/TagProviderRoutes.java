/*
 * Exposes an authenticated PUT route that sets the enableTagReferenceStore flag of a named managed
 * tag provider and writes the change back to the gateway configuration. mount registers the route
 * and its OpenAPI description, and binds toggleEnableTagReferenceStore as the handler. The handler
 * packs the query parameter and raw body into a ToggleTagReferenceRequest, looks up the tag
 * provider resource type, and hands both to TagProviderRouteLogic. That logic validates the input,
 * finds the existing resource, rebuilds its config.json with the new flag and pushes it as a
 * modification. Failures are written to the servlet response through sendError.
 */
package com.garvozo.ignition.gateway.tags.provider;

import static com.garvozo.ignition.gateway.tags.api.TagProviderProfileConfig.TAG_PROVIDER_RESOURCE_TYPE;
import static com.garvozo.ignition.gateway.tags.provider.TagProviderUtils.decodeTagProviderResource;
import static com.garvozo.ignition.gateway.tags.provider.TagProviderUtils.getTagProviderResource;
import static com.garvozo.ignition.gateway.tags.provider.TagProviderUtils.pushUpdatedResource;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.tags.api.TagProviderProfileConfig;
import com.garvozo.ignition.gateway.tags.config.storage.ManagedTagProviderSettings;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.LoggerFactory;

public class TagProviderRoutes {
  public static final String API_GROUP = "managed-tag-provider";
  /**
   * Nulls are serialized so that null fields still appear as keys in the written config.json.
   */
  private static final Gson GSON = new GsonBuilder()
      .setPrettyPrinting()
      .serializeNulls()
      .create();

  /**
   * Requires WRITE permission; the OpenAPI block only documents the contract, and the handler does
   * its own parsing and validation.
   */
  public void mount(RouteGroup routes) {
    routes.newRoute("/" + API_GROUP)
        .method(HttpMethod.PUT)
        .requirePermission(PermissionType.WRITE)
        .type("application/json")
        .openApi(api -> api
            .tag(API_GROUP)
            .summary("Managed Tag Provider")
            .description("This endpoint modifies the Tag Reference Store property of a Managed Tag Provider.")
            .queryParameter(
                "tagProviderName",
                "The name of the Managed Tag Provider to modify.",
                true,
                JsonType.STRING,
                new JsonPrimitive("exampleProvider")
            )
            .requestBody(
                "The new state of enableTagReferenceStore",
                true,
                "application/json",
                SchemaUtil.builder().type(JsonType.BOOLEAN).build(),
                new JsonPrimitive(true)
            )
            .response(
                200,
                "Success - enableTagReferenceStore state changed.",
                "application/json",
                SchemaUtil.builder()
                    .property("tagProviderName", JsonType.STRING)
                    .property("enableTagReferenceStore", JsonType.BOOLEAN)
                    .build()
            )
        )
        .handler(this::toggleEnableTagReferenceStore)
        .mount();
  }

  private JsonElement toggleEnableTagReferenceStore(RequestContext request, HttpServletResponse response) {
    ToggleTagReferenceRequest toggleRequest;
    try {
      toggleRequest = new ToggleTagReferenceRequest(
          request.getParameter("tagProviderName"),
          request.readBody()
      );
    } catch (IOException e) {
      // A body that cannot be read ends the request here with 400 and a null return, so no JSON
      // body is produced.
      sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Error reading request body");
      return null;
    }
    // The registry's meta has no usable generic type, so a raw cast is needed. orElseThrow raises
    // NoSuchElementException if the tag provider type is not registered.
    ResourceTypeMeta<ExtensionPointConfig<TagProviderProfileConfig, ?>> resourceTypeMeta =
        (ResourceTypeMeta) request.getGatewayContext()
            .getConfigurationManager()
            .getResourceTypeMetaRegistry()
            .find(TAG_PROVIDER_RESOURCE_TYPE)
            .orElseThrow();
    boolean success = TagProviderRouteLogic.toggleTagReferenceStore(
        resourceTypeMeta, response, request.getGatewayContext().getConfigurationManager(), toggleRequest
    );
    // The body is returned even when success is false; in that case the error status has already
    // been sent by the logic.
    return createSuccessResponse(toggleRequest.tagProviderName(), success);
  }

  /**
   * The body carries the provider name as given in the query and a success flag.
   */
  private JsonElement createSuccessResponse(String tagProviderName, boolean success) {
    var responseBody = new JsonObject();
    responseBody.add("tagProviderName", new JsonPrimitive(tagProviderName));
    responseBody.add("success", new JsonPrimitive(success));
    return responseBody;
  }

  /**
   * Returns null so callers can use it directly as a handler result. An IOException from the
   * servlet is only logged at debug level, so callers can't tell whether the error reached the
   * client.
   */
  public static JsonElement sendError(HttpServletResponse response, int errorCode, String message) {
    try {
      response.sendError(errorCode, message);
    } catch (IOException ex) {
      LoggerFactory.getLogger(TagProviderRoutes.class).debug("Unable to send error", ex);
    }
    return null;
  }

  /**
   * The body is kept as raw text so that validation can reject anything other than the two boolean
   * words.
   */
  public record ToggleTagReferenceRequest(String tagProviderName, String enableTagReferenceStore) {
  }

  public static class TagProviderRouteLogic {

    private TagProviderRouteLogic() {
      throw new UnsupportedOperationException("Utility class should not be instantiated");
    }

    /**
     * Checks run in this order: name, body, lookup, update. Each failure sends its error status
     * and returns false; true is returned only after the push went through.
     */
    public static boolean toggleTagReferenceStore(
        ResourceTypeMeta<ExtensionPointConfig<TagProviderProfileConfig, ?>> resourceTypeMeta,
        HttpServletResponse response,
        ConfigurationManager configurationManager,
        ToggleTagReferenceRequest toggleRequest
    ) {
      if (toggleRequest.tagProviderName == null) {
        sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Tag Provider Name is required");
        return false;
      }

      // Only "true" or "false" in any letter case pass, so parseBoolean below sees one of those
      // two words. For example, "1", "yes" or " true" with a space each get a 400.
      if (toggleRequest.enableTagReferenceStore() == null || (!toggleRequest.enableTagReferenceStore()
          .equalsIgnoreCase("true") && !toggleRequest.enableTagReferenceStore().equalsIgnoreCase("false"))) {
        sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Request body must be 'true' or 'false'");
        return false;
      }
      String tagProviderName = toggleRequest.tagProviderName;
      boolean enableTagReferenceStore = Boolean.parseBoolean(toggleRequest.enableTagReferenceStore());
      var existingResource = getTagProviderResource(configurationManager, tagProviderName).orElse(null);
      // A name with no matching resource is reported as 400, not 404.
      if (existingResource == null) {
        sendError(
            response,
            HttpServletResponse.SC_BAD_REQUEST,
            "Unable to find Managed Tag Provider with name '" + tagProviderName + "'"
        );
        return false;
      }
      try {
        updateManagedTagProviderResource(
            configurationManager,
            resourceTypeMeta,
            existingResource,
            enableTagReferenceStore,
            tagProviderName
        );
      } catch (Exception e) {
        sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to toggle tag reference status");
        return false;
      }
      return true;
    }

    /**
     * The profile is replaced outright with a MANAGED profile carrying the requested flag, and is
     * not merged with the old one. If decoding yields null, the later config() call throws, and
     * the caller reports that as 500.
     */
    public static void updateManagedTagProviderResource(
        ConfigurationManager configurationManager,
        ResourceTypeMeta<ExtensionPointConfig<TagProviderProfileConfig, ?>> resourceTypeMeta,
        Resource existingResource,
        boolean enableTagReferenceStore,
        String tagProviderName
    ) throws PushException {
      var decodedResource = decodeTagProviderResource(resourceTypeMeta, existingResource);
      var config = new TagProviderProfileConfig("MANAGED", false, enableTagReferenceStore);
      pushUpdatedResource(
          configurationManager,
          buildUpdatedResource(tagProviderName, decodedResource, config),
          decodedResource
      );
    }

  }

  /**
   * Existing settings are kept as they are. If none are present, ManagedTagProviderSettings(0) is
   * written instead, so the file always has both "profile" and "settings" members.
   */
  private static Resource buildUpdatedResource(
      String tagProviderName,
      DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> decodedResource,
      TagProviderProfileConfig config
  ) {
    JsonElement settings = decodedResource.config().settings().isPresent()
        ? GSON.toJsonTree(decodedResource.config().settings().get())
        : GSON.toJsonTree(new ManagedTagProviderSettings(0));
    var resourceData = new JsonObject();
    resourceData.add("profile", GSON.toJsonTree(config));
    resourceData.add("settings", settings);
    // Each update gets a fresh random uuid attribute, and the path is derived from the requested
    // name under the tag provider type.
    return Resource.newBuilder()
        .setResourceCollectionName("core")
        .setResourcePath(TAG_PROVIDER_RESOURCE_TYPE.childPath(tagProviderName))
        .putAttribute("uuid", UUID.randomUUID().toString())
        .putData("config.json", GSON.toJson(JsonUtilities.createDeterministicCopy(resourceData)))
        .build();
  }
}
