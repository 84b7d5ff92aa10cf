package com.teamdev.jxbrowser.js.internal;

import com.teamdev.jxbrowser.deps.com.google.common.collect.Sets;
import com.teamdev.jxbrowser.frame.internal.FrameImpl;
import com.teamdev.jxbrowser.frame.internal.PageContext;
import com.teamdev.jxbrowser.frame.internal.rpc.CreatePromiseResponse;
import com.teamdev.jxbrowser.frame.internal.rpc.PageContextStub;
import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.CloseableMap;
import com.teamdev.jxbrowser.internal.rpc.JsObjectId;
import com.teamdev.jxbrowser.internal.rpc.JsObjectProxyId;
import com.teamdev.jxbrowser.internal.rpc.JsSymbolId;
import com.teamdev.jxbrowser.internal.rpc.OwnedJsPromiseId;
import com.teamdev.jxbrowser.internal.rpc.PageContextId;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnectionImpl;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;
import com.teamdev.jxbrowser.js.JsSymbol;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkState;
import static java.util.stream.Collectors.toSet;

/**
 * Manages the JavaScript objects, symbols and Java objects accessible from JavaScript
 * in a page context of a frame.
 */
@SuppressWarnings("PublicMethodNotExposedInInterface")
public final class JsContext extends CloseableImpl {

    private final FrameImpl frame;
    private final PageContext pageContext;
    /**
     * Stores access to the Java objects requested by the JavaScript.
     */
    private final JsAccessibleObjects jsAccessibleObjects;
    private final CloseableMap<JsObjectId, JsObjectImpl> jsObjects;
    private final CloseableMap<JsSymbolId, JsSymbolImpl> jsSymbols;
    private final ServiceConnectionImpl<PageContextStub> pageContextRpc;

    private JsContext(FrameImpl frame, PageContext pageContext) {
        this.frame = frame;
        // The RPC channel is bound to the page context ID and to the render process connection of
        // the frame, so the frame must be assigned before connection() is called here.
        this.pageContextRpc = new ServiceConnectionImpl<>(
                pageContext.id(),
                connection(),
                PageContextStub::new
        );
        // Concurrent maps are used because objects can be registered or removed from other
        // threads, for example when a future completes asynchronously in convertToPromise.
        this.jsObjects = CloseableMap.wrap(new ConcurrentHashMap<>());
        this.jsSymbols = CloseableMap.wrap(new ConcurrentHashMap<>());
        this.pageContext = pageContext;
        this.jsAccessibleObjects = new JsAccessibleObjects();
    }

    public static JsContext of(PageContextId pageContextId) {
        // Throws IllegalStateException when no page context is known for the ID, rather than
        // returning an empty result.
        return Optional.ofNullable(PageContext.of(pageContextId))
                       .map(PageContext::jsContext)
                       .orElseThrow(IllegalStateException::new);
    }

    public static JsContext newInstance(FrameImpl frame, PageContext pageContext) {
        checkNotNull(frame);
        checkNotNull(pageContext);
        return new JsContext(frame, pageContext);
    }

    /**
     * Registers a Java object, which wraps a JavaScript object. The object will be managed
     * automatically by the {@code JsContext}. It is removed from the registered objects
     * when the object is closed.
     */
    public void registerJsObject(JsObjectImpl jsObject) {
        // Registering the same object ID again replaces the previous wrapper, so lookups return
        // the most recently registered instance.
        jsObjects.put(jsObject.objectId(), jsObject);
    }

    /**
     * Registers a Java object, which wraps a JavaScript symbol. The symbol is closed
     * when this context is closed.
     */
    public void registerJsSymbol(JsSymbolImpl jsSymbol) {
        jsSymbols.put(jsSymbol.id(), jsSymbol);
    }

    public Optional<JsSymbol> findJsSymbol(JsSymbolId id) {
        return Optional.ofNullable(jsSymbols.get(id));
    }

    /**
     * Returns empty when nothing is registered under the ID, and fails with IllegalStateException
     * when the registered wrapper is not of the requested type.
     */
    public <T> Optional<T> findJsObject(JsObjectId id, Class<T> objectType) {
        JsObjectImpl jsObject = jsObjects.get(id);
        if (jsObject != null) {
            checkState(objectType.isAssignableFrom(jsObject.getClass()));
        }
        return Optional.ofNullable(objectType.cast(jsObject));
    }

    /**
     * Returns the frame of this context.
     */
    public FrameImpl frame() {
        return frame;
    }

    PageContext pageContext() {
        return pageContext;
    }

