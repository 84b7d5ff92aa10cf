// Stand-in for the engine's JavaScript promise (implemented by JsPromiseImpl in 005_com).
package com.teamdev.jxbrowser.js;

/**
 * A JavaScript promise.
 */
public interface JsPromise extends JsObject {

    JsPromise then(JsPromiseHandler onFulfilled, JsPromiseHandler onRejected);

    JsPromise then(JsPromiseHandler onFulfilled);

    JsPromise finallyExecute(JsPromiseHandler onFinally);

    JsPromise catchError(JsPromiseHandler onRejected);
}
