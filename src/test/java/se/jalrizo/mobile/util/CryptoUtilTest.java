/*
 * Checks that md5Sum returns the well-known lowercase hex MD5 digest of "password".
 */
package se.jalrizo.mobile.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CryptoUtilTest {

    @Test
    public void passwordIsSentAsMd5Hex() {
        assertEquals("5f933566e6a228758725650790720349", CryptoUtil.md5Sum("password"));
    }
}
