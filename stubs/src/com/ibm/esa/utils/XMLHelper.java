/*
 * Stand-in for the service agent program's XML helper (not available here): only what
 * internal/jobs/JobHistoryLog calls. An element tree is appended as XML, ending with a line
 * break, to the first of a set of rolling files; when that file has reached the size given, each
 * file moves one place down the set (the last is dropped) and the first starts afresh. Text is
 * written as given, so that a caller's CDATA section stays one; attribute values are escaped.
 */
package com.ibm.esa.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XMLHelper {

	public static class Element {

		private final String name;
		private final Map<String, String> attributes = new LinkedHashMap<String, String>();
		private final List<Element> content = new ArrayList<Element>();
		private String text;

		Element(String name) {
			this.name = name;
		}

		public void setAttribute(String name, String value) {
			attributes.put(name, value);
		}

		public void setText(String text) {
			this.text = text;
		}

		public void addContent(Element child) {
			content.add(child);
		}

		void write(StringBuilder sb) {
			sb.append('<').append(name);
			for (Map.Entry<String, String> a : attributes.entrySet()) {
				if (a.getValue() != null) {
					sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
				}
			}
			if (text == null && content.isEmpty()) {
				sb.append("/>");
				return;
			}
			sb.append('>');
			if (text != null) {
				sb.append(text);
			}
			for (Element child : content) {
				child.write(sb);
			}
			sb.append("</").append(name).append('>');
		}

		private static String escape(String value) {
			return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
					.replace("\n", "&#10;").replace("\r", "&#13;");
		}
	}

	public Element createElement(String name) {
		return new Element(name);
	}

	public void writeToRollingFiles(File[] files, Element element, int maxSize) {
		if (files[0].length() >= maxSize) {
			for (int i = files.length - 1; i > 0; i--) {
				files[i].delete();
				files[i - 1].renameTo(files[i]);
			}
		}
		StringBuilder sb = new StringBuilder();
		element.write(sb);
		sb.append('\n');
		try (Writer w = new OutputStreamWriter(new FileOutputStream(files[0], true), StandardCharsets.UTF_8)) {
			w.write(sb.toString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
