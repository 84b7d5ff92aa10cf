/*
 * Single-method callback that receives a changed WSChannelSettingsResource.
 */
package com.garvozo.ignition.gateway.gan;

@FunctionalInterface
public interface WSChannelManagerListener {
    void onWSChannelPropertiesChanged(WSChannelSettingsResource settingsResource);
}
