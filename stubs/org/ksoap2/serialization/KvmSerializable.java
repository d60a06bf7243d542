/*
 * Stand-in for kSOAP2's org.ksoap2.serialization.KvmSerializable (J2ME), which no
 * registry serves: an object written to the envelope property by property.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
