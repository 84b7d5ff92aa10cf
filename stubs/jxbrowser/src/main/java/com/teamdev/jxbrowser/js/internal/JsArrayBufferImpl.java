// Stand-in for the engine's JavaScript ArrayBuffer implementation.
package com.teamdev.jxbrowser.js.internal;

import com.teamdev.jxbrowser.internal.rpc.JsObjectId;
import com.teamdev.jxbrowser.js.JsArrayBuffer;

public final class JsArrayBufferImpl extends JsObjectImpl implements JsArrayBuffer {

    private final JsCollectionSupport collection;

    public JsArrayBufferImpl(JsContext jsContext, JsObjectId jsObjectId) {
        super(jsContext, jsObjectId);
        this.collection = new JsCollectionSupport(jsContext, jsObjectId);
    }

    @Override
    public byte[] bytes() {
        checkNotClosed();
        return collection.bytes();
    }
}
