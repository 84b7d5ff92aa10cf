// Stand-in for de.javasoft.plaf.synthetica.util.Synthetica2DUtils (Synthetica look and feel, commercial, no registry serves it).
package de.javasoft.plaf.synthetica.util;

import java.awt.AlphaComposite;
import java.awt.Composite;

/**
 * 2D helpers of the look and feel.
 */
public final class Synthetica2DUtils {

    private Synthetica2DUtils() {
    }

    /**
     * How a component's painted background is blended with what lies under it.
     */
    public enum BlendMode {
        /** plain alpha compositing */
        ALPHA,
        /** the background replaces what lies under it */
        SRC;

        public Composite getComposite(float alpha) {
            return this == SRC ? AlphaComposite.Src : AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
        }
    }
}
