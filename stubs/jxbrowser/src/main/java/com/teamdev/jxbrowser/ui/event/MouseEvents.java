// Stand-in for the engine's conversion of public mouse events to their protocol messages.
package com.teamdev.jxbrowser.ui.event;

final class MouseEvents {

    private MouseEvents() {
    }

    static com.teamdev.jxbrowser.ui.event.internal.rpc.MousePressed cast(MousePressed event) {
        return (com.teamdev.jxbrowser.ui.event.internal.rpc.MousePressed) event;
    }

    static com.teamdev.jxbrowser.ui.event.internal.rpc.MouseReleased cast(MouseReleased event) {
        return (com.teamdev.jxbrowser.ui.event.internal.rpc.MouseReleased) event;
    }

    static com.teamdev.jxbrowser.ui.event.internal.rpc.MouseDragged cast(MouseDragged event) {
        return (com.teamdev.jxbrowser.ui.event.internal.rpc.MouseDragged) event;
    }

    static com.teamdev.jxbrowser.ui.event.internal.rpc.MouseEntered cast(MouseEntered event) {
        return (com.teamdev.jxbrowser.ui.event.internal.rpc.MouseEntered) event;
    }

    static com.teamdev.jxbrowser.ui.event.internal.rpc.MouseExited cast(MouseExited event) {
        return (com.teamdev.jxbrowser.ui.event.internal.rpc.MouseExited) event;
    }

    static com.teamdev.jxbrowser.ui.event.internal.rpc.MouseWheel cast(MouseWheel event) {
        return (com.teamdev.jxbrowser.ui.event.internal.rpc.MouseWheel) event;
    }
}
