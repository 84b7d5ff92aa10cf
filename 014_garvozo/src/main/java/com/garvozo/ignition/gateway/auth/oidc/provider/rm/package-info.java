/**
 * Marks method parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garvozo.ignition.gateway.auth.oidc.provider.rm;

import javax.annotation.ParametersAreNonnullByDefault;
