// Stands in for Kuix's (Kalmeo) org.kalmeo.util.BooleanUtil, written from the app's calls.
package org.kalmeo.util;

public class BooleanUtil {

    public static boolean parseBoolean(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
