/*
 * Converts one legacy adapter config into an identity provider profile plus primary and optional
 * backup settings. The public upgrade copies the user attribute mapper, turns direct policies into
 * user grants and turns the derived policy tree into security level rule nodes. It then resolves
 * the type through the context, renaming the legacy id "ignition" to "internal", and runs that
 * type's settings upgrader on the primary and backup JSON. Failures in type lookup, upgrader
 * creation or settings conversion surface as IdentityProviderUpgraderException.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.mapper.attr.user.UserAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.security.level.policy.DerivedPolicySecurityLevelConfig;
import com.garvozo.ignition.gateway.auth.security.level.policy.DerivedSecurityLevelPolicyConfig;
import com.garvozo.ignition.gateway.auth.security.level.policy.DirectSecurityLevelPolicyConfigCollection;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRuleConfig;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRuleNodeConfig;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRulesConfig;
import com.garvozo.ignition.gateway.auth.user.grants.UserGrantsConfig;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyConfig;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Holds only the context and no other state, so the migration strategy can create one instance per
 * record.
 */
public record IdentityProviderUpgrader(IdentityProviderUpgradeContext upgradeContext) {

  public IdentityProviderUpgrader {
    upgradeContext = Objects.requireNonNull(upgradeContext, "upgradeContext cannot be null");
  }

  /**
   * For example, "ignition" becomes "internal"; every other id, including null, passes through
   * unchanged.
   */
  private static String getTypeId(WebAuthStrategyConfig webAuthStrategyConfig) {
    String typeId = webAuthStrategyConfig.getType();
    return "ignition".equals(typeId) ? "internal" : typeId;
  }

  /**
   * Grants keyed by user id and by user name are carried over as the same two maps.
   */
  private static UserGrantsConfig upgrade(DirectSecurityLevelPolicyConfigCollection directPolicies) {
    ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grantsById =
        directPolicies.getGrantsById();
    ImmutableMap<String, ImmutableCollection<SecurityLevelConfig>> grantsByUserName =
        directPolicies.getGrantsByUserName();
    return new UserGrantsConfig(grantsById, grantsByUserName);
  }

  /**
   * A rule keeps the legacy policy's type and raw JSON config unchanged.
   */
  private static SecurityLevelRuleConfig upgrade(DerivedSecurityLevelPolicyConfig derivedPolicy) {
    String type = derivedPolicy.getType();
    JsonElement config = derivedPolicy.getConfig();
    return new SecurityLevelRuleConfig(type, config);
  }

  /**
   * Recursive: children are converted first through the collection overload, which maps back to
   * this method, so recursion depth matches the tree depth. A node gets a rule only when the
   * legacy entry has a policy.
   */
  private static SecurityLevelRuleNodeConfig upgrade(
      DerivedPolicySecurityLevelConfig derivedPolicy) {
    String name = derivedPolicy.getName();
    Optional<DerivedSecurityLevelPolicyConfig> optPolicy = derivedPolicy.getPolicy();
    ImmutableCollection<DerivedPolicySecurityLevelConfig> children = derivedPolicy.getChildren();
    ImmutableCollection<SecurityLevelRuleNodeConfig> upgradedChildren = upgrade(children);
    if (optPolicy.isPresent()) {
      DerivedSecurityLevelPolicyConfig policy = optPolicy.get();
      SecurityLevelRuleConfig rule = upgrade(policy);
      return new SecurityLevelRuleNodeConfig(name, rule, upgradedChildren);
    } else {
      return new SecurityLevelRuleNodeConfig(name, upgradedChildren);
    }
  }

  private static ImmutableCollection<SecurityLevelRuleNodeConfig> upgrade(
      ImmutableCollection<DerivedPolicySecurityLevelConfig> derivedPolicies) {
    Stream<SecurityLevelRuleNodeConfig> upgradedPolicies =
        derivedPolicies.stream().map(IdentityProviderUpgrader::upgrade);
    // Collecting into an ImmutableSet drops nodes equal to an earlier one and keeps the order of
    // first occurrence.
    return upgradedPolicies.collect(ImmutableSet.toImmutableSet());
  }

  /**
   * A null backup means the legacy config had no backup settings.
   */
  private record SettingsPair<S>(S primary, S backup) {

    private SettingsPair {
      primary = Objects.requireNonNull(primary, "primary cannot be null");
      // Backup can be null
    }
  }

  /**
   * Binds the resolved type id to its converted settings so the profile and settings agree on the
   * type.
   */
  private record UpgradedSettings<S>(String typeId, SettingsPair<S> settingsPair) {

    private UpgradedSettings {
      typeId = Objects.requireNonNull(typeId, "typeId cannot be null");
      settingsPair = Objects.requireNonNull(settingsPair, "settingsPair cannot be null");
    }
  }

