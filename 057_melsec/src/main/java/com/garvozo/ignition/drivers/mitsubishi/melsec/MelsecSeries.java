/*
 * Controller series values that pick each request's serializer variant.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec;

public enum MelsecSeries {
  iQR,
  iQF,
  Q,
  L,
  F
}
