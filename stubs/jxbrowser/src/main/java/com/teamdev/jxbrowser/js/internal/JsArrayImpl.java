// Stand-in for the engine's JavaScript array implementation.
package com.teamdev.jxbrowser.js.internal;

import com.teamdev.jxbrowser.internal.rpc.JsObjectId;
import com.teamdev.jxbrowser.js.JsArray;

import java.util.List;

public final class JsArrayImpl extends JsObjectImpl implements JsArray {

    private final JsCollectionSupport collection;

    public JsArrayImpl(JsContext jsContext, JsObjectId jsObjectId) {
        super(jsContext, jsObjectId);
        this.collection = new JsCollectionSupport(jsContext, jsObjectId);
    }

    @Override
    public List<Object> toList() {
        checkNotClosed();
        return collection.elements();
    }
}
