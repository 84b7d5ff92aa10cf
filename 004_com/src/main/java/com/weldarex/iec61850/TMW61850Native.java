/*
 * Declares an empty public class with no fields or methods.
 */
package com.weldarex.iec61850;

public class TMW61850Native {
}
