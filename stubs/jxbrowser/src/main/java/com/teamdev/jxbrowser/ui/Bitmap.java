// Stand-in for the engine's bitmap (made by the protocol's Bitmap message): BGRA pixels.
package com.teamdev.jxbrowser.ui;

/**
 * An image: its size and its pixels, four bytes each (blue, green, red, alpha), row by row.
 */
public interface Bitmap {

    /**
     * @return a 1x1 transparent bitmap, what the stand-in shows for an image it has none of
     */
    static Bitmap blank() {
        return com.teamdev.jxbrowser.ui.internal.rpc.Bitmap.newBuilder()
            .setSize((com.teamdev.jxbrowser.ui.internal.rpc.Size) Size.of(1, 1))
            .setPixels(com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString.copyFrom(new byte[4]))
            .build();
    }

    Size size();

    byte[] pixels();
}
