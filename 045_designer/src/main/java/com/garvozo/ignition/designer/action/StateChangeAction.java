/*
 * Designer-package subclass of the client utility StateChangeAction whose two constructors only
 * forward the id and optional icon.
 */
package com.garvozo.ignition.designer.action;

import javax.swing.Icon;

@Deprecated
public abstract class StateChangeAction extends com.garvozo.ignition.client.util.action.StateChangeAction {
    public StateChangeAction(String id, Icon icon) {
        super(id, icon);
    }

    public StateChangeAction(String id) {
        super(id);
    }
}
