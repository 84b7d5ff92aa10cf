/*
 * Describes the editable security properties for secret providers: one default-access property,
 * plus one access property for each provider the secret provider manager returns at call time.
 * Per-provider property names use the same prefix that SecretProviderSecurityConfigFactory strips
 * when it builds the config, so the two classes must agree on it.
 */
package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.SecretProviderSecurityConfig.SecretProviderAccessMode;

import java.util.ArrayList;
import java.util.List;

public class SecretProviderSecurityDescFactory implements SecuredEntity.ConfigPropDescriptionFactory {

    public static final DescriptiveProperty<SecretProviderAccessMode> DEFAULT_ACCESS = new BasicDescriptiveProperty<>(
        "defaultAccess",
        "gan.security.services.secret.defaultAccess",
        null,
        SecretProviderAccessMode.class,
        SecretProviderAccessMode.Deny
    );

    /**
     * Serves as the copy source for each per-provider property; its empty name and key are
     * replaced on each copy.
     */
    public static final DescriptiveProperty<SecretProviderAccessMode> PROVIDER_ACCESS_TEMPLATE = new BasicDescriptiveProperty<>(
        "",
        "",
        null,
        SecretProviderAccessMode.class,
        SecretProviderAccessMode.Deny
    );
    public static final String PROVIDER_ACCESS_ID = "provaccess:";


    @Override
    public List<DescriptiveProperty<?>> getProperties(GatewayContext context) {
        List<DescriptiveProperty<?>> ret = new ArrayList<>();
        ret.add(DEFAULT_ACCESS);

        // Each provider property defaults to Inherited, so an unset provider follows the
        // default-access mode, which itself defaults to Deny. Example: a provider resource named
        // 'Vault' yields the property 'provaccess:Vault'.
        for (ManagedSecretProvider provider : context.getSecretProviderManager().getProviders()) {
            BasicDescriptiveProperty<SecretProviderAccessMode> access =
                new BasicDescriptiveProperty<>(PROVIDER_ACCESS_TEMPLATE);
            String name = provider.getResource().name();
            access.setName(PROVIDER_ACCESS_ID + name);
            access.setDefaultValue(SecretProviderAccessMode.Inherited);
            access.setDisplayName(new LocalizedString("gan.security.services.secret.providerAccess", name));
            ret.add(access);
        }

        return ret;
    }
}
