/**
 * Treats parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garvozo.ignition.gateway.auth.route;

import javax.annotation.ParametersAreNonnullByDefault;
