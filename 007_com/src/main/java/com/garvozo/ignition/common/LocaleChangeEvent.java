/*
 * Declares an empty final class with no fields or methods.
 */
package com.garvozo.ignition.common;

public final class LocaleChangeEvent {}
