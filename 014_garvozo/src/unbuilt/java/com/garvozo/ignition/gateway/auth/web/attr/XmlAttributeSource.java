package com.garvozo.ignition.gateway.auth.web.attr;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.saml.XPathWrapper;
import com.garvozo.ignition.gateway.auth.saml.namespace.SAMLNamespaceContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Attributes read by XPath, with SAML namespace prefixes, from a DOM document fetched from the
 * supplier on each call.
 */
public class XmlAttributeSource extends AbstractAttributeSource {

	private final static LoggerEx LOG = LoggerEx.newBuilder().build("gateway.XmlAttributeSource");

	/**
	 * DOM trees are not guaranteed thread-safe even for reads. Both XPath evaluation and
	 * serialization of the supplied document hold this one lock.
	 */
	private final Object lock = new Object();
	private final Supplier<Document> documentSupplier;

	public XmlAttributeSource(@Nullable String signedAttributesDocument, @Nonnull Supplier<Document> documentSupplier) {
		super(signedAttributesDocument);
		this.documentSupplier = documentSupplier;
	}

	/**
	 * Returns the {@link T} attribute value residing at the provided {@code attributePath} using an XPath expression.
	 * Thrown exceptions include details of the original exception for any debugging purposes.
	 * <br><br>
	 * This method will throw a {@link AttributeSourceException} if the result type of the {@code attributePath} is not
	 * assignable to the specified {@code clazz}.
	 * <br><br>
	 * This method is thread-safe.
	 *
	 * @param attributePath the XPath expression of the attribute to retrieve
	 * @param clazz the expected type which the resolved value should map to
	 * @param <T> the desired type which the resolved value should map to
	 * @return an optional containing the value of the attribute coerced to {@link T}
	 * @throws AttributeSourceException if unable to get the attribute value at the specified path
	 */
	@Override
	@Nonnull
	@SuppressWarnings("OptionalUsedAsFieldOrParameterType")
	public <T> Optional<T> get(@Nonnull String attributePath, @Nonnull Class<T> clazz) throws AttributeSourceException {
		synchronized (lock) {
			// A null document is reported as an exception, never as an empty result.
			Document document = documentSupplier.get();
			if (document == null) {
				throw new AttributeSourceException("XML Document is null.");
			}

			XPathWrapper xPathWrapper = new XPathWrapper(document, new SAMLNamespaceContext());

			T coerced;
			// True for String, Object, CharSequence and similar supertypes, so a request for
			// Object.class is evaluated as a string. XPath string conversion turns a missing node
			// into "", not empty.
			if (clazz.isAssignableFrom(String.class)) {
				String result;
				try {
					result = xPathWrapper.execute(attributePath, XPathConstants.STRING, String.class);
				} catch (XPathExpressionException e) {
					throw new AttributeSourceException("Unable to evaluate the XPath expression", e);
				}

				// isInstance(null) is false, so a null result also throws here.
				if (!clazz.isInstance(result)) {
					throw new AttributeSourceException(
							String.format("The result type of the XPath expression evaluation %s cannot be assigned to " +
									"desired type %s", Optional.ofNullable(result).map(Object::getClass).orElse(null), clazz));
				}

				coerced = (T) TypeUtilities.coerceGeneric(result, clazz);
			} else if (clazz.isAssignableFrom(ArrayList.class)) {
				NodeList result;
				try {
					result = xPathWrapper.execute(attributePath, XPathConstants.NODESET, NodeList.class);
				} catch (XPathExpressionException e) {
					throw new AttributeSourceException("Unable to evaluate the XPath expression", e);
				}

				// For each node in the NodeList, collect its node value
				ArrayList<String> values = IntStream.range(0, result.getLength())
						.mapToObj(result::item)
						.map(Node::getNodeValue)
						.collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
				coerced = (T) TypeUtilities.coerceGeneric(values, clazz);
			} else {
				// Types such as Integer.class are rejected. Callers must request a string or a
				// list and convert it themselves.
				throw new AttributeSourceException(
						String.format("Unable to get an attribute value at path %s: unsupported class %s", attributePath, clazz));
			}

			return Optional.of(coerced);
		}
	}

	/**
	 * Xml representation of the SAML attributes for this source.
	 *
	 * @return the xml representation of these attributes
	 */
	@Override
	public String toString() {
		TransformerFactory tf = TransformerFactory.newInstance();
		// Empty strings deny any external DTD or stylesheet access while serializing.
		tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		Transformer transformer;
		try {
			transformer = tf.newTransformer();
		} catch (TransformerConfigurationException e) {
			LOG.debugf("Unable to create new Transformer", e);
			// AbstractAttributeSource does not override toString, so this falls back to Object's
			// class-name-and-hash form.
			return super.toString();
		}

		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// INDENT alone leaves the width to the implementation. This key, read by the
		// Apache-derived transformer in the JDK, sets it to four spaces.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Closing the writer flushes its buffered bytes into baos. Without that, the string built
		// at the end could be cut short.
		try (OutputStreamWriter osw = new OutputStreamWriter(baos, StandardCharsets.UTF_8)) {
			// The lock covers only the transform, so serialization never overlaps an XPath
			// evaluation on the same document.
			synchronized (lock) {
				transformer.transform(new DOMSource(documentSupplier.get()), new StreamResult(osw));
			}
		} catch (IOException | TransformerException e) {
			LOG.debug("Unable to transform the DOM source", e);
			return super.toString();
		}

		return baos.toString(StandardCharsets.UTF_8);
	}
}
