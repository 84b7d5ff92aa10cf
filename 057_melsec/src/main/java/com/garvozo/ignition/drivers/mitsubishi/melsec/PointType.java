/*
 * Point size; MelsecClient builds batch requests with BIT or WORD.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec;

public enum PointType {
    BIT,
    WORD,
    DWORD
}
