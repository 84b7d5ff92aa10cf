@NullMarked
package com.garvozo.ignition.common.auth.redirect;

import org.jspecify.annotations.NullMarked;
