/*
 * Stand-in for kSOAP2's org.ksoap2.serialization.SoapObject (J2ME), which no
 * registry serves: a named element of a namespace with ordered, named properties.
 */
package org.ksoap2.serialization;

import java.util.Vector;

public class SoapObject {

    final String namespace;
    final String name;
    private final Vector infos = new Vector();
    private final Vector values = new Vector();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        return addProperty(info, value);
    }

    public SoapObject addProperty(PropertyInfo info, Object value) {
        infos.addElement(info);
        values.addElement(value);
        return this;
    }

    public Object getProperty(int index) {
        return values.elementAt(index);
    }

    /** The named property; a missing one is an error, as the callers expect. */
    public Object getProperty(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return values.elementAt(i);
    }

    public int getPropertyCount() {
        return values.size();
    }

    int indexOf(String name) {
        for (int i = 0; i < infos.size(); i++) {
            if (name.equals(propertyInfo(i).name)) {
                return i;
            }
        }
        return -1;
    }

    PropertyInfo propertyInfo(int index) {
        return (PropertyInfo) infos.elementAt(index);
    }

    /** An empty element reads as an object without properties, and prints as its empty text. */
    public String toString() {
        if (values.isEmpty()) {
            return "";
        }
        StringBuffer sb = new StringBuffer(name).append('{');
        for (int i = 0; i < values.size(); i++) {
            sb.append(propertyInfo(i).name).append('=').append(values.elementAt(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
