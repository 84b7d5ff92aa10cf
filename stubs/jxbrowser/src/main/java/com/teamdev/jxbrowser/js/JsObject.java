// Stand-in for the engine's JavaScript object (implemented by JsObjectImpl in 005_com).
package com.teamdev.jxbrowser.js;

import com.teamdev.jxbrowser.frame.Frame;

import java.util.List;
import java.util.Optional;

/**
 * A JavaScript object of a page, used from Java.
 */
public interface JsObject extends AutoCloseable {

    Frame frame();

    List<String> propertyNames();

    List<String> ownPropertyNames();

    List<JsSymbol> ownPropertySymbols();

    boolean hasProperty(String name);

    boolean hasProperty(JsSymbol jsSymbol);

    <T> Optional<T> property(String name);

    <T> Optional<T> property(JsSymbol jsSymbol);

    boolean putProperty(String name, Object value);

    boolean putProperty(JsSymbol jsSymbol, Object value);

    boolean removeProperty(String name);

    boolean removeProperty(JsSymbol jsSymbol);

    /**
     * Calls the object's method with the arguments converted to JavaScript.
     */
    <T> T call(String methodName, Object... args);

    @Override
    void close();
}
