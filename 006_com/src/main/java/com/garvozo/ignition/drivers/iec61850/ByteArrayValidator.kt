/*
 * Wicket validator for hex byte strings: it strips all whitespace, then requires an even length, a
 * non-zero length unless allowEmpty is set, and two-character chunks that each parse as base-16.
 */
package com.garvozo.ignition.drivers.iec61850

import org.apache.wicket.validation.IValidatable
import org.apache.wicket.validation.IValidator
import org.apache.wicket.validation.ValidationError

class ByteArrayValidator(val allowEmpty: Boolean = false) : IValidator<String> {

    override fun validate(v: IValidatable<String>) {
        try {
            v.value.trim().replace("\\s".toRegex(), "")
                .let { str ->
                    when {
                        str.length % 2 != 0 -> v.error(ValidationError("length must be even"))
                        // An empty string has even length, so it passes the previous check and is
                        // rejected only here; "ab c" becomes "abc" and fails above instead.
                        str.isEmpty() && !allowEmpty -> v.error(ValidationError("length must be non-zero"))
                        // each pair of characters must parse as a hex byte
                        else -> str.windowed(2, 2).map { chunk ->
                            chunk.toUByte(16)
                        }
                    }
                }
        } catch (t: Throwable) {
            // toUByte throws on a chunk such as "zz", and that exception's message becomes the
            // validation error.
            v.error(ValidationError(t.message))
        }
    }

}
