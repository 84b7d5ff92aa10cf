// Stand-in for com.palantir.ptoss.cinch.core.ModelUpdate (Palantir Cinch, which no registry serves).
package com.palantir.ptoss.cinch.core;

/**
 * Marker for the enum constants that name which part of a model changed.
 */
public interface ModelUpdate {
}
