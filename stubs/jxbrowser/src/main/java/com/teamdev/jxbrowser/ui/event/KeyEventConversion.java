// Stand-in for the engine's conversion of public key events to their protocol messages.
package com.teamdev.jxbrowser.ui.event;

final class KeyEventConversion {

    private KeyEventConversion() {
    }

    static com.teamdev.jxbrowser.ui.event.internal.rpc.KeyPressed cast(KeyPressed event) {
        return (com.teamdev.jxbrowser.ui.event.internal.rpc.KeyPressed) event;
    }

    static com.teamdev.jxbrowser.ui.event.internal.rpc.KeyReleased cast(KeyReleased event) {
        return (com.teamdev.jxbrowser.ui.event.internal.rpc.KeyReleased) event;
    }

    static com.teamdev.jxbrowser.ui.event.internal.rpc.KeyTyped cast(KeyTyped event) {
        return (com.teamdev.jxbrowser.ui.event.internal.rpc.KeyTyped) event;
    }
}
