package com.garvozo.ignition.gateway.auth.saml;

import java.util.Objects;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Evaluates XPath expressions against a DOM Document using a fixed Namespace Context.
 */
public class XPathWrapper {
    /**
     * XPath objects are not thread-safe; this one is shared per instance, which is why execute is
     * synchronized.
     */
    private final XPath xPath = XPathFactory.newInstance().newXPath();
    private final Document document;
    private final NamespaceContext namespaceContext;

    public XPathWrapper(Document document, NamespaceContext namespaceContext) {
        this.document = Objects.requireNonNull(document, "document cannot be null");
        this.namespaceContext = Objects.requireNonNull(namespaceContext, "namespaceContext cannot be null");
        // Set here for the first call; execute sets it again after each reset.
        xPath.setNamespaceContext(namespaceContext);
    }

    /**
     * Synchronously evaluates the given XPath expression against a DOM Document
     * and returns the result in the desired class.
     *
     * @param xPathExpr the XPath expression to evaluate.
     * @param returnType the QName indicating the return type. The type must match the class in {@code clazz}.
     * @param clazz the Class of the type returned.
     *
     * @param <T> the Type to return.
     *
     * @return the result of evaluating the XPath expression against the configured DOM.
     *
     * @throws XPathExpressionException Thrown if the XPath expression provided in {@code xPathExpr} is malformed.
     * @throws ClassCastException Thrown of the result of the XPath expression evaluation cannot be cast to the desired type.
     */
    public synchronized <T> T execute(String xPathExpr, QName returnType, Class<T> clazz)
            throws XPathExpressionException {
        try {
            // Evaluate the given XPath expression against the configured Document
            Object o = xPath.compile(xPathExpr).evaluate(document, returnType);

            // A null result also fails this check, so a caller never receives null and gets a
            // ClassCastException naming a null type.
            if (!clazz.isInstance(o)) {
                throw new ClassCastException(
                        String.format("Unable to cast object of type %s to class %s", o == null ? null : o.getClass(), clazz)
                );
            }

            return clazz.cast(o);
        } finally {
            // Reset the XPath and set the Namespace Context so we can reuse it on the next call to execute
            xPath.reset();
            xPath.setNamespaceContext(namespaceContext);
        }
    }

    /**
     * An Interface for creating an instance of the {@link XPathWrapper} class.
     */
    @FunctionalInterface
    public interface Creator {
        /**
         * Creates an instance of {@link XPathWrapper}.
         *
         * @param document the Document that XPath expressions will be evaluated against.
         * @param namespaceContext the Namespace Context that will be used to compile XPath expressions.
         * @return an instance of {@link XPathWrapper} that will evaluate XPath expressions with the given Namespace
         * Context against the given DOM Document.
         */
        XPathWrapper create(Document document, NamespaceContext namespaceContext);
    }
}
