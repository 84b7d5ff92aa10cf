// Stand-in for the engine's JavaScript function implementation.
package com.teamdev.jxbrowser.js.internal;

import com.teamdev.jxbrowser.internal.rpc.JsObjectId;
import com.teamdev.jxbrowser.js.JsFunction;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.js.internal.rpc.CallMethodRequest;

public final class JsFunctionImpl extends JsObjectImpl implements JsFunction {

    private final JsCollectionSupport support;

    public JsFunctionImpl(JsContext jsContext, JsObjectId jsObjectId) {
        super(jsContext, jsObjectId);
        this.support = new JsCollectionSupport(jsContext, jsObjectId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T invoke(JsObject thisObject, Object... args) {
        checkNotClosed();
        CallMethodRequest.Builder request = CallMethodRequest.newBuilder().setObjectId(objectId());
        request.addArgs(toJsValue(thisObject));
        for (Object arg : args) {
            request.addArgs(toJsValue(arg));
        }
        return (T) support.invoke(request.build());
    }
}