    /**
     * Order matters: the wrappers are only marked closed locally with makeClosed, because their
     * close would call back into this context and remove entries from the map being iterated.
     */
    @Override
    public void close() {
        jsObjects.forEach((jsObjectId, jsObject) -> jsObject.makeClosed());
        jsSymbols.forEach((jsSymbolId, jsSymbol) -> jsSymbol.close());
        // Proxied Java objects are released only after the JavaScript wrappers are marked closed,
        // and the context itself is closed last.
        jsAccessibleObjects.close();
        super.close();
    }

    public void onObjectClosed(JsObjectId id) {
        jsObjects.remove(id);
    }

    public Optional<JsAccessibleObject> jsAccessibleObject(JsObjectProxyId proxyId) {
        return jsAccessibleObjects.getJavaObject(proxyId);
    }

    /**
     * Converts the given {@code future} value to a {@link com.teamdev.jxbrowser.js.JsPromise}.
     *
     * <p>The promise is resolved or rejected depending on the result of {@code future}.
     */
    <T> JsPromiseImpl convertToPromise(CompletableFuture<T> future) {
        // The promise is created in the page context before the future is observed, so a future
        // that has already completed still has a registered promise to settle.
        checkNotNull(future);
        CreatePromiseResponse response = pageContextRpc.invoke(
                pageContextRpc.stub()::createPromise,
                pageContext.id()
        );
        // A page context that no longer exists means no promise can be created, so the call fails
        // instead of returning a wrapper with an invalid ID.
        if (response.hasPageContextNotFound()) {
            throw new IllegalStateException("The page context is not found.");
        }
        OwnedJsPromiseId promiseId = response.getId();
        JsPromiseImpl associatedJsPromise = new JsPromiseImpl(this, promiseId);
        registerJsObject(associatedJsPromise);
        // Completion runs on the common async executor, not on the thread that completes the
        // future.
        future.whenCompleteAsync((futureResult, throwable) -> {
            if (throwable != null) {
                // The message keeps only the throwable text and its top stack frame; for example,
                // a NullPointerException thrown in Foo.bar becomes "java.lang.NullPointerException
                // in Foo.bar(Foo.java:10)". A throwable with no stack trace falls back to its
                // plain text.
                String errorMessage =
                        throwable.getStackTrace().length > 0
                        ? String.format("%s in %s",
                                        throwable,
                                        throwable.getStackTrace()[0])
                        : throwable.toString();
                associatedJsPromise.reject(errorMessage);
            } else {
                // A null result fails the not-null check in resolve, and the promise then stays
                // pending.
                associatedJsPromise.resolve(futureResult);
            }
        });
        return associatedJsPromise;
    }

    /**
     * Registers a native Java {@code object} in the context of the frame in the Render process by
     * creating a JavaScript proxy for it and associating the proxy with the {@code object}.
     *
     * <p>Returns the ID of the JavaScript proxy. If the {@code object} is already registered,
     * the ID of its existing proxy is returned.
     *
     * <p>The proxy ID is stored locally, so when required the {@code object} can be found by it.
     */
    JsObjectProxyId registerObject(Object object) {
        return registerJavaObject(object, false);
    }

    JsObjectProxyId registerFunction(Object object) {
        return registerJavaObject(object, true);
    }

    /**
     * An object that is already registered reuses its existing proxy ID, so the same Java object
     * never gets a second proxy.
     */
    private JsObjectProxyId registerJavaObject(Object object, boolean isFunction) {
        return jsAccessibleObjects.getId(object)
                                  .orElseGet(() -> {
                                      JsObjectProxyId id;
                                      if (isFunction) {
                                          id = frame.createJsProxyFunction();
                                      } else {
                                          JsAccessibleObject accessibleObject =
                                                  new JsAccessibleObject(object);
                                          Set<String> fields = fieldNames(accessibleObject);
                                          // A name that is both an accessible field and a method
                                          // is exposed only as a field, so the two sets passed to
                                          // the proxy never overlap.
                                          Set<String> methods =
                                                  Sets.difference(methodNames(accessibleObject),
                                                                  fields);
                                          id = frame.createJsProxyObject(fields, methods);
                                      }
                                      // The ID is stored after the proxy is created, so a later
                                      // lookup by proxy ID resolves back to this object.
                                      jsAccessibleObjects.add(id, object);
                                      return id;
                                  });
    }

    public Connection connection() {
        return frame().renderProcess()
                      .connection();
    }

    private Set<String> methodNames(JsAccessibleObject object) {
        return object.accessibleMethods()
                     .stream()
                     .map(JsAccessibleMethod::name)
                     .collect(toSet());
    }

    private Set<String> fieldNames(JsAccessibleObject object) {
        return object.accessibleFields()
                     .stream()
                     .map(Field::getName)
                     .collect(toSet());
    }
}
