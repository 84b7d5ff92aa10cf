// Stand-in for the engine's conversion of public font sizes to protocol messages.
package com.teamdev.jxbrowser.ui.internal;

import com.teamdev.jxbrowser.ui.FontSizeInPixels;

public final class FontSizeTypes {

    private FontSizeTypes() {
    }

    public static com.teamdev.jxbrowser.ui.internal.rpc.FontSizeInPixels cast(FontSizeInPixels fontSize) {
        return (com.teamdev.jxbrowser.ui.internal.rpc.FontSizeInPixels) fontSize;
    }
}
