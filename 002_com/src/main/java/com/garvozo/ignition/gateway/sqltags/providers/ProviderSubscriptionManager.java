/*
 * Contract for a tag subscription manager that can also list subscribed tags per scanclass and
 * accept pushed tag updates, removed paths and changed folders from the provider that owns it.
 */
package com.garvozo.ignition.gateway.sqltags.providers;

import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagSubscriptionManager;
import com.garvozo.ignition.gateway.sqltags.model.GatewayTag;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface ProviderSubscriptionManager extends TagSubscriptionManager 
{
	public Set<String> getSubscribedScanclasses();
	public List<? extends GatewayTag> getSubscribedTags(String scanclass);

	public void update(Collection<? extends GatewayTag> tags);
	public void updateRemoved(Collection<TagPath> paths);
	public void notifyFolders(Collection<TagPath> paths);
}
