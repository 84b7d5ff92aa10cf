// Stand-in for the engine's base of JavaScript collection values (arrays, sets, maps, buffers).
package com.teamdev.jxbrowser.frame.internal.convert;

import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

abstract class CollectionValue extends AbstractValue {
    CollectionValue(JsValue jsValue) {
        super(jsValue);
    }
}
