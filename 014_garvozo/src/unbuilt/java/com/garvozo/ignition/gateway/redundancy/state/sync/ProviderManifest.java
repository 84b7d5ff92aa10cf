/*
 * Map from String keys to VersionToken values with a push-requested flag, false unless set by the
 * constructor or setPushRequested; no shown method clears it.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync;

import com.garvozo.ignition.gateway.redundancy.types.VersionToken;

import java.util.HashMap;

public class ProviderManifest extends HashMap<String, VersionToken> {

    private static final long serialVersionUID = 1L;

    private boolean hintPush = false;

    public ProviderManifest(){}

    public ProviderManifest(boolean hintPush) {
        this.hintPush = hintPush;
    }

    public boolean isPushRequested() { return hintPush; }
    public void setPushRequested() { this.hintPush = true; }
}
