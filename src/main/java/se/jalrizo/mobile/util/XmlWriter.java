/*
 * Builds XML text in a buffer and keeps a stack of open tags, so endTag always closes the most
 * recent one. The constructor opens the root tag. toString returns the buffer as it stands, so the
 * root stays unclosed unless a final endTag is called.
 */
package se.jalrizo.mobile.util;

import java.util.Vector;

/**
 * A more or less minimalistic (simplistic) XML "writer" 
 * utility class that meant for generating small amounts of
 * XML strings.
 * 
 */
public class XmlWriter {
	private StringBuffer sb = new StringBuffer();
	private Vector elementStack = new Vector();

	public XmlWriter(String root) {
		startTag(root);
	}

	public XmlWriter startTag(String tag) {
		elementStack.addElement(tag);
		sb.append('<').append(tag).append('>');
		return this;
	}

	public XmlWriter addValue(String value) {
		// A null value becomes the text "null". Only &, < and > are escaped, and quotes pass
		// through.
		String s = String.valueOf(value);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else sb.append(c);
		}
		return this;
	}

	public XmlWriter endTag() {
		// Throws if no tag is open.
		String tag = (String) elementStack.lastElement();
		elementStack.removeElementAt(elementStack.size() - 1);
		sb.append("</").append(tag).append('>');
		return this;
	}

	public XmlWriter addTag(String tag, String value) {
		return startTag(tag).addValue(value).endTag();
	}

	public XmlWriter addTag(String tag) {
		// Self-closing tags are not pushed, so they need no endTag.
		sb.append('<').append(tag).append(" />");
		return this;
	}

	public String toString() {
		return sb.toString();
	}

}
