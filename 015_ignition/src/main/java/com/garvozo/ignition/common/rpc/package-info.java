@NullMarked
package com.garvozo.ignition.common.rpc;

import org.jspecify.annotations.NullMarked;
