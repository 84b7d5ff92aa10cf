/*
 * Extends the provider operations with registering a Runnable at an integer rate as a polled
 * subsystem and unregistering it again, and fixes TagType.Custom as the gateway tag type.
 */
package com.garvozo.ignition.gateway.sqltags.system;

import com.garvozo.ignition.common.sqltags.model.types.ExtendedTagType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.gateway.sqltags.simple.SimpleProviderInterface;

public interface GatewaySystemTags extends SimpleProviderInterface {

	ExtendedTagType GATEWAY_TAG_TYPE = TagType.Custom;

	public void registerPolledSubsystem(Runnable task, int rate);

	public void unRegisterPolledSubsystem(Runnable task);

}
