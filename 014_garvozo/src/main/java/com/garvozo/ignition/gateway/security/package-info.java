/**
 * Marks every method parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garvozo.ignition.gateway.security;

import javax.annotation.ParametersAreNonnullByDefault;
