// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.util.Method, written from the app's calls.
package org.kalmeo.kuix.util;

import java.util.Vector;

/**
 * An action string "name(a1,a2)": the name is the text before the first '(',
 * the arguments the text up to the last ')' split on ','; never a null array.
 */
public class Method {

    public final String name;
    public final Object[] arguments;

    public Method(String action) {
        int open = action.indexOf('(');
        int close = action.lastIndexOf(')');
        Vector args = new Vector();
        if (open < 0) {
            name = action;
        } else {
            name = action.substring(0, open);
            String list = action.substring(open + 1, close > open ? close : action.length());
            if (list.length() > 0) {
                int start = 0;
                for (int comma; (comma = list.indexOf(',', start)) >= 0; start = comma + 1) {
                    args.addElement(list.substring(start, comma));
                }
                args.addElement(list.substring(start));
            }
        }
        arguments = new Object[args.size()];
        args.copyInto(arguments);
    }
}
