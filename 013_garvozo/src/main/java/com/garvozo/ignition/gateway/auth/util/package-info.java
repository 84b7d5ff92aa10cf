@NullMarked
package com.garvozo.ignition.gateway.auth.util;

import org.jspecify.annotations.NullMarked;
