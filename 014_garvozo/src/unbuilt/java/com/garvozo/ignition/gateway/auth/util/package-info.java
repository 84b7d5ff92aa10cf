/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garvozo.ignition.gateway.auth.util;

import javax.annotation.ParametersAreNonnullByDefault;
