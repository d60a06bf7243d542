package se.jalrizo.mobile.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads gzip data, handed on to java.util.zip. Bytes after the gzip trailer
 * (SttCipher leaves two) are ignored.
 */
public class GZIPInputStream extends java.util.zip.GZIPInputStream {

    public GZIPInputStream(InputStream in) throws IOException {
        super(in);
    }
}
