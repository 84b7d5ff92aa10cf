// Stand-in for the engine's JavaScript Set implementation.
package com.teamdev.jxbrowser.js.internal;

import com.teamdev.jxbrowser.internal.rpc.JsObjectId;
import com.teamdev.jxbrowser.js.JsSet;

import java.util.LinkedHashSet;
import java.util.Set;

public final class JsSetImpl extends JsObjectImpl implements JsSet {

    private final JsCollectionSupport collection;

    public JsSetImpl(JsContext jsContext, JsObjectId jsObjectId) {
        super(jsContext, jsObjectId);
        this.collection = new JsCollectionSupport(jsContext, jsObjectId);
    }

    @Override
    public Set<Object> toSet() {
        checkNotClosed();
        return new LinkedHashSet<>(collection.elements());
    }
}
