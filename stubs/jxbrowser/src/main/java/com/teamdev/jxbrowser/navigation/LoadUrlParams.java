// Stand-in for the engine's parameters of a page load (made by the protocol's LoadRequest).
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.internal.string.StringPreconditions;
import com.teamdev.jxbrowser.navigation.internal.rpc.LoadRequest;

/**
 * What to load: the URL, and optionally its referrer and POST data.
 */
public interface LoadUrlParams {

    static Builder newBuilder(String url) {
        return new Builder(StringPreconditions.checkNotNullEmptyOrBlank(url));
    }

    String url();

    /**
     * Builds load parameters.
     */
    final class Builder {
        private final LoadRequest.Builder builder;

        private Builder(String url) {
            builder = LoadRequest.newBuilder().setUrl(url);
        }

        public Builder referrer(String referrer) {
            builder.setReferrer(referrer);
            return this;
        }

        public Builder postData(String postData) {
            builder.setPostData(postData);
            return this;
        }

        public LoadUrlParams build() {
            return builder.build();
        }
    }
}
