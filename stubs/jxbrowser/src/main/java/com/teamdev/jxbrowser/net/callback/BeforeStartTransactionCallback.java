// Stand-in for the engine's callback before an HTTP transaction starts: proceed with the request's
// headers, or replace them.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.net.HttpHeader;

import java.util.List;
import java.util.Optional;

public interface BeforeStartTransactionCallback
        extends NetworkSyncCallback<BeforeStartTransactionCallback.Params, BeforeStartTransactionCallback.Response> {

    interface Params {

        List<HttpHeader> httpHeaders();
    }

    final class Response {

        private static final Response PROCEED = new Response(null);

        private final List<HttpHeader> headers;

        private Response(List<HttpHeader> headers) {
            this.headers = headers;
        }

        public static Response proceed() {
            return PROCEED;
        }

        public static Response override(List<HttpHeader> httpHeaders) {
            return new Response(List.copyOf(httpHeaders));
        }

        /**
         * @return the headers to send instead of the request's, when overridden
         */
        public Optional<List<HttpHeader>> httpHeaders() {
            return Optional.ofNullable(headers);
        }
    }
}
