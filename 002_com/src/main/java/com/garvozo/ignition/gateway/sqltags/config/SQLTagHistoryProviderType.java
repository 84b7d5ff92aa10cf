package com.garvozo.ignition.gateway.sqltags.config;

import com.garvozo.ignition.gateway.model.BaseExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;

/**
 * Base class for history provider types. The typeId is used to build the display-name and
 * description bundle keys.
 */
public abstract class SQLTagHistoryProviderType extends BaseExtensionPointType
{
	public SQLTagHistoryProviderType(String typeId)
	{
        // For typeId "X", the keys are "SQLTagHistoryProviderTypes.X.Display" and
        // "SQLTagHistoryProviderTypes.X.Description".
        super(
                typeId,
                "SQLTagHistoryProviderTypes."+typeId+".Display",
                "SQLTagHistoryProviderTypes."+typeId+".Description");
	}

	/**
	 * Passes the name and description through as given, with no key derivation.
	 */
	public SQLTagHistoryProviderType(String typeId, String name, String description) {
		super(typeId, name, description);
	}

	/**
     * Creates an implementation of the SQLTagHistoryProvider with the supplied configuration.
     * @param config The configuration needed for the implementation.
     * @return A new implementation of {@link TagHistoryProvider}.
     * @param context The GatewayContext that the provider will run in.
     */
	public abstract TagHistoryProvider createHistoryProvider(SQLTagHistoryProviderRecord config, GatewayContext context) throws Exception;
}
