// Stand-in for the engine's scripting context of a frame's page: its JavaScript and DOM contexts,
// found by id.
package com.teamdev.jxbrowser.frame.internal;

import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.rpc.PageContextId;
import com.teamdev.jxbrowser.js.internal.JsContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PageContext extends CloseableImpl {

    private static final Map<PageContextId, PageContext> CONTEXTS = new ConcurrentHashMap<>();

    private final PageContextId id;
    private final JsContext jsContext;
    private final DomContext domContext;

    private PageContext(FrameImpl frame, PageContextId id) {
        this.id = id;
        this.jsContext = JsContext.newInstance(frame, this);
        this.domContext = DomContext.newInstance(frame, this);
    }

    /**
     * Makes the context of a page loaded in the frame.
     */
    public static PageContext newInstance(FrameImpl frame, PageContextId id) {
        PageContext context = new PageContext(frame, id);
        CONTEXTS.put(id, context);
        return context;
    }

    /**
     * @return the open context of the id, or null
     */
    public static PageContext of(PageContextId id) {
        return CONTEXTS.get(id);
    }

    public PageContextId id() {
        return id;
    }

    public JsContext jsContext() {
        return jsContext;
    }

    public DomContext domContext() {
        return domContext;
    }

    @Override
    public void close() {
        CONTEXTS.remove(id);
        jsContext.close();
        domContext.close();
        super.close();
    }
}
