/*
 * Lists the two accepted logo formats, each tied to its MIME type; toString returns that MIME type
 * and fromString maps it back, so text written by one is always accepted by the other.
 */
package com.garvozo.ignition.gateway.cobranding;

/**
 * The supported file formats for co-branding logos. Only png and jpeg are supported.
 */
public enum LogoTypes {
    JPEG("image/jpeg"),
    PNG("image/png");

    private final String mimeType;

    LogoTypes(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        return mimeType;
    }

    public boolean isPng() {
        return this == PNG;
    }

    /**
     * Matching is exact and case-sensitive: image/png gives PNG, null gives null, and image/jpg or
     * IMAGE/PNG throw IllegalArgumentException.
     */
    public static LogoTypes fromString(String mimeType) throws IllegalArgumentException {
        if (mimeType == null) {
            return null;
        } else if (JPEG.mimeType.equals(mimeType)) {
            return JPEG;
        } else if (PNG.mimeType.equals(mimeType)) {
            return PNG;
        } else {
            throw new IllegalArgumentException(
                String.format(
                    "Not a valid or supported image file format. Only PNGs and JPEGs are supported. Format found: %s",
                    mimeType
                )
            );
        }
    }
}
