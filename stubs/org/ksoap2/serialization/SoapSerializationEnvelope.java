/*
 * Stand-in for kSOAP2's org.ksoap2.serialization.SoapSerializationEnvelope (J2ME),
 * which no registry serves: writes the request as a SOAP 1.1 envelope and reads the
 * answer into SoapObjects and primitives (typed by the templates), or a SoapFault.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope {

    /** Both versions go out as SOAP 1.1 envelopes, the form the .NET services read. */
    public static final int VER10 = 100;
    public static final int VER11 = 110;

    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** Properties in the namespace of their object (.NET, document/literal). */
    public boolean dotNet;

    final int version;
    private Object bodyOut;
    private Object bodyIn;
    private final Hashtable namespaces = new Hashtable();
    private final Hashtable templates = new Hashtable();

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    /** Objects of this class write their properties in the given namespace. */
    public void addMapping(String namespace, String name, Class type) {
        // The name argument is ignored, and the mapping only sets the namespace used when writing
        // objects of that class. In kSOAP2 the namespace and name also pick that class when answer
        // elements are read.
        namespaces.put(type, namespace);
    }

    /** Gives the types of the properties of answer elements of the same namespace and name. */
    public void addTemplate(SoapObject template) {
        templates.put(template.namespace + "|" + template.name, template);
    }

    /** The first property of the answer's body element, or the server's fault. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    public void write(OutputStream out) throws IOException {
        SoapObject body = (SoapObject) bodyOut;
        XmlSerializer xw = new KXmlSerializer();
        xw.setOutput(out, "UTF-8");
        xw.startDocument("UTF-8", null);
        xw.setPrefix("soap", ENV);
        xw.setPrefix("xsi", XSI);
        xw.startTag(ENV, "Envelope");
        xw.startTag(ENV, "Body");
        xw.setPrefix(dotNet ? "" : "n0", body.namespace);
        writeElement(xw, body.namespace, body.name, body);
        xw.endTag(ENV, "Body");
        xw.endTag(ENV, "Envelope");
        xw.endDocument();
    }

    /**
     * No xsi:type attribute is written for any value, whereas kSOAP2 by default marks the
     * properties it writes with their types.
     */
    private void writeElement(XmlSerializer xw, String ns, String name, Object value) throws IOException {
        xw.startTag(ns, name);
        if (value == null) {
            xw.attribute(XSI, "nil", "true");
        } else if (value instanceof SoapObject) {
            SoapObject so = (SoapObject) value;
            for (int i = 0; i < so.getPropertyCount(); i++) {
                writeElement(xw, dotNet ? so.namespace : "", so.propertyInfo(i).name, so.getProperty(i));
            }
        } else if (value instanceof KvmSerializable) {
            KvmSerializable ks = (KvmSerializable) value;
            String inner = namespaces.containsKey(value.getClass()) ? (String) namespaces.get(value.getClass()) : ns;
            for (int i = 0; i < ks.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                ks.getPropertyInfo(i, null, info);
                writeElement(xw, dotNet ? inner : "", info.name, ks.getProperty(i));
            }
        } else {
            xw.text(value.toString());
        }
        xw.endTag(ns, name);
    }

    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser p = new KXmlParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(in, null);
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (p.nextTag() == XmlPullParser.START_TAG && !"Body".equals(p.getName())) {
            read(p, null); // a Header
        }
        p.require(XmlPullParser.START_TAG, ENV, "Body");
        bodyIn = null;
        if (p.nextTag() == XmlPullParser.START_TAG) {
            boolean fault = ENV.equals(p.getNamespace()) && "Fault".equals(p.getName());
            bodyIn = read(p, null);
            if (fault) {
                SoapObject f = (SoapObject) bodyIn;
                SoapFault sf = new SoapFault();
                sf.faultcode = text(f, "faultcode");
                sf.faultstring = text(f, "faultstring");
                sf.faultactor = text(f, "faultactor");
                sf.detail = text(f, "detail");
                bodyIn = sf;
            }
        }
    }

    private static String text(SoapObject so, String name) {
        int i = so.indexOf(name);
        return i < 0 || so.getProperty(i) == null ? null : so.getProperty(i).toString();
    }

    /** Reads the element at the parser: an object if it holds elements or nothing, else its text. */
    private Object read(XmlPullParser p, Object type) throws IOException, XmlPullParserException {
        SoapObject so = new SoapObject(p.getNamespace(), p.getName());
        SoapObject template = (SoapObject) templates.get(so.namespace + "|" + so.name);
        boolean nil = "true".equals(p.getAttributeValue(XSI, "nil"));
        boolean hasElements = false;
        StringBuffer text = new StringBuffer();
        while (p.next() != XmlPullParser.END_TAG) {
            if (p.getEventType() == XmlPullParser.START_TAG) {
                hasElements = true;
                int t = template == null ? -1 : template.indexOf(p.getName());
                PropertyInfo info = new PropertyInfo();
                info.name = p.getName();
                so.addProperty(info, read(p, t < 0 ? null : template.propertyInfo(t).type));
            } else if (p.getEventType() == XmlPullParser.TEXT) {
                text.append(p.getText());
            }
        }
        String s = text.toString();
        if (nil) {
            return null;
        } else if (type == PropertyInfo.STRING_CLASS) {
            return s;
        } else if (type == PropertyInfo.BOOLEAN_CLASS) {
            return "true".equals(s.trim()) || "1".equals(s.trim()) ? Boolean.TRUE : Boolean.FALSE;
        } else if (type == PropertyInfo.INTEGER_CLASS) {
            return Integer.valueOf(s.trim());
        }
        // An untyped element holding text comes back here as a plain String, where kSOAP2 gives a
        // SoapPrimitive.
        return hasElements || s.trim().length() == 0 ? (Object) so : s;
    }
}
