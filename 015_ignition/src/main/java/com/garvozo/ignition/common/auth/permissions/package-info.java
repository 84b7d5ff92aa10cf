@NullMarked
package com.garvozo.ignition.common.auth.permissions;

import org.jspecify.annotations.NullMarked;
