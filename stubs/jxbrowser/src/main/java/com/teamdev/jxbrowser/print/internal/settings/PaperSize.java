// Stand-in for the engine's conversion of paper sizes to and from their protocol message.
package com.teamdev.jxbrowser.print.internal.settings;

public final class PaperSize {

    private final com.teamdev.jxbrowser.print.internal.rpc.PaperSize message;

    private PaperSize(com.teamdev.jxbrowser.print.internal.rpc.PaperSize message) {
        this.message = message;
    }

    public static PaperSize from(com.teamdev.jxbrowser.print.PaperSize paperSize) {
        return new PaperSize(com.teamdev.jxbrowser.print.internal.rpc.PaperSize.newBuilder()
            .setName(paperSize.name())
            .setWidthMicrons(paperSize.widthMicrons())
            .setHeightMicrons(paperSize.heightMicrons())
            .build());
    }

    public static com.teamdev.jxbrowser.print.PaperSize toPublic(com.teamdev.jxbrowser.print.internal.rpc.PaperSize paperSize) {
        return paperSize.toPublic();
    }

    public com.teamdev.jxbrowser.print.internal.rpc.PaperSize message() {
        return message;
    }
}
