package com.ibm.servicestation.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A memento kept as an XML element: its name is the element's name, its attributes the
 * element's attributes, its text the element's text and its children the child elements.
 */
public class XMLMemento extends Memento {
	static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private final Document document;

	private final Element element;

	private XMLMemento(Document document, Element element) {
		this.document = document;
		this.element = element;
	}

	/**
	 * Creates a memento as the root of a new document.
	 * 
	 * @param type
	 *            the name of the root element
	 * @return the root memento
	 */
	public static XMLMemento createWriteRoot(String type) {
		Document document;
		try {
			document = newBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		Element element = document.createElement(type);
		document.appendChild(element);
		return new XMLMemento(document, element);
	}

	/**
	 * Reads a memento from XML.
	 * 
	 * @param source
	 *            the XML to read
	 * @return the memento of the document element
	 * @throws IOException
	 *             if the XML cannot be read
	 * @throws SAXException
	 *             if the XML cannot be parsed
	 */
	public static XMLMemento createReadRoot(InputSource source) throws IOException, SAXException {
		Document document;
		try {
			document = newBuilder().parse(source);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		return new XMLMemento(document, document.getDocumentElement());
	}

	private static DocumentBuilder newBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		return factory.newDocumentBuilder();
	}

	@Override
	public Memento createChild(String type) {
		Element child = document.createElement(type);
		element.appendChild(child);
		return new XMLMemento(document, child);
	}

	@Override
	public Memento getChild(String type) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && type.equals(n.getNodeName())) {
				return new XMLMemento(document, (Element) n);
			}
		}
		return null;
	}

	@Override
	public Memento[] getChildren() {
		return children(null);
	}

	@Override
	public Memento[] getChildren(String type) {
		return children(type);
	}

	/**
	 * The child elements in document order, all of them when type is null.
	 */
	private Memento[] children(String type) {
		List<Memento> list = new ArrayList<Memento>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (type == null || type.equals(n.getNodeName()))) {
				list.add(new XMLMemento(document, (Element) n));
			}
		}
		return list.toArray(new Memento[list.size()]);
	}

	@Override
	public String getName() {
		return element.getNodeName();
	}

	@Override
	public String getString(String key) {
		return element.hasAttribute(key) ? element.getAttribute(key) : null;
	}

	@Override
	public String getString(String key, String defValue) {
		String value = getString(key);
		return value == null ? defValue : value;
	}

	@Override
	public boolean getBoolean(String key, boolean defValue) {
		String value = getString(key);
		return value == null ? defValue : Boolean.parseBoolean(value);
	}

	@Override
	public double getDouble(String key, double defvalue) {
		try {
			return Double.parseDouble(getString(key));
		} catch (NullPointerException | NumberFormatException e) {
			return defvalue;
		}
	}

	@Override
	public float getFloat(String key, float defvalue) {
		try {
			return Float.parseFloat(getString(key));
		} catch (NullPointerException | NumberFormatException e) {
			return defvalue;
		}
	}

	@Override
	public int getInt(String key, int defvalue) {
		try {
			return Integer.parseInt(getString(key));
		} catch (NumberFormatException e) {
			return defvalue;
		}
	}

	@Override
	public long getLong(String key, long defvalue) {
		try {
			return Long.parseLong(getString(key));
		} catch (NumberFormatException e) {
			return defvalue;
		}
	}

	/**
	 * The element's own text, joined from its text nodes, or null when it has none.
	 */
	@Override
	public String getText() {
		StringBuilder text = null;
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				if (text == null) {
					text = new StringBuilder();
				}
				text.append(n.getNodeValue());
			}
		}
		return text == null ? null : text.toString();
	}

	@Override
	public void setBoolean(String key, boolean value) {
		element.setAttribute(key, String.valueOf(value));
	}

	@Override
	public void setDouble(String key, double value) {
		element.setAttribute(key, String.valueOf(value));
	}

	@Override
	public void setFloat(String key, float f) {
		element.setAttribute(key, String.valueOf(f));
	}

	@Override
	public void setInt(String key, int value) {
		element.setAttribute(key, String.valueOf(value));
	}

	@Override
	public void setLong(String key, long value) {
		element.setAttribute(key, String.valueOf(value));
	}

	@Override
	public void setString(String key, String value) {
		element.setAttribute(key, value);
	}

	/**
	 * Replaces the element's text; the text comes before its children.
	 */
	@Override
	public void setText(String text) {
		Node n = element.getFirstChild();
		while (n != null) {
			Node next = n.getNextSibling();
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				element.removeChild(n);
			}
			n = next;
		}
		element.insertBefore(document.createTextNode(text), element.getFirstChild());
	}

	/**
	 * Replaces the element's comment, written first inside the element.
	 */
	@Override
	public void setComment(String text) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Comment) {
				element.removeChild(n);
				break;
			}
		}
		element.insertBefore(document.createComment(text), element.getFirstChild());
	}

	/**
	 * Writes the whole document as UTF-8 XML into the file.
	 */
	public void write(File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			write(out);
		}
	}

	/**
	 * Writes the whole document as UTF-8 XML to the stream, which is left open.
	 */
	public void write(OutputStream out) throws IOException {
		DOMWriter writer = new DOMWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		writer.print(document);
		writer.flush();
		if (writer.checkError()) {
			throw new IOException("Error writing XML");
		}
	}
}
