/**
 * Marks every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garvozo.ignition.gateway.pki;

import javax.annotation.ParametersAreNonnullByDefault;
