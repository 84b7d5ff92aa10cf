/*
 * Builds the designer's tag manager on top of the client tag manager. It reuses the parent's
 * behavior and adds the designer-only tag-type registration entry point.
 */
package com.garvozo.ignition.designer.tags.impl;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.tags.impl.ClientTagManagerImpl;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.designer.tags.model.DesignerTagManager;

public class DesignerTagManagerImpl extends ClientTagManagerImpl implements DesignerTagManager {

    public DesignerTagManagerImpl(ClientContext clientContext, String contextId) {
        // The parent receives the client context and the platform tag-provider RPC instance.
        super(clientContext, PlatformRpcInstances.TAG_PROVIDER_RPC);
    }

    @Override
    public void registerTagType(String tagTypeId, LocalizedString displayName, LocalizedString description) {

    }


}
