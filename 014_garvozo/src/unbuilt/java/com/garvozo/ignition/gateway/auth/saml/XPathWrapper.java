/*
 * Runs XPath queries against one DOM document with a fixed namespace context and checks each
 * result against an expected class. One XPath object serves every call, so execute is synchronized
 * and restores that object afterward; Creator is a factory for wrappers.
 */
package com.garvozo.ignition.gateway.auth.saml;

import javax.annotation.Nonnull;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

import static java.lang.String.format;

public class XPathWrapper {
    private final XPath xPath = XPathFactory.newInstance().newXPath();

    private final Document document;
    private final NamespaceContext namespaceContext;

    public XPathWrapper(@Nonnull Document document, @Nonnull NamespaceContext namespaceContext) {
        this.xPath.setNamespaceContext(namespaceContext);

        this.document = document;
        this.namespaceContext = namespaceContext;
    }

    /**
     * Compiles the expression on every call; a null result or one that is not a clazz instance
     * throws ClassCastException, e.g. asking for Double.class with XPathConstants.STRING fails.
     */
    public synchronized <T> T execute(@Nonnull String xPathExpr, @Nonnull QName returnType, @Nonnull Class<T> clazz) throws XPathExpressionException {
        try {
            Object o = this.xPath.compile(xPathExpr).evaluate(this.document, returnType);
            if (!clazz.isInstance(o)) {
                throw new ClassCastException(format("Unable to cast object of type %s to class %s", (o == null) ? null : o.getClass(), clazz));
            }
            return clazz.cast(o);
        } finally {
            // Restore the shared XPath to a clean state for the next call
            this.xPath.reset();
            // reset also clears the namespace context, so it is set again here or prefixed
            // expressions in later calls would not resolve.
            this.xPath.setNamespaceContext(this.namespaceContext);
        }
    }

    @FunctionalInterface
    public interface Creator {
        @Nonnull XPathWrapper create(@Nonnull Document document, @Nonnull NamespaceContext namespaceContext);
    }
}
