/*
 * Pins down how StringUtil.split handles empty parts around the separator.
 */
package se.jalrizo.mobile.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StringUtilTest {

    /** Settings keep "primary,secondary"; both empty is ",". */
    @Test
    public void splitKeepsEmptyParts() {
        // A trailing empty part is dropped ("a," gives one element), a leading one kept (",b"
        // gives two), and "," gives a single empty string.
        assertArrayEquals(new String[] { "" }, StringUtil.split(",", ','));
        assertArrayEquals(new String[] { "a" }, StringUtil.split("a,", ','));
        assertArrayEquals(new String[] { "", "b" }, StringUtil.split(",b", ','));
        assertArrayEquals(new String[] { "a" }, StringUtil.split("a", ','));
    }
}
