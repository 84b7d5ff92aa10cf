/*
 * Keeps the live audit profiles in a synchronized map keyed by resource name and rebuilds them as
 * configuration resources change. AuditProfileHandler callbacks create and start profiles through
 * the extension-point type named in each config, and swap the map entries while holding the map's
 * lock. Unknown types become NoTypeAuditProfile placeholders. On the Edge edition only the Edge
 * type exists, and EdgeSyncHandler replaces the whole map with a single "EdgeAuditProfile" entry,
 * which is also the name both lookup paths use. Lookups for a project or the gateway log failures
 * and return null instead of throwing.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.types.DatabaseAuditProfileType;
import com.garvozo.ignition.gateway.audit.types.EdgeAuditProfileType;
import com.garvozo.ignition.gateway.audit.types.LocalAuditProfileType;
import com.garvozo.ignition.gateway.audit.types.RemoteAuditProfileType;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ImmutableExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.ignition.gateway.edgesync.config.EdgeRemoteSyncSettings;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.web.util.LocalizedMessageException;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class AuditManagerImpl extends AbstractAuditManager {
  private static final LoggerEx LOG = LoggerEx.newBuilder().build("AuditManager");

  /**
   * Fixed at construction. It decides which type strings createAndStartProfile and
   * updateAndRestartProfile can resolve.
   */
  private final ExtensionPointCollection<AuditProfileType<?>> extensionPoints;
  private final ResourceTypeMeta<ExtensionPointConfig<AuditProfileConfig, ?>> resourceTypeMeta;
  /**
   * The wrapper makes only single calls atomic. Iteration, and compound steps such as containsKey
   * followed by get or clear followed by putAll, are done inside synchronized (auditProfileMap).
   */
  private final Map<String, ManagedAuditProfile> auditProfileMap =
      Collections.synchronizedMap(new HashMap<>());

  private final AuditProfileHandler auditHandler;
  /**
   * Null outside the Edge edition. startup and shutdown touch it only when isEdge is true.
   */
  private final @Nullable EdgeSyncHandler edgeSyncHandler;

  public AuditManagerImpl(GatewayContext context) {
    // Edge exposes only the Edge profile type and adds the sync handler that builds its single
    // profile.
    if (PlatformEdition.isEdge()) {
      extensionPoints = ImmutableExtensionPointCollection.build(new EdgeAuditProfileType());
      edgeSyncHandler = new EdgeSyncHandler(context);
    } else {
      edgeSyncHandler = null;
      // Outside Edge, the collection is built with the resource type and module manager plus the
      // four built-in types, Edge included.
      extensionPoints =
          ImmutableExtensionPointCollection.build(
              AuditProfileType.RESOURCE_TYPE,
              context.getModuleManager(),
              new DatabaseAuditProfileType(),
              new LocalAuditProfileType(),
              new RemoteAuditProfileType(),
              new EdgeAuditProfileType());
    }

    // Links AuditProfileConfig to the audit resource type and the extension points, and configures
    // the config route schema and OpenAPI naming.
    resourceTypeMeta =
        ResourceTypeMeta.newExtensionPointBuilder(AuditProfileConfig.class)
            .categoryNameKey("AuditProfileRecord.NounPlural")
            .extensionPointCollection(extensionPoints)
            .resourceType(AuditProfileType.RESOURCE_TYPE)
            .buildRouteDelegate(
                builder ->
                    builder
                        .profileSchema(AuditProfileConfig.class)
                        .openApiGroupName("Ignition Platform")
                        .openApiTagName("config-audit-profiles"))
            .build();

    // Built now but usable only after setup registers resourceTypeMeta.
    auditHandler = new AuditProfileHandler(context, resourceTypeMeta);
  }

  @Override
  public void setup(IgnitionGateway context) throws Exception {
    // Must come first, because the registry call below and the handlers read the context field
    // that super.setup assigns.
    super.setup(context);
    context.getConfigurationManager().getResourceTypeMetaRegistry().register(resourceTypeMeta);

    // On Edge the single profile is exposed as a system resource through the same meta.
    if (PlatformEdition.isEdge()) {
      // Register the getter/setter that allows the user to open the form from the gateway menu
      EdgeAuditProfileType.injectSystemResource(resourceTypeMeta, context);
    }
  }

  @Override
  public void startup() throws Exception {
    LOG.info("AuditManager starting up...");
    // Handlers start before super.startup, which registers the remote service and queues the
    // gateway startup audit.
    auditHandler.startup();
    if (PlatformEdition.isEdge()) {
      edgeSyncHandler.startup();
    }

    super.startup();
  }

  @Override
  public void shutdown() {
    // The intent and service are unregistered first. Then every profile is shut down, each failure
    // is logged on its own so the remaining profiles still shut down, and map entries are left in
    // place.
    super.shutdown();
    LOG.info("AuditManager shutting down...");
    synchronized (auditProfileMap) {
      auditProfileMap.forEach(
          (name, profile) -> {
            try {
              profile.profile().shutdown();
            } catch (Exception e) {
              LOG.errorf("Error shutting down audit profile '%s'", name, e);
            }
          });
    }
    auditHandler.shutdown();
    if (PlatformEdition.isEdge()) {
      edgeSyncHandler.shutdown();
    }
  }

  @Override
  public synchronized List<String> getAvailableAuditProfiles() {
    synchronized (auditProfileMap) {
      return auditProfileMap.keySet().stream().toList();
    }
  }

  @Override
  public AuditProfile getProfile(String name) throws Exception {
    // A null name is reported as profile "null", not as a NullPointerException.
    if (name == null) {
      throw new LocalizedMessageException("AuditManager.ProfileNotFound", "null");
    }
    // The check and the get share one lock, so no other thread can remove the entry between them.
    synchronized (auditProfileMap) {
      if (!auditProfileMap.containsKey(name)) {
        throw new LocalizedMessageException("AuditManager.ProfileNotFound", name);
      }
      return auditProfileMap.get(name).profile();
    }
  }

  @Override
  public @Nullable AuditProfile getProfileForProject(String projectName) {
    var projectProps =
        (StringUtils.isNotBlank(projectName)) ? getProjectPropsOrNull(projectName) : null;

    if (projectProps != null && projectProps.isAuditingEnabled()) {
      String auditProfileName =
          PlatformEdition.isEdge() ? "EdgeAuditProfile" : projectProps.getAuditProfileName();
      return getProfileSafely(
          auditProfileName,
          () ->
              "Error getting audit profile '%s' for project '%s'".formatted(
                  auditProfileName, projectName));
    }

    return null;
  }

  @Override
  public @Nullable AuditProfile getGatewayAuditProfile() {
    // On Edge the name is always "EdgeAuditProfile". Otherwise it is read from the
    // GatewayAuditProfile system property.
    String auditProfileName =
        PlatformEdition.isEdge()
            ? "EdgeAuditProfile"
            : (String)
                context
                    .getSystemPropertiesManager()
                    .getPropertyValue(GatewaySystemProperties.GatewayAuditProfile);

    // We filter out attempts to access a profile that will not be created.
    if (context.getState() == ContextState.STARTING && auditProfileMap.isEmpty()) {
      // Outside this case, a missing name goes through getProfileSafely, which logs the lookup
      // error and returns null.
      return null;
    }

    return getProfileSafely(
        auditProfileName, () -> "Error getting gateway audit profile '%s'".formatted(
            auditProfileName));
  }

  /**
   * Get the properties of the given project, or null if the project is not found.
   */
  private @Nullable GlobalProps getProjectPropsOrNull(String projectName) {
    // Only a missing project is caught: it is logged and yields null, which getProfileForProject
    // treats like disabled auditing.
    try {
      return context.getProjectManager().getProjectProps(projectName);
    } catch (ResourceCollectionNotFoundException pnf) {
      LOG.errorf("Error getting project properties for audit profile '%s'", projectName, pnf);
    }
    return null;
  }

  /**
   * Get audit profile for the given name, or null if the name is blank or the lookup fails.
   */
  private @Nullable AuditProfile getProfileSafely(
      String profileName, Supplier<String> errorMessageSupplier) {
    // A blank name returns null before getProfile is called, so nothing is logged.
    if (com.garvozo.metro.utils.StringUtils.isBlank(profileName)) {
      return null;
    }
    try {
      return getProfile(profileName);
    } catch (Exception ex) {
      // The supplier builds the message only when a lookup fails.
      LOG.error(errorMessageSupplier.get(), ex);
    }
    return null;
  }

  public ExtensionPointCollection<AuditProfileType<?>> getExtensionPointCollection() {
    return extensionPoints;
  }

  /**
   * Returns the same resource type on every edition, even though Edge builds its collection
   * without it.
   */
  public ResourceType getExtensionPointResourceType() {
    return AuditProfileType.RESOURCE_TYPE;
  }

  /**
   * Stands in for a profile whose type string has no extension point, so the name still resolves.
   * Audits are only logged as errors, and queries throw NoProfileType.
   */
  private static class NoTypeAuditProfile implements AuditProfile {
    String type;

    NoTypeAuditProfile(String type) {
      this.type = type;
    }

    @Override
    public void audit(AuditRecord auditRecord) {
      LOG.errorf(
          "Unable to audit record [%s], there is no audit profile type '%s'", auditRecord, type);
    }

    @Override
    public List<AuditRecord> query(
        String actorFilter,
        String actionFilter,
        String actionTargetFilter,
        String actionValueFilter,
        Date startTime,
        Date endTime,
        String systemFilter,
        Integer contextFilter)
        throws Exception {
      throw new LocalizedMessageException("AuditManager.NoProfileType", type);
    }
  }

  class AuditProfileHandler
      extends NamedResourceHandler<ExtensionPointConfig<AuditProfileConfig, ?>> {
    AuditProfileHandler(
        GatewayContext context,
        ResourceTypeMeta<ExtensionPointConfig<AuditProfileConfig, ?>> resourceTypeMeta) {
      super(context, resourceTypeMeta);
    }

    protected boolean isRenameAware() {
      return true;
    }

    /**
     * A resource that fails to build is logged and left out. If two resources share a name, the
     * later one in the list takes the map entry.
     */
    protected void onInitialResources(
        List<DecodedResource<ExtensionPointConfig<AuditProfileConfig, ?>>> resources) {
      // Build the new map outside of our lock, then replace the old with the new
      final Map<String, ManagedAuditProfile> profiles = new HashMap<>(resources.size());
      for (DecodedResource<ExtensionPointConfig<AuditProfileConfig, ?>> resource : resources) {
        try {
          ManagedAuditProfile profile = createAndStartProfile(resource);
          profiles.put(resource.name(), profile);
        } catch (Exception e) {
          LOG.errorf("Error creating '%s' audit profile.", resource.name(), e);
        }
      }
      // Clear and putAll happen under one lock, so readers never see an empty or partly filled map
      // between them.
      synchronized (auditProfileMap) {
        auditProfileMap.clear();
        auditProfileMap.putAll(profiles);
      }
    }

    /**
     * The old entry is removed and shut down before the replacement is built. If the rebuild
     * fails, the name stays absent and getProfile throws ProfileNotFound for it.
     */
    protected void onResourceUpdated(
        ModifiedResource<ExtensionPointConfig<AuditProfileConfig, ?>> res) {
      var oldResource = res.oldResource();
      var newResource = res.newResource();

      synchronized (auditProfileMap) {
        ManagedAuditProfile previousProfile = auditProfileMap.remove(oldResource.name());
        if (previousProfile == null) {
          LOG.warnf(
              "Audit profile '%s' was removed but was not found in the audit profile map so it could not be shutdown.",
              oldResource.name());
        } else {
          if (res.isRename()) {
            // A renamed profile is told its new name before shutdown, so it can act under that
            // name while closing.
            previousProfile.profile().handleNameChange(newResource.name());
          }
          previousProfile.profile().shutdown();
        }

        try {
          ManagedAuditProfile profile =
              updateAndRestartProfile(
                  newResource.name(),
                  newResource.config(),
                  oldResource.name(),
                  oldResource.config());
          // Keyed by the new name, which drops the old name on a rename.
          auditProfileMap.put(newResource.name(), profile);
        } catch (Exception e) {
          LOG.errorf("Error creating '%s' audit profile.", newResource.name(), e);
        }
      }
    }

    /**
     * Runs the same remove, shutdown and rebuild steps as onResourceUpdated, but passes the one
     * config as both old and new. If the rebuild fails, the old profile is already shut down, and
     * the failure is reported as a PushException. Example: oldName "A" with newName "A" skips
     * handleNameChange and only restarts the profile.
     */
    @Override
    public CompletableFuture<Void> renameAndModify(
        String oldName, String newName, ExtensionPointConfig<AuditProfileConfig, ?> config)
        throws PushException {
      synchronized (auditProfileMap) {
        ManagedAuditProfile previousProfile = auditProfileMap.remove(oldName);
        if (previousProfile == null) {
          LOG.warnf(
              "Audit profile '%s' was removed but was not found in the audit profile map so it could not be shutdown.",
              oldName);
        } else {
          if (!oldName.equals(newName)) {
            previousProfile.profile().handleNameChange(newName);
          }
          previousProfile.profile().shutdown();
        }

        try {
          ManagedAuditProfile profile = updateAndRestartProfile(newName, config, oldName, config);
          auditProfileMap.put(newName, profile);
        } catch (Exception e) {
          LOG.errorf("Error creating '%s' audit profile.", newName, e);
          throw new PushException("Error renaming the '%s' audit profile.".formatted(oldName));
        }
        // Everything is done synchronously, so an already completed future is returned.
        return CompletableFuture.completedFuture(null);
      }
    }

    protected void onResourceRemoved(
        DecodedResource<ExtensionPointConfig<AuditProfileConfig, ?>> res) {
      synchronized (auditProfileMap) {
        ManagedAuditProfile profile = auditProfileMap.remove(res.name());
        if (profile != null) {
          // handleResourceDeleted runs before shutdown, so the profile still has its state while
          // handling the deletion.
          profile.profile().handleResourceDeleted();
          profile.profile().shutdown();
        } else {
          LOG.warnf(
              "Audit profile '%s' was removed but was not found in the audit profile map so it could not be shutdown.",
              res.name());
        }
      }
    }

    protected void onResourceAdded(
        DecodedResource<ExtensionPointConfig<AuditProfileConfig, ?>> res) {
      synchronized (auditProfileMap) {
        // A duplicate name is skipped, and the running profile stays as it is.
        if (auditProfileMap.containsKey(res.name())) {
          LOG.warnf(
              "Audit profile '%s' was added but already exists in the audit profile map and it will not be started.",
              res.name());
          return;
        }
        try {
          ManagedAuditProfile profile = createAndStartProfile(res);
          auditProfileMap.put(res.name(), profile);
        } catch (Exception e) {
          LOG.errorf("Error creating '%s' audit profile.", res.name(), e);
        }
      }
    }

    /**
     * Resolves the type string through the extension points and falls back to NoTypeAuditProfile.
     * An exception from creation or startup propagates, so the caller logs it and stores nothing.
     */
    private ManagedAuditProfile createAndStartProfile(
        DecodedResource<ExtensionPointConfig<AuditProfileConfig, ?>> resource) throws Exception {
      Optional<AuditProfileType<?>> profile =
          extensionPoints.getType(resource.config().profile().type());

      AuditProfile auditProfile;
      if (profile.isPresent()) {
        auditProfile = profile.get().createProfile(AuditManagerImpl.this.context, resource);
      } else {
        auditProfile = new NoTypeAuditProfile(resource.config().profile().type());
      }
      auditProfile.startup();
      return new ManagedAuditProfile(
          resource.name(), resource.config().profile(), auditProfile);
    }

    private ManagedAuditProfile updateAndRestartProfile(
        String newName,
        ExtensionPointConfig<AuditProfileConfig, ?> config,
        String oldName,
        ExtensionPointConfig<AuditProfileConfig, ?> oldConfig)
        throws Exception {
      // Same resolution as createAndStartProfile, but the type gets both the old and new name and
      // config, so it can carry state across the change.
      Optional<AuditProfileType<?>> profile = extensionPoints.getType(config.profile().type());

      AuditProfile auditProfile;
      if (profile.isPresent()) {
        auditProfile =
            profile.get().modifyAndCreateProfile(
                AuditManagerImpl.this.context, newName, config, oldName, oldConfig);
      } else {
        auditProfile = new NoTypeAuditProfile(config.profile().type());
      }
      auditProfile.startup();
      return new ManagedAuditProfile(newName, config.profile(), auditProfile);
    }
  }

  /**
   * Pairs a profile with its name and config. The map value always holds the started profile.
   */
  private record ManagedAuditProfile(
      String name, AuditProfileConfig config, AuditProfile profile) {}

  private class EdgeSyncHandler extends SingletonResourceHandler<EdgeRemoteSyncSettings> {
    protected EdgeSyncHandler(GatewayContext context) {
      super(context, EdgeRemoteSyncSettings.META);
    }

    @Override
    protected void onResourceUpdated(@Nullable EdgeRemoteSyncSettings config) {
      // The settings are passed on unchanged, including when they are null.
      createEdgeAuditProfile(config);
    }

    private void createEdgeAuditProfile(EdgeRemoteSyncSettings edgeSyncResourceConfig) {
      if (!PlatformEdition.isEdge()) {
        return;
      }

      // Every existing profile is shut down and the map is cleared, so after each settings update
      // at most the one Edge profile remains.
      synchronized (auditProfileMap) {
        auditProfileMap.forEach(
            (name, profile) -> {
              try {
                profile.profile().shutdown();
              } catch (Exception e) {
                LOG.errorf("Error shutting down audit profile '%s'", name, e);
              }
            });

        auditProfileMap.clear();

        try {
          EdgeAuditProfile auditProfile =
              EdgeAuditProfile.create(AuditManagerImpl.this.context, edgeSyncResourceConfig);
          auditProfile.startup();
          var profile =
              new ManagedAuditProfile(
                  "EdgeAuditProfile", EdgeAuditProfileType.DEFAULT, auditProfile);

          // This key matches the name that getProfileForProject and getGatewayAuditProfile use on
          // Edge.
          auditProfileMap.put("EdgeAuditProfile", profile);
        } catch (Exception e) {
          // If creation fails, the map stays empty. getGatewayAuditProfile then returns null
          // silently while the gateway is STARTING, and otherwise logs a lookup error.
          LOG.errorf("Error creating '%s' audit profile.", "EdgeAuditProfile", e);
        }
      }
    }
  }
}
