/*
 * An update listener that also reports its expression's tag path, which tag() uses as the base for
 * relative paths.
 */
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.tags.model.TagPath;

public interface ExpressionUpdateListener extends InteractionListener {

    TagPath getExpressionTagPath();
}
