// Stand-in for the engine's conversion of page ranges to their protocol message.
package com.teamdev.jxbrowser.print.internal.settings;

import com.teamdev.jxbrowser.print.PageRange;

import java.util.Set;

public final class PageRanges {

    private final com.teamdev.jxbrowser.print.internal.rpc.PageRanges message;

    private PageRanges(com.teamdev.jxbrowser.print.internal.rpc.PageRanges message) {
        this.message = message;
    }

    public static PageRanges from(Set<PageRange> pageRanges) {
        com.teamdev.jxbrowser.print.internal.rpc.PageRanges.Builder builder =
            com.teamdev.jxbrowser.print.internal.rpc.PageRanges.newBuilder();
        for (PageRange range : pageRanges) {
            builder.addRange(com.teamdev.jxbrowser.print.internal.rpc.PageRange.newBuilder()
                .setFrom(range.from()).setTo(range.to()));
        }
        return new PageRanges(builder.build());
    }

    public com.teamdev.jxbrowser.print.internal.rpc.PageRanges message() {
        return message;
    }
}
