// Stand-in for the engine's frame implementation: its scripting requests go to its renderer
// process, which the stand-in does not have (they fail, saying so).
package com.teamdev.jxbrowser.frame.internal;

import com.teamdev.jxbrowser.browser.internal.BrowserImpl;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.frame.internal.rpc.ExecuteJavaScriptRequest;
import com.teamdev.jxbrowser.frame.internal.rpc.FrameStub;
import com.teamdev.jxbrowser.frame.internal.rpc.JsProxyObjectRequest;
import com.teamdev.jxbrowser.frame.internal.rpc.PageContextStub;
import com.teamdev.jxbrowser.frame.internal.convert.JavaValue;
import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.rpc.FrameId;
import com.teamdev.jxbrowser.internal.rpc.JsObjectProxyId;
import com.teamdev.jxbrowser.internal.rpc.PageContextId;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnectionImpl;

import java.util.Set;

public final class FrameImpl extends CloseableImpl implements Frame {

    private final BrowserImpl browser;
    private final FrameId id;
    private final boolean main;
    private final RenderProcess renderProcess;
    private final ServiceConnectionImpl<FrameStub> rpc;
    private final ServiceConnectionImpl<PageContextStub> pageContextRpc;
    private volatile PageContext pageContext;

    public FrameImpl(BrowserImpl browser, FrameId id, boolean main, RenderProcess renderProcess) {
        this.browser = browser;
        this.id = id;
        this.main = main;
        this.renderProcess = renderProcess;
        this.rpc = new ServiceConnectionImpl<>(id, renderProcess.connection(), FrameStub::new);
        this.pageContextRpc = new ServiceConnectionImpl<>(id, renderProcess.connection(), PageContextStub::new);
    }

    public FrameId id() {
        return id;
    }

    public RenderProcess renderProcess() {
        return renderProcess;
    }

    /**
     * Makes the page context of a document loaded in the frame.
     */
    public PageContext onPageContextCreated(PageContextId pageContextId) {
        pageContext = PageContext.newInstance(this, pageContextId);
        return pageContext;
    }

    @Override
    public BrowserImpl browser() {
        return browser;
    }

    @Override
    public boolean isMain() {
        return main;
    }

    @Override
    public <T> T executeJavaScript(String javaScript) {
        checkNotClosed();
        ExecuteJavaScriptRequest request = ExecuteJavaScriptRequest.newBuilder()
            .setFrameId(id)
            .setScript(javaScript)
            .build();
        return JavaValue.from(rpc.invoke(rpc.stub()::executeJavaScript, request)).toReturnValue();
    }

    /**
     * Makes the JavaScript object that stands for a Java object with the given members.
     */
    public JsObjectProxyId createJsProxyObject(Set<String> fields, Set<String> methods) {
        checkNotClosed();
        JsProxyObjectRequest request = JsProxyObjectRequest.newBuilder()
            .setPageContextId(currentPageContext().id())
            .addAllField(fields)
            .addAllMethod(methods)
            .build();
        return pageContextRpc.invoke(pageContextRpc.stub()::createProxyObject, request);
    }

    /**
     * Makes the JavaScript function that stands for a Java function.
     */
    public JsObjectProxyId createJsProxyFunction() {
        checkNotClosed();
        return pageContextRpc.invoke(pageContextRpc.stub()::createProxyFunction, currentPageContext().id());
    }

    private PageContext currentPageContext() {
        PageContext context = pageContext;
        if (context == null) {
            throw new IllegalStateException("The frame has no loaded document");
        }
        return context;
    }

    @Override
    public void close() {
        if (pageContext != null) {
            pageContext.close();
        }
        rpc.close();
        pageContextRpc.close();
        super.close();
    }
}
