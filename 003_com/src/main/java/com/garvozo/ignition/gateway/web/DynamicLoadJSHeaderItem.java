package com.garvozo.ignition.gateway.web;

import com.google.common.collect.Iterables;
import com.garvozo.ignition.gateway.web.util.DevJavaScriptResourceReference;

import java.util.Collections;

import org.apache.wicket.markup.head.HeaderItem;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.head.OnLoadHeaderItem;
import org.apache.wicket.request.resource.ResourceReference;

/**
 * A header item that injects itself as an onLoad handler, but happens to ensure that a specific list
 * of JS dependencies get injected into the page.
 */
public class DynamicLoadJSHeaderItem extends OnLoadHeaderItem {
    public static final ResourceReference IGNITION_LIB = new DevJavaScriptResourceReference(DynamicLoadJSHeaderItem.class, "Platform/gateway-api",
            "IgnitionLib.js");

    public DynamicLoadJSHeaderItem(String script) {
        super(script);
    }

    /**
     * Keeps the dependencies from the superclass and adds the shared library after them, so the
     * onLoad script runs only once that library is on the page.
     */
    @Override
    public Iterable<? extends HeaderItem> getDependencies() {
        // A fresh single-item list is built on every call, so no state is shared between header
        // items.
        Iterable<? extends HeaderItem> myDependencies = Collections.singletonList(JavaScriptHeaderItem.forReference(
            IGNITION_LIB));
        Iterable<? extends HeaderItem> superDeps = super.getDependencies();
        return Iterables.concat(superDeps, myDependencies);
    }
}
