// Stand-in for the engine's callback before a URL request is sent: proceed with it.
package com.teamdev.jxbrowser.net.callback;

public interface BeforeUrlRequestCallback
        extends NetworkSyncCallback<BeforeUrlRequestCallback.Params, BeforeUrlRequestCallback.Response> {

    interface Params {
    }

    final class Response {

        private static final Response PROCEED = new Response();

        private Response() {
        }

        public static Response proceed() {
            return PROCEED;
        }
    }
}
