/*
 * Computes an MD5 digest of a string and returns it as hex text; the one-argument form always
 * encodes the string as UTF-8 first.
 */
package se.jalrizo.mobile.util;

import java.io.UnsupportedEncodingException;

import se.jalrizo.mobile.EventLog;

public class CryptoUtil {
    
    public static String md5Sum(String text, String encoding) {
        try {
            MD5 md5 = new MD5(text.getBytes(encoding));
            byte [] md5hashBytes  = md5.doFinal();
            return MD5.toHex(md5hashBytes);
        }
        catch (UnsupportedEncodingException e) {
            EventLog.addError("Failed to create MD5", e);
            // An unsupported encoding is logged and yields an empty string instead of an
            // exception.
            return "";
        }
    }
    
    public static String md5Sum(String text) {
        return md5Sum(text, "UTF-8");
    }
}
