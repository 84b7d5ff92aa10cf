/*
 * Extends the JavaScript object handle with promise operations. then, catchError and
 * finallyExecute turn each JsPromiseHandler into a function-callback proxy id, send the request
 * through a second, promise-specific stub and wrap the promise that JavaScript returns. resolve
 * and reject work only on promises that carry an OwnedJsPromiseId, which
 * JsContext.convertToPromise supplies when it bridges a CompletableFuture. close releases owned
 * promises by that owned id instead of by the plain object id.
 */
package com.teamdev.jxbrowser.js.internal;

import com.teamdev.jxbrowser.frame.internal.convert.JavaValue;
import com.teamdev.jxbrowser.internal.rpc.JsObjectId;
import com.teamdev.jxbrowser.internal.rpc.JsObjectProxyId;
import com.teamdev.jxbrowser.internal.rpc.OwnedJsPromiseId;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnectionImpl;
import com.teamdev.jxbrowser.js.JsException;
import com.teamdev.jxbrowser.js.JsPromise;
import com.teamdev.jxbrowser.js.JsPromiseHandler;
import com.teamdev.jxbrowser.js.internal.rpc.CatchHandler;
import com.teamdev.jxbrowser.js.internal.rpc.FinallyHandler;
import com.teamdev.jxbrowser.js.internal.rpc.JsPromiseStub;
import com.teamdev.jxbrowser.js.internal.rpc.PromiseCompletionRequest;
import com.teamdev.jxbrowser.js.internal.rpc.ReturnValue;
import com.teamdev.jxbrowser.js.internal.rpc.ThenHandler;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.js.internal.rpc.ReturnValue.ValueCase.JS_VALUE;

/**
 * An implementation of a JavaScript Promise object.
 */
public final class JsPromiseImpl extends JsObjectImpl implements JsPromise {

    /**
     * The connection channel to the appropriate V8 promise.
     */
    private final ServiceConnectionImpl<JsPromiseStub> rpc;

    /**
     * A reference to owned promise id.
     */
    private OwnedJsPromiseId ownedPromiseId;

    /**
     * Used for promises that come from JavaScript; ownedPromiseId stays null, so resolve and
     * reject fail and close goes through JsObjectImpl.
     */
    public JsPromiseImpl(JsContext jsContext,
                         JsObjectId jsObjectId) {
        super(jsContext, jsObjectId);
        this.rpc = new ServiceConnectionImpl<>(
                jsObjectId,
                jsContext.connection(),
                JsPromiseStub::new
        );
    }

    /**
     * Creates a new instance of JsPromise which is owned by JxBrowser.
     */
    JsPromiseImpl(JsContext jsContext,
                  OwnedJsPromiseId id) {
        // The object id is taken from the owned id, so objectId(), equality and the context's
        // registry all use the same key as any other promise handle.
        this(jsContext, id.getPromiseId());
        // Assigned after the delegating constructor, which is why the field cannot be final.
        this.ownedPromiseId = id;
    }

    @Override
    public JsPromise then(JsPromiseHandler onFulfilled, JsPromiseHandler onRejected) {
        checkNotClosed();
        // Both handlers are required here; the single-handler overload leaves the rejection
        // handler id unset.
        checkNotNull(onFulfilled);
        checkNotNull(onRejected);
        ThenHandler request = ThenHandler.newBuilder()
                                         .setPromiseId(objectId())
                                         .setFulfillmentHandlerId(functionCallbackId(onFulfilled))
                                         .setRejectionHandlerId(functionCallbackId(onRejected))
                                         .build();
        ReturnValue response = rpc.invoke(rpc.stub()::then, request);
        // The reply is the new promise returned by JavaScript's then, not this one.
        return convertedJsPromise(response);
    }

