@NullMarked
package com.garvozo.ignition.common.auth.messages;

import org.jspecify.annotations.NullMarked;
