/*
 * Builds, reads, decodes and writes tag provider resources through the ConfigurationManager. The
 * builders assemble a JSON object with "profile" and "settings" members. They store it
 * pretty-printed as config.json in the "core" collection, with a random uuid attribute.
 * getTagProviderResource and decodeTagProviderResource fetch and decode an existing resource.
 * pushUpdatedResource then writes a changed copy back as a modify operation whose signature comes
 * from the decoded original. Decode and create failures are logged rather than thrown, while
 * pushUpdatedResource lets PushException reach its caller.
 */
package com.garvozo.ignition.gateway.tags.provider;

import static com.garvozo.ignition.gateway.tags.api.TagProviderProfileConfig.TAG_PROVIDER_RESOURCE_TYPE;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.DecodingException;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.tags.api.TagProviderProfileConfig;
import com.garvozo.ignition.gateway.tags.config.storage.ManagedTagProviderSettings;
import com.garvozo.ignition.gateway.tags.ep.StandardTagProviderSettings;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderConfiguration;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class TagProviderUtils {
  private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.TagProviderUtils");
  private static final Gson GSON = new GsonBuilder()
      .setPrettyPrinting()
      .serializeNulls()
      .create();

  private TagProviderUtils() {
    throw new UnsupportedOperationException("Utility class should not be instantiated");
  }

  /**
   * Decodes a Tag Provider resource using the resource type's codec.
   *
   * @param tagProviderMeta     tag provider type information
   * @param tagProviderResource tag provider resource to decode
   * @return tag provider resource as a decoded resource of type {@link ExtensionPointConfig}, or null if decoding failed
   */
  public static DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> decodeTagProviderResource(
      ResourceTypeMeta<ExtensionPointConfig<TagProviderProfileConfig, ?>> tagProviderMeta,
      Resource tagProviderResource
  ) {
    // If the codec returns a resource whose config() is null, the thrown DecodingException is
    // caught and that same object is returned. Null therefore comes back only when decode threw or
    // returned null itself.
    DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> decodedResource = null;
    try {
      decodedResource = tagProviderMeta.getCodec().decode(tagProviderResource);
      if (decodedResource == null || decodedResource.config() == null) {
        throw new DecodingException("Unable to decode: " + tagProviderResource.getResourceName());
      }
    } catch (DecodingException e) {
      LOG.error("Unable to retrieve Tag Provider: " + tagProviderResource.getResourceName(), e);
    }
    return decodedResource;
  }

  /**
   * Create a tag provider resource through the configuration manager
   */
  public static void createTagProviderOnDisk(ConfigurationManager configurationManager, Resource tagProviderResource) {
    try {
      configurationManager.push(List.of(ChangeOperation.newCreateOp(tagProviderResource)));
    } catch (PushException e) {
      LOG.errorf("Error when creating Tag Provider resource: {}", tagProviderResource.getResourceName(), e);
    }
  }

  /**
   * Uses StandardTagProviderSettings.Default for the settings member.
   */
  public static Resource standardTagProviderResource(String tagProviderName, String documentation) {
    return standardTagProviderResource(tagProviderName, documentation, StandardTagProviderSettings.Default);
  }

  /**
   * Unlike the managed builder, this resource also carries the given documentation text.
   */
  public static Resource standardTagProviderResource(
      String tagProviderName, String documentation, StandardTagProviderSettings tagProviderSettings
  ) {
    var resourceData = new JsonObject();
    resourceData.add("profile", createDefaultTagProviderProfileJson("STANDARD"));
    resourceData.add("settings", tagProviderSettings.toJson());

    return Resource.newBuilder()
        .setResourceCollectionName("core")
        .setResourcePath(TAG_PROVIDER_RESOURCE_TYPE.subPath(tagProviderName))
        .setOverridable(false)
        .putAttribute("uuid", UUID.randomUUID().toString())
        .setDocumentation(documentation)
        .putData("config.json", GSON.toJson(JsonUtilities.createDeterministicCopy(resourceData)))
        .build();
  }

  /**
   * The third constructor argument is the enableTagReferenceStore flag, as in the managed builder
   * below, so default profiles have it set to true.
   */
  public static JsonElement createDefaultTagProviderProfileJson(String providerType) {
    var config = new TagProviderProfileConfig(providerType, false, true);
    return GSON.toJsonTree(config);
  }

  public static JsonElement createManagedTagProviderProfileJson(Boolean enableTagReferenceStore) {
    var config = new TagProviderProfileConfig("MANAGED", false, enableTagReferenceStore);
    return GSON.toJsonTree(config);
  }

  /**
   * Settings always start from ManagedTagProviderSettings(0); only the flag is taken from the
   * configuration, and the path comes from its name.
   */
  public static Resource createNewManagedTagProviderResource(ManagedTagProviderConfiguration configuration) {
    var resourceData = new JsonObject();
    resourceData.add("profile", createManagedTagProviderProfileJson(configuration.getEnableTagReferenceStore()));
    resourceData.add("settings", GSON.toJsonTree(new ManagedTagProviderSettings(0)));

    return Resource.newBuilder()
        .setResourceCollectionName("core")
        .setResourcePath(TAG_PROVIDER_RESOURCE_TYPE.childPath(configuration.getName()))
        .setOverridable(false)
        .putAttribute("uuid", UUID.randomUUID().toString())
        .putData("config.json", GSON.toJson(JsonUtilities.createDeterministicCopy(resourceData)))
        .build();
  }

  /**
   * Grab a single tag provider resource from the configuration manager by tag provider name
   *
   * @param configurationManager the configuration manager
   * @param tagProviderName      the name of the tag provider to search for
   */
  public static Optional<Resource> getTagProviderResource(
      ConfigurationManager configurationManager, String tagProviderName
  ) {
    // Returns an empty Optional when no resource of the tag provider type has this name.
    return configurationManager.getNamedResource(TAG_PROVIDER_RESOURCE_TYPE, tagProviderName);
  }

  public static void pushUpdatedResource(
      ConfigurationManager configurationManager,
      Resource updatedResource,
      DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> originalResource
  ) throws PushException {
    // The signature is taken before the push, so the modify operation refers to the signature the
    // original resource had when it was decoded.
    ResourceSignature signature = getResourceSignature(originalResource, updatedResource);
    configurationManager.push(List.of(ChangeOperation.newModifyOp(updatedResource, signature)));
  }

  public static ResourceSignature getResourceSignature(
      DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> originalResource,
      Resource updatedResource
  ) {
    // The id comes from the updated resource's collection and path, so that path must match the
    // original's for both to name the same resource.
    return new ResourceSignature(
        new ResourceId(updatedResource.getDefiningCollectionName(), updatedResource.getResourcePath()),
        originalResource.resource().getResourceSignature().signature()
    );
  }

  public static boolean isManagedTagProvider(
      DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> resource
  ) {
    // The type comparison is exact and case-sensitive, and config() must not be null.
    return resource.config().type().equals("MANAGED");
  }

}
