// Stand-in for the engine's cookie SameSite modes.
package com.teamdev.jxbrowser.cookie;

/**
 * When a cookie is sent with cross-site requests.
 */
public enum SameSite {
    UNSPECIFIED,
    NO_RESTRICTION,
    LAX_MODE,
    STRICT_MODE
}
