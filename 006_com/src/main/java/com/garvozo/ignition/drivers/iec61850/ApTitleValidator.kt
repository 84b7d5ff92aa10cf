/*
 * Wicket validator that rejects a setting string when parseIntArraySetting throws, reporting the
 * thrown message as the error and discarding any parsed result.
 */
package com.garvozo.ignition.drivers.iec61850

import org.apache.wicket.validation.IValidatable
import org.apache.wicket.validation.IValidator
import org.apache.wicket.validation.ValidationError

private class ApTitleValidator : IValidator<String> {
    override fun validate(v: IValidatable<String>) {
        try {
            v.value.parseIntArraySetting()
        } catch (t: Throwable) {
            v.error(ValidationError(t.message))
        }
    }
}
