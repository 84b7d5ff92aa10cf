// Stand-in for the engine's JavaScript symbol (implemented by JsSymbolImpl in 005_com).
package com.teamdev.jxbrowser.js;

import java.util.Optional;

/**
 * A JavaScript symbol.
 */
public interface JsSymbol extends AutoCloseable {

    Optional<String> description();

    @Override
    void close();
}
