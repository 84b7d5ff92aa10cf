@NullMarked
package com.garvozo.ignition.gateway.mail.smtp;

import org.jspecify.annotations.NullMarked;
