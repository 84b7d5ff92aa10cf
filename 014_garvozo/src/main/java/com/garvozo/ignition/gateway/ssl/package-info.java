/**
 * Makes every parameter in this package non-null by default unless it is annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garvozo.ignition.gateway.ssl;

import javax.annotation.ParametersAreNonnullByDefault;
