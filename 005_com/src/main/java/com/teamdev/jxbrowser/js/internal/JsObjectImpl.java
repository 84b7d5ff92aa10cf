/*
 * Acts as the Java-side handle to one JavaScript object in a page context, reached over the render
 * process connection of the context's frame. Each operation first checks that the handle is open,
 * then builds an RPC message keyed by this object's id, sends it through its own stub connection
 * and converts the reply through JavaValue. Symbols passed in must belong to the same JsContext,
 * and symbols found in replies are reused from, or registered in, that context. close() releases
 * the remote object, deregisters it from the JsContext and then marks it closed, while
 * makeClosed() only marks it closed. Equality is by object id plus context.
 */
package com.teamdev.jxbrowser.js.internal;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.frame.internal.convert.JavaValue;
import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.rpc.FrameId;
import com.teamdev.jxbrowser.internal.rpc.JsObjectId;
import com.teamdev.jxbrowser.internal.rpc.JsSymbolId;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnectionImpl;
import com.teamdev.jxbrowser.js.JsException;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.js.JsSymbol;
import com.teamdev.jxbrowser.js.internal.rpc.CallMethodRequest;
import com.teamdev.jxbrowser.js.internal.rpc.JsObjectStub;
import com.teamdev.jxbrowser.js.internal.rpc.JsProperty;
import com.teamdev.jxbrowser.js.internal.rpc.JsPropertyKey;
import com.teamdev.jxbrowser.js.internal.rpc.PropertyName;
import com.teamdev.jxbrowser.js.internal.rpc.ReturnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.internal.string.StringPreconditions.checkNotNullEmptyOrBlank;
import static com.teamdev.jxbrowser.js.internal.rpc.ReturnValue.ValueCase.JS_VALUE;

public class JsObjectImpl extends CloseableImpl implements JsObject {

    private final JsObjectId id;
    private final JsContext jsContext;
    /**
     * Stub connection bound to this object's id, so every request sent through it addresses this
     * JavaScript object.
     */
    private final ServiceConnectionImpl<JsObjectStub> rpc;

    public JsObjectImpl(JsContext jsContext, JsObjectId jsObjectId) {
        checkNotNull(jsContext);
        checkNotNull(jsObjectId);
        this.id = jsObjectId;
        this.jsContext = jsContext;
        // The connection comes from the context, which is the render process connection of its
        // frame; the constructor does not register the object with the context, so callers that
        // want context-managed lifetime call registerJsObject themselves.
        this.rpc = new ServiceConnectionImpl<>(
                jsObjectId,
                jsContext.connection(),
                JsObjectStub::new
        );
    }

    public final JsObjectId objectId() {
        return id;
    }

    public final JsContext jsContext() {
        return jsContext;
    }

    @Override
    public Frame frame() {
        return jsContext.frame();
    }

    /**
     * Returns names of properties accessible for direct or inherited reading.
     */
    @Override
    public final List<String> propertyNames() {
        // Fails locally on a closed handle before any message is sent.
        checkNotClosed();
        // Each returned entry is read as a string name; symbol keys are obtained through
        // ownPropertySymbols.
        return rpc.invoke(rpc.stub()::getPropertyNames, objectId())
                  .getPropertyNameList()
                  .stream()
                  .map(PropertyName::getStringName)
                  .toList();
    }

    /**
     * Returns names of properties accessible for direct reading.
     */
    @Override
    public final List<String> ownPropertyNames() {
        checkNotClosed();
        return rpc.invoke(rpc.stub()::getOwnPropertyNames, objectId())
                  .getPropertyNameList()
                  .stream()
                  .map(PropertyName::getStringName)
                  .toList();
    }

    @Override
    public final List<JsSymbol> ownPropertySymbols() {
        checkNotClosed();
        // A symbol in the reply is looked up by id in the context first, so repeated calls return
        // the same JsSymbolImpl instance rather than a new wrapper each time.
        return rpc.invoke(rpc.stub()::getOwnPropertySymbols, objectId())
                  .getPropertyNameList()
                  .stream()
                  .map(PropertyName::getSymbolName)
                  .map(symbolName -> {
                      JsSymbolId id = symbolName.getId();
                      return jsContext.findJsSymbol(id)
                                      .orElseGet(() -> {
                                          JsSymbolImpl symbol =
                                                  new JsSymbolImpl(symbolName, jsContext);
                                          // Registering ties the new symbol's lifetime to the
                                          // context, which closes it when the context closes.
                                          jsContext.registerJsSymbol(symbol);
                                          return symbol;
                                      });
                  })
                  .toList();
    }

    @Override
    public final boolean hasProperty(String name) {
        // Names must be non-null and not blank; this is checked before the closed check.
        checkNotNullEmptyOrBlank(name);
        return hasProperty(JsPropertyKey.newBuilder().setName(name));
    }

    @Override
    public final boolean hasProperty(JsSymbol jsSymbol) {
        // The symbol is validated and reduced to its id, so the key carries only the id.
        return hasProperty(JsPropertyKey.newBuilder().setSymbolId(checkedJsSymbol(jsSymbol).id()));
    }

    private boolean hasProperty(JsPropertyKey.Builder builder) {
        checkNotClosed();
        // The object id is set here on the shared builder, so the public overloads only choose
        // between a name key and a symbol key.
        JsPropertyKey key = builder.setObjectId(objectId())
                                   .build();
        // The reply wraps a single boolean.
        return rpc.invoke(rpc.stub()::hasProperty, key).getValue();
    }

