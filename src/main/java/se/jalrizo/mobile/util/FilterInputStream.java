package se.jalrizo.mobile.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * CLDC 1.1 has no java.io.FilterInputStream: an input stream that hands every
 * call on to the stream it wraps, kept in {@link #in}.
 */
public class FilterInputStream extends InputStream {

    protected InputStream in;

    protected FilterInputStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
