@NullMarked
package com.garvozo.ignition.gateway.acme;

import org.jspecify.annotations.NullMarked;
