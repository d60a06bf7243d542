package se.jalrizo.mobile.util;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull reader over an XML document, handed on to kXML2. Every method throws
 * only IOException; an empty element <X/> gives START_TAG then END_TAG.
 */
public class XmlReader {

    public static final int START_TAG = XmlPullParser.START_TAG;
    public static final int END_TAG = XmlPullParser.END_TAG;

    private final KXmlParser parser = new KXmlParser();

    public XmlReader(Reader reader) throws IOException {
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            throw new IOException(e.toString());
        }
    }

    /** Moves to the next start or end tag, skipping white space, and returns its type. */
    public int nextTag() throws IOException {
        try {
            return parser.nextTag();
        } catch (XmlPullParserException e) {
            throw new IOException(e.toString());
        }
    }

    public String getName() {
        return parser.getName();
    }

    /** Throws unless the current event is of the given type and name. */
    public void require(int type, String name) throws IOException {
        try {
            parser.require(type, null, name);
        } catch (XmlPullParserException e) {
            throw new IOException(e.toString());
        }
    }

    /** Reads the text of the current element ("" if empty) and stops on its end tag. */
    public String readText() throws IOException {
        try {
            return parser.nextText();
        } catch (XmlPullParserException e) {
            throw new IOException(e.toString());
        }
    }

    /** Skips the current element and all it holds, stopping on its end tag. */
    public void skipTag() throws IOException {
        try {
            parser.skipSubTree();
        } catch (XmlPullParserException e) {
            throw new IOException(e.toString());
        }
    }
}
