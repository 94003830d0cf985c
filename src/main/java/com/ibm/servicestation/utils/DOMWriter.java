package com.ibm.servicestation.utils;

import java.io.PrintWriter;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A lightweight controlled XML DOM printer.
 * 
 */
public final class DOMWriter extends PrintWriter {

  static final String COPYRIGHT = "Northwind Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Northwind Ltd. 2011, 2022"; //$NON-NLS-1$

  /**
   * Depth of open elements. indent writes two spaces per level.
   */
  private boolean pretty;
  private int level;
  private String header;

  private static final String XML_PREAMBLE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"; //$NON-NLS-1$

  /**
   * Constructs a pretty printing writer.
   * 
   * @param writer
   *          The writer object.
   */
  public DOMWriter(Writer writer) {
    super(writer);
    pretty = true;
  }

  /**
   * Constructs a printing writer.
   * 
   * @param writer
   *          The writer object.
   * @param pretty
   *          Should the printing be beautified.
   */
  public DOMWriter(Writer writer, boolean pretty) {
    super(writer);
    this.pretty = pretty;
  }

  /**
   * Returns true if the print format is pretty.
   */
  public boolean isPrettyPrint() {
    return pretty;
  }

  /**
   * Sets whether or not the print format is pretty.
   */
  public void setPrettyPrint(boolean pretty) {
    this.pretty = pretty;
  }

  /**
   * Returns the XML document header.
   */
  public String getHeader() {
    return header;
  }

  /**
   * Sets the header for the document.
   * 
   * @param header
   *          The header of the XML document
   */
  public void setHeader(String header) {
    this.header = header;
  }

  /**
   * Print a node.
   */
  public void print(Node node) {
    if (node == null) {
      return;
    }
    int type = node.getNodeType();
    switch (type) {
    // print document
    case Node.DOCUMENT_NODE: {
      // The preamble always declares UTF-8, whatever encoding the underlying writer really uses.
      println(XML_PREAMBLE);
      if (header != null) {
        // The header is written verbatim inside an XML comment.
        print("<!-- "); //$NON-NLS-1$
        print(header);
        println(" -->"); //$NON-NLS-1$
      }
      NodeList children = node.getChildNodes();
      for (int i = 0, sz = children.getLength(); i < sz; i++) {
        print(children.item(i));
      }
      flush();
      break;
    }
    // print element with attributes
    case Node.ELEMENT_NODE: {
      // Attribute values are escaped through normalize, while names are printed as they are.
      print('<');
      print(node.getNodeName());
      NamedNodeMap attrs = node.getAttributes();
      int sz = attrs.getLength();
      for (int i = 0; i < sz; i++) {
        Attr attr = (Attr) attrs.item(i);
        print(' ');
        print(attr.getNodeName());
        print("=\""); //$NON-NLS-1$
        print(normalize(attr.getNodeValue()));
        print('"');
      }

      // Elements without children use the short form, e.g. <a x="1"/>.
      if (node.hasChildNodes()) {
        print(">"); //$NON-NLS-1$
        level++;

        // print children of this node.
        NodeList children = node.getChildNodes();
        // True while the last printed child was an element. After text or a comment, nothing is
        // indented, so mixed content such as <p>Hi<b>x</b></p> keeps its whitespace.
        boolean indent = true;
        if (children != null) {
          sz = children.getLength();
          for (int i = 0; i < sz; i++) {
            Node child = children.item(i);
            switch (child.getNodeType()) {
            case Node.ELEMENT_NODE:
              if (pretty && indent) {
                indent();
              }
              print(child);
              indent = true;
              break;
            case Node.TEXT_NODE:
              print(child);
              // Do not indent after a text node.
              indent = false;
              break;
            case Node.COMMENT_NODE:
              print(child);
              // Do not indent after a comment node.
              indent = false;
              break;
            case Node.CDATA_SECTION_NODE:
            case Node.ENTITY_REFERENCE_NODE:
              print(child);
              // Do not indent after character content.
              indent = false;
              break;
            // Children of other types, including processing instructions, are
            // not printed inside elements.
            default:
              break;
            }
          }
        }

        // Back to the parent's level
        level--;
        // indent only if the last printed child was not text or a comment.
        if (pretty && indent) {
          // level was decremented first, so the closing tag lines up with its opening tag.
          indent();
        }
        print("</"); //$NON-NLS-1$
        print(node.getNodeName());
        print('>');
      } else {
        print("/>"); //$NON-NLS-1$
      }
      break;
    }
    // handle entity reference nodes
    case Node.ENTITY_REFERENCE_NODE: {
      // Entity references are written back by name, e.g. &nbsp; stays &nbsp;.
      print('&');
      print(node.getNodeName());
      print(';');
      break;
    }
    case Node.CDATA_SECTION_NODE: {
      print("<![CDATA["); //$NON-NLS-1$
      // CDATA content is written unescaped.
      print(node.getNodeValue());
      print("]]>"); //$NON-NLS-1$
      break;
    }
    case Node.TEXT_NODE:
      print(normalize(node.getNodeValue()));
      break;
    // print processing instruction
    case Node.PROCESSING_INSTRUCTION_NODE: {
      print("<?"); //$NON-NLS-1$
      print(node.getNodeName());
      String data = node.getNodeValue();
      if (data != null && data.length() > 0) {
        print(' ');
        print(data);
      }
      print("?>"); //$NON-NLS-1$
      break;
    }
    case Node.COMMENT_NODE:
      print("<!-- "); //$NON-NLS-1$
      print(node.getNodeValue());
      print(" -->"); //$NON-NLS-1$
      break;
    }

    // Every node flushes, so output reaches the underlying writer as each node is printed.
    flush();

  }

  /**
   * Starts a new line and indents by level, so level 2 gives four spaces.
   */
  private void indent() {
    println();
    for (int i = 0; i < level; i++) {
      super.print("  "); //$NON-NLS-1$
    }
  }

  /**
   * Normalizes the given string.
   * 
   * @param s
   *          The string to normalize.
   */
  private String normalize(String s) {
    // A null value prints as empty.
    if (s == null) {
      return ""; //$NON-NLS-1$
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0, sz = s.length(); i < sz; i++) {
      char ch = s.charAt(i);
      switch (ch) {
      case '<': {
        sb.append("&lt;"); //$NON-NLS-1$
        break;
      }
      case '>': {
        sb.append("&gt;"); //$NON-NLS-1$
        break;
      }
      case '&': {
        sb.append("&amp;"); //$NON-NLS-1$
        break;
      }
      case '"': {
        sb.append("&quot;"); //$NON-NLS-1$
        break;
      }
      // A tab becomes a character reference so an XML parser's attribute normalization does not
      // turn it into a space. Only these five characters are escaped; newlines and apostrophes
      // pass through.
      case '\t': {
        sb.append("&#09;"); //$NON-NLS-1$
        break;
      }
      default: {
        sb.append(ch);
        break;
      }
      }
    }
    return sb.toString();
  }
}
