// Stand-in helper of the engine's JavaScript collections: their contents are read through the
// object's protocol service.
package com.teamdev.jxbrowser.js.internal;

import com.teamdev.jxbrowser.frame.internal.convert.JavaValue;
import com.teamdev.jxbrowser.internal.rpc.JsObjectId;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnectionImpl;
import com.teamdev.jxbrowser.js.internal.rpc.JsObjectStub;
import com.teamdev.jxbrowser.js.internal.rpc.JsValueEntries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class JsCollectionSupport {

    private final JsObjectId id;
    private final ServiceConnectionImpl<JsObjectStub> rpc;

    JsCollectionSupport(JsContext context, JsObjectId id) {
        this.id = id;
        this.rpc = new ServiceConnectionImpl<>(id, context.connection(), JsObjectStub::new);
    }

    List<Object> elements() {
        List<Object> result = new ArrayList<>();
        for (com.teamdev.jxbrowser.js.internal.rpc.JsValue value : rpc.invoke(rpc.stub()::getElements, id).getValueList()) {
            result.add(JavaValue.from(value).toReturnValue());
        }
        return result;
    }

    Map<Object, Object> entries() {
        JsValueEntries entries = rpc.invoke(rpc.stub()::getEntries, id);
        Map<Object, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < entries.getKeyCount(); i++) {
            result.put(JavaValue.from(entries.getKey(i)).toReturnValue(), JavaValue.from(entries.getValue(i)).toReturnValue());
        }
        return result;
    }

    byte[] bytes() {
        return rpc.invoke(rpc.stub()::getBytes, id).getValue().toByteArray();
    }

    Object invoke(com.teamdev.jxbrowser.js.internal.rpc.CallMethodRequest request) {
        com.teamdev.jxbrowser.js.internal.rpc.ReturnValue response = rpc.invoke(rpc.stub()::invokeFunction, request);
        if (response.hasJsValue()) {
            return JavaValue.from(response.getJsValue()).toReturnValue();
        }
        throw new com.teamdev.jxbrowser.js.JsException(response.getJsError().getMessage());
    }
}
