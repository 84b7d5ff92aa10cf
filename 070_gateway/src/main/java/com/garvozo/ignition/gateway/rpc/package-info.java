/**
 * Treats types in this package as non-null by default unless marked Nullable.
 */
@NullMarked
package com.garvozo.ignition.gateway.rpc;

import org.jspecify.annotations.NullMarked;
