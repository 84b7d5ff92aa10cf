@NullMarked
package com.garvozo.ignition.gateway.pki;

import org.jspecify.annotations.NullMarked;
