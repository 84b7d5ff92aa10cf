/*
 * Pairs a LaunchSpec with an attributes map; RestartTask writes one with ObjectOutputStream into
 * the retarget temp file.
 */
package com.garvozo.ignition.client.launch;

import java.io.Serializable;
import java.util.Map;

public class RetargetArgs implements Serializable {
    /**
     * Fixed so the serialized form stays readable across recompiles of this class.
     */
    static final long serialVersionUID = -387789306473932741L;

    LaunchSpec spec;
    Map<String, Object> attributes;

    public RetargetArgs(
        LaunchSpec spec,
        Map<String, Object> attributes
    ) {
        this.spec = spec;
        this.attributes = attributes;
    }

    public LaunchSpec getSpec() {
        return spec;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
