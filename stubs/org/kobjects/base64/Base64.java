/*
 * Stand-in for kObjects' org.kobjects.base64.Base64 (J2ME), which no registry
 * serves: the two calls the project makes, handed on to the JDK's codec.
 * Decoding skips white space, as the J2ME codec did.
 */
package org.kobjects.base64;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
