// Stand-in for the engine's callback before the upload data of a request is sent: proceed with it.
package com.teamdev.jxbrowser.net.callback;

public interface BeforeSendUploadDataCallback
        extends NetworkSyncCallback<BeforeSendUploadDataCallback.Params, BeforeSendUploadDataCallback.Response> {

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
