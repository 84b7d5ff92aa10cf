// Stand-in for the engine's conversions of public print values to their protocol messages.
package com.teamdev.jxbrowser.print.internal;

import com.teamdev.jxbrowser.print.Capabilities;
import com.teamdev.jxbrowser.print.PageMargins;
import com.teamdev.jxbrowser.print.Scaling;
import com.teamdev.jxbrowser.print.internal.rpc.PrinterCapabilities;
import com.teamdev.jxbrowser.print.internal.settings.PageRanges;
import com.teamdev.jxbrowser.print.internal.settings.PaperSize;

public final class PrintTypes {

    private PrintTypes() {
    }

    public static PrinterCapabilities cast(Capabilities capabilities) {
        return (PrinterCapabilities) capabilities;
    }

    public static com.teamdev.jxbrowser.print.internal.rpc.PageMargins cast(PageMargins pageMargins) {
        return (com.teamdev.jxbrowser.print.internal.rpc.PageMargins) pageMargins;
    }

    public static com.teamdev.jxbrowser.print.internal.rpc.Scaling cast(Scaling scaling) {
        return (com.teamdev.jxbrowser.print.internal.rpc.Scaling) scaling;
    }

    public static com.teamdev.jxbrowser.print.internal.rpc.PageRanges cast(PageRanges pageRanges) {
        return pageRanges.message();
    }

    public static com.teamdev.jxbrowser.print.internal.rpc.PaperSize cast(PaperSize paperSize) {
        return paperSize.message();
    }
}
