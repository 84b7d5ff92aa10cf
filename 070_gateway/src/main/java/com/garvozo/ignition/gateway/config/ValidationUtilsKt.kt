package com.garvozo.ignition.gateway.config

/**
 * This fun checks to see that the passed-in value is a valid port number.
 *
 * @param [fieldName] the name of the field to put in the error block
 * @param [port] an int field to check for validity
 */
fun ValidationErrors.Builder.checkValidPort(fieldName: String, port: Int) {
    // All rules live in ValidationUtils; this extension only passes the builder as receiver so
    // Kotlin callers can write checkValidPort inside a builder block, and Java callers reach the
    // same check through ValidationUtils.
    ValidationUtils.checkValidPort(this, fieldName, port)
}

/**
 * This fun checks to see that the passed-in string is a valid ip address.
 * This does *not* do a slow dns lookup on the value, but rather acts as a
 * naive sanity and nothing more. To be valid, the value needs to be a
 * hostname or ip address consisting of four octets strung together by dots.
 *
 * Valid: 203.0.113.24, google.com, this.is.a.very.long.3label.domain.net
 * Invalid: 192.168.42.256, £$@*!.@$!, 1234-asdf$@.asdf.93z
 *
 * @param [fieldName] the name of the field to put in the error block
 * @param [address] a non-null string to check for validity
 */
fun ValidationErrors.Builder.checkValidInetAddress(fieldName: String, address: String) {
    // Delegates with the builder itself as the first argument, so any failure is recorded on this
    // builder rather than thrown here.
    ValidationUtils.checkValidInetAddress(this, fieldName, address)
}

/**
 * This fun checks to see that the passed-in string is a valid ip address or it is null.
 * This does *not* do a slow dns lookup on the value, but rather acts as a
 * naive sanity and nothing more. To be valid, the value needs to be a
 * hostname or ip address consisting of four octets strung together by dots.
 *
 * Valid: null, 203.0.113.24, google.com, this.is.a.very.long.3label.domain.net
 * Invalid: 192.168.42.256, £$@*!.@$!, 1234-asdf$@.asdf.93z
 *
 * @param [fieldName] the name of the field to put in the error block
 * @param [address] an optional string to check for validity
 */
fun ValidationErrors.Builder.checkValidInetAddressOrNull(fieldName: String, address: String?) {
    // A null address is handed through unchanged; whether null passes is decided in
    // ValidationUtils, matching the documented null-is-valid case.
    ValidationUtils.checkValidInetAddressOrNull(this, fieldName, address)
}

/**
 * This fun checks to see that the passed-in string is a valid hostname.
 * This does *not* do a dns lookup whatsoever, but rather acts as a naive
 * sanity and nothing more.
 *
 * Valid: 203.0.113.24, google.com, this.is.a.very.long.3label.domain.net
 * Invalid: 192.168.42.256, £$@*!.@$!, 1234-asdf$@.asdf.93z
 *
 * @param [fieldName] the name of the field to put in the error block
 * @param [hostname] a non-null string to check for validity as a hostname
 */
fun ValidationErrors.Builder.checkValidHostname(fieldName: String, hostname: String) {
    // Same delegation pattern; the hostname and address checks are kept as separate calls, so
    // callers pick the one whose rule fits the field.
    ValidationUtils.checkValidHostname(this, fieldName, hostname)
}

/**
 * This fun checks to see that the passed-in string is a valid hostname or null.
 * This does *not* do a dns lookup whatsoever, but rather acts as a naive
 * sanity and nothing more.
 *
 * @param [fieldName] the name of the field to put in the error block
 * @param [hostname] an optional string to check for validity as a hostname
 */
fun ValidationErrors.Builder.checkValidHostnameOrNull(fieldName: String, hostname: String?) {
    // Nullable variant; the non-null checkValidHostname cannot take a String? in Kotlin, so
    // optional fields need this overload.
    ValidationUtils.checkValidHostnameOrNull(this, fieldName, hostname)
}

/**
 * This fun checks to see that the passed-in string is a valid url or null.
 * This does *not* do a dns lookup whatsoever, but rather acts as a naive
 * sanity and nothing more.
 *
 * @param [fieldName] the name of the field to put in the error block
 * @param [url] an optional string to check for validity as a url
 */
fun ValidationErrors.Builder.checkValidUrlOrNull(fieldName: String, url: String?) {
    // Only an OrNull form exists for URLs here, so a required URL field has no non-null
    // counterpart in this file.
    ValidationUtils.checkValidUrlOrNull(this, fieldName, url)
}

/**
 * This fun checks to see that the passed-in string is a valid email address
 * This does *not* do anything like ping any servers or verify that emails
 * will send to it. We rely on the server to deliver anything and give
 * statuses after the fact.
 *
 * Valid: jdoe@mail.example
 * Invalid: 9gag.com, not-an-email, that.just.looks.wrong
 *
 * @param [fieldName] the name of the field to put in the error block
 * @param [email] a non-null string to check for validity as an email address
 */
fun ValidationErrors.Builder.checkValidEmailAddress(fieldName: String, email: String) {
    // Errors are attached under fieldName, so the name passed should be the one the caller reports
    // back to the user.
    ValidationUtils.checkValidEmailAddress(this, fieldName, email)
}

/**
 * This fun checks to see that the passed-in string is a valid email address or it is `null`
 * This does *not* do anything like ping any servers or verify that emails
 * will send to it. We rely on the server to deliver anything and give
 * statuses after the fact.
 *
 * Valid: `null`, jdoe@mail.example
 * Invalid: 9gag.com, not-an-email, that.just.looks.wrong
 *
 * @param [fieldName] the name of the field to put in the error block
 * @param [email] an optional string to check for validity as an email address
 */
fun ValidationErrors.Builder.checkValidEmailAddressOrNull(fieldName: String, email: String?) {
    // Nullable variant of the email check; null is listed as valid, so an absent optional address
    // adds no error.
    ValidationUtils.checkValidEmailAddressOrNull(this, fieldName, email)
}

/**
 * This fun checks to see that the passed-in value is a number greater than 0.
 * If it is not, this will add an error to the [ValidationErrors] object to
 * report on this later when we get ready to validate.
 *
 * @param [fieldName] The name of the field that should be [value]
 * @param [value] The value to see if it is a [Number] greater than 0
 */
fun ValidationErrors.Builder.checkPositive(fieldName: String, value: Int) {
    // Takes an Int even though the doc speaks of a Number, so zero and negative values are the
    // only ones expected to fail.
    ValidationUtils.checkPositive(this, fieldName, value)
}