  /**
   * The same settings upgrader converts the primary and then the backup JSON. A failure in either
   * aborts the whole upgrade, with a message saying which one failed.
   */
  private <S> SettingsPair<S> upgrade(
      WebAuthStrategyConfig webAuthStrategyConfig,
      IdentityProviderSettingsUpgrader<S> settingsUpgrader)
      throws IdentityProviderUpgraderException {
    JsonElement primaryWebAuthStrategyConfigJsonElement = webAuthStrategyConfig.getConfig();
    S primarySettings;
    try {
      primarySettings = settingsUpgrader.upgrade(primaryWebAuthStrategyConfigJsonElement);
    } catch (Exception e) {
      throw new IdentityProviderUpgraderException(
          "Unable to upgrade primary Identity Provider settings", e);
    }
    Optional<JsonElement> optBackupWebAuthStrategyConfigJsonElement =
        webAuthStrategyConfig.getBackupConfig();
    S backupSettings;
    if (optBackupWebAuthStrategyConfigJsonElement.isPresent()) {
      JsonElement backupWebAuthStrategyConfigJsonElement =
          optBackupWebAuthStrategyConfigJsonElement.get();
      try {
        backupSettings = settingsUpgrader.upgrade(backupWebAuthStrategyConfigJsonElement);
      } catch (Exception e) {
        throw new IdentityProviderUpgraderException(
            "Unable to upgrade backup Identity Provider settings", e);
      }
    } else {
      backupSettings = null;
    }
    return new SettingsPair<>(primarySettings, backupSettings);
  }

  /**
   * Resolves the type and asks it for its settings upgrader before any settings are converted. For
   * example, the id "foo" with no registered type fails with "Unsupported Identity Provider Type:
   * foo".
   */
  private UpgradedSettings<?> upgrade(WebAuthStrategyConfig webAuthStrategyConfig)
      throws IdentityProviderUpgraderException {
    String typeId = getTypeId(webAuthStrategyConfig);
    Optional<IdentityProviderType<?>> optIdentityProviderType =
        upgradeContext.getIdentityProviderType(typeId);
    if (optIdentityProviderType.isEmpty()) {
      throw new IdentityProviderUpgraderException("Unsupported Identity Provider Type: " + typeId);
    }
    IdentityProviderType<?> identityProviderType = optIdentityProviderType.get();
    IdentityProviderSettingsUpgrader<?> settingsUpgrader;
    try {
      settingsUpgrader = identityProviderType.createSettingsUpgrader(upgradeContext);
    } catch (Exception e) {
      throw new IdentityProviderUpgraderException(
          "Unable to create settings upgrader for Identity Provider Type: " + typeId, e);
    }
    SettingsPair<?> settingsPair = upgrade(webAuthStrategyConfig, settingsUpgrader);
    return new UpgradedSettings<>(typeId, settingsPair);
  }

  /**
   * The primary and backup configs share one profile, and the backup config is null when there are
   * no backup settings.
   */
  private <S> IdentityProviderUpgradeResult<S> upgrade(
      IdentityProviderConfig profile, SettingsPair<S> settingsPair) {
    S primarySettings = settingsPair.primary();
    ExtensionPointConfig<IdentityProviderConfig, S> primaryConfig =
        new ExtensionPointConfig<>(profile, primarySettings);
    S backupSettings = settingsPair.backup();
    ExtensionPointConfig<IdentityProviderConfig, S> backupConfig =
        backupSettings == null ? null : new ExtensionPointConfig<>(profile, backupSettings);
    return new ImmutableIdentityProviderUpgradeResult<>(primaryConfig, backupConfig);
  }

  /**
   * @param idpAdapterConfig the {@link IdpAdapterConfig}
   * @return an upgraded IdP configuration
   * @throws IdentityProviderUpgraderException if an upgrade failure occurs
   */
  public IdentityProviderUpgradeResult<?> upgrade(IdpAdapterConfig idpAdapterConfig)
      throws IdentityProviderUpgraderException {
    WebAuthStrategyConfig webAuthStrategyConfig = idpAdapterConfig.getWebAuthStrategyConfig();
    UserAttributeMapperConfig userAttributeMapperConfig =
        idpAdapterConfig.getUserAttributeMapperConfig();
    DirectSecurityLevelPolicyConfigCollection directPolicies = idpAdapterConfig.getDirectPolicies();
    // Grants and rule nodes are built before the type is resolved, so a runtime error in them
    // propagates unwrapped.
    UserGrantsConfig userGrantsConfig = upgrade(directPolicies);
    ImmutableCollection<DerivedPolicySecurityLevelConfig> derivedPolicies =
        idpAdapterConfig.getDerivedPolicies();
    ImmutableCollection<SecurityLevelRuleNodeConfig> securityLevelRuleNodeConfigs =
        upgrade(derivedPolicies);
    SecurityLevelRulesConfig securityLevelRulesConfig =
        new SecurityLevelRulesConfig(securityLevelRuleNodeConfigs);
    UpgradedSettings<?> upgradedSettings = upgrade(webAuthStrategyConfig);
    String typeId = upgradedSettings.typeId();
    // The profile's type is the resolved id, so "ignition" is stored as "internal".
    IdentityProviderConfig profile =
        IdentityProviderConfig.builder()
            .setType(typeId)
            .setUserAttributeMapper(userAttributeMapperConfig)
            .setUserGrants(userGrantsConfig)
            .setSecurityLevelRules(securityLevelRulesConfig)
            .build();
    SettingsPair<?> settingsPair = upgradedSettings.settingsPair();
    return upgrade(profile, settingsPair);
  }
}
