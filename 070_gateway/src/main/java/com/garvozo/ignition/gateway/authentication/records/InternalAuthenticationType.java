/*
 * Registers the internal user source type under the key INTERNAL and turns its stored settings
 * into a running InternalUserSource. createNewProfile reads the decoded
 * InternalAuthPropertiesResource from a profile's config, builds a kernel from the profile name
 * and config, and passes seven password policy values to InternalUserSource. defaultProfile and
 * defaultSettings supply the starting profile and settings, and getSettingsRecordType points at
 * the InternalAuthProperties record.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.authentication.impl.InternalUserSource;
import com.garvozo.ignition.gateway.authentication.resources.InternalAuthPropertiesResource;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceExtensionPoint;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileConfig;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;

public class InternalAuthenticationType extends UserSourceExtensionPoint<InternalAuthPropertiesResource> {

  /**
   * The same TYPE key is used for the superclass registration, the default profile and the web UI
   * component, which keeps the three in step.
   */
  public static final String TYPE = "INTERNAL";

  public InternalAuthenticationType() {
    // Passes the type key and the settings resource class to the superclass.
    super(TYPE, InternalAuthPropertiesResource.class);
  }

  @Override
  public Optional<? extends ExtensionPointProfileConfig> defaultProfile() {
    return Optional.of(new UserSourceProfileConfig(TYPE));
  }

  @Override
  public Optional<InternalAuthPropertiesResource> defaultSettings() {
    return Optional.of(InternalAuthPropertiesResource.DEFAULT);
  }

  @Override
  public UserSourceProfile createNewProfile(GatewayContext context, DecodedResource<ExtensionPointConfig<UserSourceProfileConfig, ?>> resource) {
    // Missing settings are an error that names the profile. The method does not fall back to
    // InternalAuthPropertiesResource.DEFAULT.
    InternalAuthPropertiesResource settings = getSettings(resource.config())
      .orElseThrow(() -> new IllegalStateException("User source configuration missing for profile: " + resource.name()));

    String profileName = resource.name();
    int pwdHistory = settings.passwordHistory();
    int pwdMinLength = settings.passwordMinLength();
    int pwdComplexity = settings.passwordComplexity();
    int pwdMaxAge = settings.passwordMaxAge();
    boolean pwdContainsPassword = settings.passwordContainsPassword();
    boolean pwdContainsUserName = settings.passwordContainsUserName();
    int pwdMaxRepeatedChars = settings.passwordMaxRepeatedChars();

    // The kernel is built only after the settings lookup succeeds, so a profile with missing
    // settings fails before any kernel is created.
    UserSourceProfileKernel kernel = createKernel(profileName, resource.config().profile(), context);

    // The arguments are positional and five of them are ints, so their order must match the
    // InternalUserSource constructor. Swapping pwdMinLength and pwdComplexity, for example, would
    // still compile.
    return new InternalUserSource(
        kernel,
        pwdHistory,
        pwdMinLength,
        pwdComplexity,
        pwdMaxAge,
        pwdContainsPassword,
        pwdContainsUserName,
        pwdMaxRepeatedChars
    );
  }

  @Override
  public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType componentType) {
    // componentType is ignored: every component type gets the same ReactComponentInfo, named by
    // TYPE, with null as its second argument.
    return Optional.of(new ReactComponentInfo(TYPE, null));
  }

  public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
    return InternalAuthProperties.META;
  }
}