    @Override
    public JsPromise then(JsPromiseHandler onFulfilled) {
        checkNotClosed();
        checkNotNull(onFulfilled);
        ThenHandler request = ThenHandler.newBuilder()
                                         .setPromiseId(objectId())
                                         .setFulfillmentHandlerId(functionCallbackId(onFulfilled))
                                         .build();
        ReturnValue response = rpc.invoke(rpc.stub()::then, request);
        return convertedJsPromise(response);
    }

    @Override
    public JsPromise finallyExecute(JsPromiseHandler onFinally) {
        checkNotClosed();
        checkNotNull(onFinally);
        FinallyHandler request = FinallyHandler.newBuilder()
                                               .setPromiseId(objectId())
                                               .setHandlerId(functionCallbackId(onFinally))
                                               .build();
        // Registers a handler that runs on either outcome and returns the resulting promise.
        ReturnValue response = rpc.invoke(rpc.stub()::executeFinally, request);
        return convertedJsPromise(response);
    }

    @Override
    public JsPromise catchError(JsPromiseHandler onRejected) {
        checkNotClosed();
        checkNotNull(onRejected);
        CatchHandler request = CatchHandler.newBuilder()
                                           .setPromiseId(objectId())
                                           .setHandlerId(functionCallbackId(onRejected))
                                           .build();
        // Only a rejection handler is sent; the reply is converted like the other chaining calls.
        ReturnValue response = rpc.invoke(rpc.stub()::catchError, request);
        return convertedJsPromise(response);
    }

    /**
     * Resolves this promise with the given {@code value}.
     *
     * <p>This method is not exposed to the public API and intended for internal use only.
     * It is used when a {@code java.util.concurrent.CompletableFuture} result is transferred
     * to a JavaScript promise.
     */
    void resolve(Object value) {
        checkNotClosed();
        // A null value is rejected here, before the owned-id check in promiseCompletionRequest.
        checkNotNull(value);
        rpc.invoke(rpc.stub()::resolve, promiseCompletionRequest(value));
    }

    /**
     * Rejects this promise with the given {@code value}.
     *
     * <p>This method is not exposed to the public API and intended for internal use only.
     * It is used when a {@code java.util.concurrent.CompletableFuture} result is transferred
     * to a JavaScript promise.
     */
    void reject(Object value) {
        checkNotClosed();
        // JsContext passes a formatted error string here, such as the throwable text followed by
        // its first stack frame.
        checkNotNull(value);
        rpc.invoke(rpc.stub()::reject, promiseCompletionRequest(value));
    }

    private PromiseCompletionRequest promiseCompletionRequest(Object value) {
        // Fails with NullPointerException and this message when the promise was not created
        // through the owned-id constructor.
        checkNotNull(ownedPromiseId, "Only owned promises can be completed.");
        PromiseCompletionRequest request = PromiseCompletionRequest.newBuilder()
                                                                   .setId(ownedPromiseId)
                                                                   .setValue(JsValue.from(jsContext(), value)
                                                                                    .impl())
                                                                   .build();
        return request;
    }

    @Override
    public void close() {
        // Owned promises are released by their owned id, deregistered, then only marked closed,
        // skipping the object-id release in JsObjectImpl.close.
        if (ownedPromiseId != null) {
            rpc.invoke(rpc.stub()::close, ownedPromiseId);
            jsContext().onObjectClosed(objectId());
            makeClosed();
        } else {
            super.close();
        }
    }

    private JsPromise convertedJsPromise(ReturnValue response) {
        if (response.getValueCase() == JS_VALUE) {
            // The converted reply is cast directly, so the value JavaScript returns is expected to
            // convert to a JsPromise.
            return (JsPromise) JavaValue.from(response.getJsValue())
                                        .toObject();
        }
        throw new JsException(response.getJsError()
                                      .getMessage());
    }

    private JsObjectProxyId functionCallbackId(JsPromiseHandler functionCallback) {
        // The handler is converted like any Java value passed to JavaScript, and only the
        // resulting function-callback id is kept.
        return JsValue.from(jsContext(), functionCallback)
                      .impl()
                      .getFunctionCallbackId();
    }
}
