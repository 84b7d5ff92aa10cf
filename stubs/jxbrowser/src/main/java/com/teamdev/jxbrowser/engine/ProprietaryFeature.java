// Stand-in for the engine's optional proprietary codecs and components.
package com.teamdev.jxbrowser.engine;

/**
 * A proprietary feature that must be enabled explicitly.
 */
public enum ProprietaryFeature {
    H_264,
    HEVC,
    AAC,
    WIDEVINE
}
