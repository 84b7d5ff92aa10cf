/*
 * Wraps a JavaScript symbol message together with the context it came from. The description is
 * read from the held message with no remote call. The id serves as the key in JsContext's symbol
 * map and in property keys, and JsObjectImpl compares the stored context to reject symbols from
 * another context.
 */
package com.teamdev.jxbrowser.js.internal;

import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.rpc.JsSymbolId;
import com.teamdev.jxbrowser.js.JsSymbol;

import java.util.Optional;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;

public final class JsSymbolImpl extends CloseableImpl implements JsSymbol {

    private final com.teamdev.jxbrowser.js.internal.rpc.JsSymbol jsSymbol;
    private final JsContext jsContext;

    public JsSymbolImpl(com.teamdev.jxbrowser.js.internal.rpc.JsSymbol jsSymbol,
                        JsContext jsContext) {
        checkNotNull(jsSymbol);
        checkNotNull(jsContext);
        this.jsSymbol = jsSymbol;
        this.jsContext = jsContext;
    }

    @Override
    public Optional<String> description() {
        checkNotClosed();
        // A missing description gives an empty Optional; a description that is present, even an
        // empty one, is returned as is.
        return jsSymbol.hasDescription()
               ? Optional.of(jsSymbol.getDescription().getValue()) : Optional.empty();
    }

    JsSymbolId id() {
        return jsSymbol.getId();
    }

    JsContext jsContext() {
        return jsContext;
    }
}
