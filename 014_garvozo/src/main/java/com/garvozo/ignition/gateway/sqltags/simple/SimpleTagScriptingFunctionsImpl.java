/*
 * Declares a public class with no fields or methods of its own.
 */
package com.garvozo.ignition.gateway.sqltags.simple;

public class SimpleTagScriptingFunctionsImpl {
}
