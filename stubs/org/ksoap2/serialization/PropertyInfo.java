/*
 * Stand-in for kSOAP2's org.ksoap2.serialization.PropertyInfo (J2ME), which no
 * registry serves: the name and type of one property.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    public static final Class STRING_CLASS = String.class;
    public static final Class INTEGER_CLASS = Integer.class;
    public static final Class BOOLEAN_CLASS = Boolean.class;
    public static final Class OBJECT_CLASS = Object.class;

    public String name;
    public Object type = OBJECT_CLASS;
}
