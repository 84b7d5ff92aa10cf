// Stand-in for the engine's JavaScript symbol value.
package com.teamdev.jxbrowser.frame.internal.convert;

import com.teamdev.jxbrowser.js.JsSymbol;
import com.teamdev.jxbrowser.js.internal.JsContext;
import com.teamdev.jxbrowser.js.internal.JsSymbolImpl;
import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.util.List;

final class SymbolValue extends AbstractValue {

    SymbolValue(JsValue jsValue) {
        super(jsValue);
        if (jsValue.getValueCase() != JsValue.ValueCase.SYMBOL) {
            throw new IllegalArgumentException("Not a symbol: " + jsValue.getValueCase());
        }
    }

    @Override
    public List<Class<?>> destinationTypes() {
        return List.of(JsSymbol.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T toObject(Class<?> type) {
        if (!isConvertibleTo(type)) {
            throw new IllegalArgumentException("Cannot convert the value to: " + type);
        }
        com.teamdev.jxbrowser.js.internal.rpc.JsSymbol symbol = jsValue().getSymbol();
        JsContext context = JsContext.of(symbol.getId().getPageContextId());
        return (T) context.findJsSymbol(symbol.getId()).orElseGet(() -> {
            JsSymbolImpl created = new JsSymbolImpl(symbol, context);
            context.registerJsSymbol(created);
            return created;
        });
    }
}
