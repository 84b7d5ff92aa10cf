// Stand-in for the engine's JavaScript Map implementation.
package com.teamdev.jxbrowser.js.internal;

import com.teamdev.jxbrowser.internal.rpc.JsObjectId;
import com.teamdev.jxbrowser.js.JsMap;

import java.util.Map;

public final class JsMapImpl extends JsObjectImpl implements JsMap {

    private final JsCollectionSupport collection;

    public JsMapImpl(JsContext jsContext, JsObjectId jsObjectId) {
        super(jsContext, jsObjectId);
        this.collection = new JsCollectionSupport(jsContext, jsObjectId);
    }

    @Override
    public Map<Object, Object> toMap() {
        checkNotClosed();
        return collection.entries();
    }
}
