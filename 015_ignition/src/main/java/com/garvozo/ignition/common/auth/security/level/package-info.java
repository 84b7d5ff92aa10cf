@NullMarked
package com.garvozo.ignition.common.auth.security.level;

import org.jspecify.annotations.NullMarked;
