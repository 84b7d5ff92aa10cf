/*
 * Renders an empty element and mounts a React component into it in the browser. renderHead emits
 * the shared shim, polyfill, React, MobX and prop-types scripts plus a loader library. It then
 * emits a ReactDOM.render call that creates the default export of the global named by libraryName
 * inside this component's element. By default the component script is fetched through the loader
 * with that render call as its callback; a subclass whose isLoadDynamic returns false gets a plain
 * script tag and a render on DOM ready instead.
 */
package com.garvozo.ignition.gateway.web.components.react;

import com.garvozo.ignition.gateway.web.DynamicLoadJSHeaderItem;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.head.OnDomReadyHeaderItem;
import org.apache.wicket.markup.html.WebComponent;

public class ReactComponent extends WebComponent {


    //Shared script header items; Wicket renders each of them only once per page
    static final JavaScriptHeaderItem REACT             = JavaScriptHeaderItem.forUrl("/res/sys/js/react.js");
    static final JavaScriptHeaderItem PROP_TYPES        = JavaScriptHeaderItem.forUrl("/res/sys/js/prop-types.min.js");
    static final JavaScriptHeaderItem REACT_DOM         = JavaScriptHeaderItem.forUrl("/res/sys/js/react-dom.js");

    static final JavaScriptHeaderItem ES6_PROMISE       = JavaScriptHeaderItem.forUrl("/res/sys/js/es6-promise.min.js");
    static final JavaScriptHeaderItem FETCH             = JavaScriptHeaderItem.forUrl("/res/sys/js/fetch.min.js");

    static final JavaScriptHeaderItem ES5_SHIM          = JavaScriptHeaderItem.forUrl("/res/sys/js/es5shim.min.js");
    static final JavaScriptHeaderItem ES5_SHAM          = JavaScriptHeaderItem.forUrl("/res/sys/js/es5sham.min.js");

    static final JavaScriptHeaderItem MOBX              = JavaScriptHeaderItem.forUrl("/res/sys/js/mobx.js");
    static final JavaScriptHeaderItem MOBX_REACT_LITE   = JavaScriptHeaderItem.forUrl("/res/sys/js/mobx-react-lite.js");
    static final JavaScriptHeaderItem MOBX_REACT        = JavaScriptHeaderItem.forUrl("/res/sys/js/mobx-react.js");

    /**
     * The URL of the script that defines the component's library global.
     */
    private final String reactComponentJS;
    /**
     * The name of the JavaScript global whose default export is rendered.
     */
    private final String libraryName;

    /**
     * Chooses which id getElementScript looks up: the generated markup id, or the plain component
     * id.
     */
    private boolean useWicketId;

    public ReactComponent(String id, String jsUrl, String libraryName) {
        this(id, jsUrl, libraryName, true);
    }

    public ReactComponent(String id, String jsUrl, String libraryName, boolean useWicketId) {
        super(id);
        // Writing the markup id lets the render script find this element with getElementById.
        setOutputMarkupId(true);
        // Keeps a placeholder element in the page while the component is hidden.
        setOutputMarkupPlaceholderTag(true);
        this.useWicketId = useWicketId;
        this.reactComponentJS = jsUrl;
        this.libraryName = libraryName;
    }

    /**
     * This is a hook for subclasses; returning false switches to a plain script tag and a render
     * on DOM ready.
     */
    protected boolean isLoadDynamic() {
        return true;
    }

    @Override
    public void onComponentTagBody(final MarkupStream markupStream, final ComponentTag openTag) {
        // The tag body is left empty; React renders the element's content on the client
        replaceComponentTagBody(markupStream, openTag, "");
    }

    @Override
    public void renderHead(IHeaderResponse response) {

        // Since these use Wicket's dependency resolver, they will only be loaded once for the whole page.
        response.render(ES5_SHIM);
        response.render(ES5_SHAM);

        response.render(ES6_PROMISE);
        response.render(FETCH);

        response.render(REACT);
        response.render(REACT_DOM);

        response.render(MOBX);
        response.render(MOBX_REACT_LITE);
        response.render(MOBX_REACT);

        response.render(PROP_TYPES);
        //Provides an API for loading a JS outside of Wicket
        response.render(JavaScriptHeaderItem.forReference(DynamicLoadJSHeaderItem.IGNITION_LIB));

        // Example: libraryName "MyLib" and markup id "abc12" give
        // ReactDOM.render(React.createElement(MyLib.default), document.getElementById('abc12'));
        String render = String.format("ReactDOM.render(React.createElement(%s.default), %s);", libraryName, getElementScript());

        // In the dynamic path the render runs only after the loader has fetched the script;
        // otherwise it waits for DOM ready.
        if(isLoadDynamic()) {
            response.render(new DynamicLoadJSHeaderItem(getJavascript(reactComponentJS, render)));
        } else {
            response.render(JavaScriptHeaderItem.forUrl(reactComponentJS));
            response.render(OnDomReadyHeaderItem.forScript(render));
        }
    }

    protected String getElementScript() {
        // With useWicketId false, the markup must contain an element whose id equals the component
        // id.
        String id = useWicketId? getMarkupId() : getId();
        return String.format("document.getElementById('%s')", id);
    }

    /**
     * Builds the loader call: a non-blank callback is wrapped in a function named cb and passed
     * in; otherwise only the URL is passed. From renderHead the callback is never blank.
     */
    private String getJavascript(String url, String callback) {
        String script = "";
        if (StringUtils.isNotBlank(callback)) {
            script = String.format("var cb = function(){%s}; IgnitionLib.JSCache.load('%s', cb)", callback, url);
        } else {
            script = String.format("IgnitionLib.JSCache.load('%s')", url);
        }
        return script;
    }

}
