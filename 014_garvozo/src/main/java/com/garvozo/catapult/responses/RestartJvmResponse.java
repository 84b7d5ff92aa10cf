/*
 * Empty serializable response; its type alone tells callers which reply this is.
 */
package com.garvozo.catapult.responses;

public class RestartJvmResponse implements GcuResponse {
}
