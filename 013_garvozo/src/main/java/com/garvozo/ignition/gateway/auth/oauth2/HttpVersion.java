/*
 * Enumerates two HTTP protocol versions, 1.1 and 2, as named constants.
 */
package com.garvozo.ignition.gateway.auth.oauth2;

public enum HttpVersion {

    HTTP_1_1,
    HTTP_2

}
