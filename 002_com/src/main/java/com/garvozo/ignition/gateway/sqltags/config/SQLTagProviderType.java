package com.garvozo.ignition.gateway.sqltags.config;

import com.garvozo.ignition.gateway.model.BaseExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.TagProvider;

/**
 * SQLTagProviderTypes are registered by modules and can produce an instance of a
 * TagProvider.
 */
public abstract class SQLTagProviderType extends BaseExtensionPointType
{
    /**
     * For typeId "X", the bundle keys are "SQLTagProviderTypes.X.Display" and
     * "SQLTagProviderTypes.X.Description".
     */
    public SQLTagProviderType(String typeId)
    {
        super(
                typeId,
                "SQLTagProviderTypes."+typeId+".Display",
                "SQLTagProviderTypes."+typeId+".Description");
    }

    /**
     * Passes the name and description through as given, with no key derivation.
     */
    public SQLTagProviderType(String typeId, String name, String description) {
        super(typeId, name, description);
    }

    /**
     * Creates a new instance of a TagProvider with the specified record.
     * @return the newly created TagProvider
     * @throws Exception if the TagProvider could not be initialized
     */
    public abstract TagProvider createNewProvider(SQLTagProviderRecord config, GatewayContext context) throws Exception;
}
