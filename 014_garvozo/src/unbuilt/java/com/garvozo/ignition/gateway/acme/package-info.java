/**
 * Treats parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garvozo.ignition.gateway.acme;

import javax.annotation.ParametersAreNonnullByDefault;
