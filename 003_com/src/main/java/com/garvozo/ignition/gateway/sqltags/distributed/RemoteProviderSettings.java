package com.garvozo.ignition.gateway.sqltags.distributed;

/**
 * Names the gateway to contact and the provider to use on that gateway.
 */
public interface RemoteProviderSettings
{
    /**
     * Get the name of the gateway that should be contacted.
     */
    String getServer();

    void setServer( String name );

    /**
     * Get the name of a provider on the remote server.
     */
    String getProvider();

    void setProvider( String provider );
}
