package com.garvozo.ignition.gateway.config;

/**
 * The script delegate a resource type gets when it sets none of its own: the resource's script
 * functions offer every {@link ResourceScriptDelegate.ScriptCapability}.
 */
public class DefaultResourceScriptDelegate implements ResourceScriptDelegate {

    private DefaultResourceScriptDelegate() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private Builder() {
        }

        /**
         * The builder takes no settings, so every delegate it builds behaves the same.
         */
        public DefaultResourceScriptDelegate build() {
            return new DefaultResourceScriptDelegate();
        }
    }
}
