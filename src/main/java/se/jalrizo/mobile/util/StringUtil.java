package se.jalrizo.mobile.util;

import java.util.Enumeration;
import java.util.Vector;

public class StringUtil {
    
    /**
     * Replaces found occurrences of _searchStr within the string _text,
     * all occurrences are replaced with the string _replacementStr.
     */
    public static String replace(String _text, String _searchStr, String _replacementStr) {
        
        // String buffer to store str 
        StringBuffer sb = new StringBuffer(); 
        
        // Search for search 
        int searchStringPos = _text.indexOf(_searchStr);
        int startPos = 0; 
        int searchStringLength = _searchStr.length(); 
        
        // Iterate to add string 
        while (searchStringPos != -1) { 
             sb.append(_text.substring(startPos, searchStringPos)).append(_replacementStr);
             startPos = searchStringPos + searchStringLength; 
             searchStringPos = _text.indexOf(_searchStr, startPos); 
        } 

        // Complete the text
        sb.append(_text.substring(startPos, _text.length()));  
        return sb.toString(); 
    }
    
    /**
     * Pads an object (using the string pad)
     * 
     * @return String, will be the same as str, if abs(padlen) does not
     *         exceed its length, otherwise, new string padded with pad, to the 
     *         left, for negative padlen, to the right, for 
     *         positive padlen.
     */
    public static String pad(final Object str, final int padlen, final String pad) {

        String padding = new String();
        final int len = Math.abs(padlen) - str.toString().length();
        if (len < 1) {
            return str.toString();
        }
        for (int i = 0; i < len; i++) {
            padding = padding + pad;
        }
        return padlen < 0 ? padding + str : str + padding;
    }
    
    public static String join(Vector s, String delimiter)
    {
        StringBuffer buffer = new StringBuffer();
        for( Enumeration e = s.elements(); e.hasMoreElements(); ) {

            buffer.append(e.nextElement());
            while(e.hasMoreElements()) {
                final Object element = e.nextElement();
                 if(element != null) {
                     buffer.append(delimiter).append(element);                     
                 } 
                 // else skip the element
            }
        }
        return buffer.toString();
    }
    
    public static String joinReverse(Vector s, String delimiter) {
		
		StringBuffer buffer = new StringBuffer();
		for (int i = s.size() - 1; i >= 0; i--) {
			buffer.append(s.elementAt(i--));
			while ( i >= 0) {
				buffer.append(delimiter).append(s.elementAt(i));
				i--;
			}
		}
		
		return buffer.toString();
	}
    
    /**
     * Splits a string into substrings according to the specified delimiter.<br/>
     * <br/>
     * Example:<br/>
     *          using splitString method with the arguments str="abc,bb,c"
     *          and the delimiter c=',' yields the array [abc,bb,c]<br/>
     */
    public static String[] split(String str, char c) {

        str = str.trim();
        if (str.length() == 0) {
            return new String[0];
        }

        int length = str.length();
        int first = 0;
        int last = 0;
        int count = 1;

        for (int i = 0; i < length; i++) {
            if (c == str.charAt(i)) {
                if (i != length-1)
                    count++;
            }
        }

        String[] array = new String[count];

        int j = 0;
        for (int i = 0; i < length; i++) {
            if (c == str.charAt(i)) {
                last = i;
                array[j++] = str.substring(first, last).trim();
                first = last + 1;
            }
        }

        if (str.charAt(length - 1) != c) {
            array[j++] = str.substring(first, length);
        }
        return array;
    }

    public static boolean contains(final String source, final String key) {
        return source != null && source.toLowerCase().indexOf(key) != -1;
    }
    
    public static String limit(String src, int maxLen) {
        return src.substring(0, Math.min(src.length(), maxLen));
    }
    
    public static String getClassName(String fullClassName) {
        final int lastDotIndex = fullClassName.lastIndexOf('.');
        return fullClassName.substring(lastDotIndex + 1);
    }
    
    public static String getClassName(Class c) {
        String fullClassName = c.getName(); 
        return getClassName(fullClassName);
    }
}
