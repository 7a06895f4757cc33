/*
 * Round-trips Blowfish encryption with a short key and text, and checks that the MD5 helper keeps
 * a leading zero in its hexadecimal output.
 */
package com.brimeza.plugin.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void blowfishDecryptsWhatItEncrypted() throws Exception {
        // neither the key nor the text fills whole 8-byte blocks
        assertEquals("121226AB12CD", Blowfish.decrypt("tv-key", Blowfish.encrypt("tv-key", "121226AB12CD")));
    }

    @Test
    public void md5KeepsItsLeadingZeros() {
        // The expected hash begins with "0a". A byte below 16 must still print as two hex digits,
        // keeping the full 32 characters.
        assertEquals("0a578e37c6b34f50e9341b88de0a0964", Utils.getMD5Sum("channel3"));
    }
}