    @Override
    public final <T> Optional<T> property(String name) {
        checkNotNullEmptyOrBlank(name);
        return property(JsPropertyKey.newBuilder().setName(name));
    }

    @Override
    public <T> Optional<T> property(JsSymbol jsSymbol) {
        return property(JsPropertyKey.newBuilder().setSymbolId(checkedJsSymbol(jsSymbol).id()));
    }

    private <T> Optional<T> property(JsPropertyKey.Builder builder) {
        checkNotClosed();
        JavaValue value = getProperty(builder.setObjectId(objectId())
                                             .build());
        // When the converted value is null, the result is an empty Optional.
        return Optional.ofNullable(value.toReturnValue());
    }

    /**
     * Package-private and without a closed check; property() performs that check before calling
     * it.
     */
    final JavaValue getProperty(JsPropertyKey key) {
        JsValue response = rpc.invoke(rpc.stub()::getProperty, key);
        return JavaValue.from(response);
    }

    @Override
    public final boolean putProperty(String name, @Nullable Object value) {
        checkNotNullEmptyOrBlank(name);
        return putProperty(JsPropertyKey.newBuilder().setName(name)
                                        .build(), value);
    }

    @Override
    public boolean putProperty(JsSymbol jsSymbol, @Nullable Object value) {
        return putProperty(JsPropertyKey.newBuilder().setSymbolId(checkedJsSymbol(jsSymbol).id())
                                        .build(), value);
    }

    /**
     * Key-level variant used by both public overloads; the value may be null and is converted by
     * toJsValue before sending.
     */
    final boolean putProperty(JsPropertyKey key, @Nullable Object value) {
        checkNotClosed();
        JsProperty property = JsProperty.newBuilder()
                                        .setObjectId(objectId())
                                        .setKey(key)
                                        .setValue(toJsValue(value))
                                        .build();
        return rpc.invoke(rpc.stub()::setProperty, property).getValue();
    }

    com.teamdev.jxbrowser.js.internal.rpc.JsValue toJsValue(@Nullable Object object) {
        // Conversion is done against this object's context, so the converted value is tied to the
        // same page context.
        return JsValue.from(jsContext, object).impl();
    }

    @Override
    public final boolean removeProperty(String name) {
        checkNotNullEmptyOrBlank(name);
        return removeProperty(JsPropertyKey.newBuilder().setName(name));
    }

    @Override
    public boolean removeProperty(JsSymbol jsSymbol) {
        checkNotNull(jsSymbol);
        return removeProperty(JsPropertyKey.newBuilder().setSymbolId(checkedJsSymbol(jsSymbol).id()));
    }

    private boolean removeProperty(JsPropertyKey.Builder builder) {
        checkNotClosed();
        JsPropertyKey key = builder.setObjectId(objectId())
                                   .build();
        return rpc.invoke(rpc.stub()::removeProperty, key).getValue();
    }

    /**
     * A JsSymbol that is not a JsSymbolImpl fails the cast with ClassCastException, and a symbol
     * from another context fails with IllegalArgumentException.
     */
    private JsSymbolImpl checkedJsSymbol(JsSymbol jsSymbol) {
        checkNotNull(jsSymbol);
        var jsSymbolImpl = (JsSymbolImpl) jsSymbol;
        checkArgument(jsContext.equals(jsSymbolImpl.jsContext()));
        return jsSymbolImpl;
    }

    @Override
    public final <T> T call(String methodName, Object... args) {
        JavaValue value = callMethod(methodName, args);
        // The result is cast to whatever T the caller expects, so a mismatched type only fails
        // where the caller uses it.
        return value.toReturnValue();
    }

    private JavaValue callMethod(String methodName, Object... args) {
        checkNotNullEmptyOrBlank(methodName);
        checkNotClosed();
        // Arguments are converted one by one in their given order; an empty array sends a call
        // with no arguments.
        List<com.teamdev.jxbrowser.js.internal.rpc.JsValue> jsArgs = new ArrayList<>();
        for (Object arg : args) {
            jsArgs.add(toJsValue(arg));
        }
        CallMethodRequest request = CallMethodRequest.newBuilder()
                                                     .setObjectId(objectId())
                                                     .setMethodName(methodName)
                                                     .addAllArgs(jsArgs)
                                                     .build();
        ReturnValue response = rpc.invoke(rpc.stub()::callMethod, request);
        // The reply holds either a value or a JavaScript error; an error becomes a JsException
        // carrying the error message.
        if (response.getValueCase() == JS_VALUE) {
            return JavaValue.from(response.getJsValue());
        }
        throw new JsException(response.getJsError()
                                      .getMessage());
    }

    @Override
    public void close() {
        // The remote release may throw IllegalStateException once the frame or page context is
        // gone; that is caught so that deregistration and local closing still run.
        try {
            rpc.invoke(rpc.stub()::close, objectId());
        } catch (IllegalStateException ignore) {
            /* The JS object is closed locally even if the frame or page context is closed. */
        }
        // Deregistration happens before the local close so the context stops tracking this id.
        jsContext().onObjectClosed(objectId());
        super.close();
    }

    /**
     * Marks the handle closed with no message and no deregistration; JsContext.close uses it for
     * every object it holds, since the whole context is being torn down.
     */
    public void makeClosed() {
        super.close();
    }

    protected final FrameId frameId() {
        return jsContext.frame()
                        .id();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof JsObjectImpl jsObject) {
            // Two handles with the same id in the same context are equal even if they are
            // different instances; hashCode uses the same two fields.
            return Objects.equals(id, jsObject.id)
                    && Objects.equals(jsContext, jsObject.jsContext);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, jsContext);
    }
}
