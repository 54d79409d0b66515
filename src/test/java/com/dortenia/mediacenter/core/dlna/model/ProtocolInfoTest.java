/*
 * Checks how ProtocolInfo parses the four colon-separated fields of a protocolInfo string. It
 * reads the DLNA.ORG_FLAGS bits both directly and through DlnaOrgFlags, and the builder writes
 * them back. It also pins the round trip: dropping the non-DLNA parameters and parsing again gives
 * the same string. Input with too few fields or a bad flag value gives null, false or -1, while
 * DlnaOrgFlags given a value of the wrong length throws.
 */
package com.dortenia.mediacenter.core.dlna.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolInfoTest {
    /**
     * X_OTHER is the one parameter without the DLNA.ORG_ prefix, so it is the one
     * removeNonDlnaAddtionInfo is expected to drop.
     */
    private static final String VALUE = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;X_OTHER=1;"
            + "DLNA.ORG_FLAGS=8D100000000000000000000000000000";

    @Test
    public void parsesFieldsAndFlags() {
        ProtocolInfo info = new ProtocolInfo(VALUE);
        assertEquals("http-get", info.getProtocol());
        assertEquals("audio/mpeg", info.getContentFormat());
        assertEquals("MP3", info.getDlnaOrgPn());
        // With OP=01, the first digit gives getFopNpt false and the second gives getFopBytes true.
        assertFalse(info.getFopNpt());
        assertTrue(info.getFopBytes());
        // 8D1: bits 31, 27, 26, 24 and 20
        assertTrue(info.getSpFlag());
        assertFalse(info.getLopNpt());
        assertTrue(info.getS0Increasing());
        assertTrue(info.getSNIncreasing());
        assertTrue(info.getStreamingFlag());
        assertTrue(info.getDlnaVersionFlag());
        assertFalse(info.getHttpStalling());
        DlnaOrgFlags flags = info.getParsedDlnaOrgFlags();
        assertTrue(flags.isSpFlag());
        assertTrue(flags.isTms());
        assertFalse(flags.isTmb());

        info.removeNonDlnaAddtionInfo();
        assertNull(info.getAddtionValueByName("X_OTHER"));
        // The remaining parameters keep their order, so the result equals VALUE with just that
        // parameter cut out.
        assertEquals(VALUE.replace("X_OTHER=1;", ""), info.toString());
        assertEquals(VALUE.replace("X_OTHER=1;", ""), new ProtocolInfo(info.toString()).toString());
    }

    @Test
    public void builderRoundTripsEveryBit() {
        String built = new ProtocolInfo.DlnaOrgFlagsBuilder().setSpFlag(true).setLopBytes(true).setTmb(true)
                .setDlnaVerFlag(true).build();
        assertEquals("A0500000000000000000000000000000", built);
        DlnaOrgFlags flags = new DlnaOrgFlags(built);
        assertTrue(flags.isSpFlag() && flags.isLopBytes() && flags.isTmb() && flags.isDlnaVerFlag());
        assertFalse(flags.isLopNpt() || flags.isTms() || flags.isPlayContainer());
        ProtocolInfo info = new ProtocolInfo("http-get:*:video/mp4:DLNA.ORG_FLAGS=" + built);
        assertEquals(1, info.getOrgFlagByIndex(31));
        assertEquals(0, info.getOrgFlagByIndex(30));
        // Index 32 lies past the 32 flag bits, so it gives -1 rather than a bit value.
        assertEquals(-1, info.getOrgFlagByIndex(32));
        // DlnaOrgFlags.toString writes only the first 8 hex digits, so 24 zeros are appended to
        // compare it with the builder's 32-digit output.
        assertEquals(built, flags.toString() + "000000000000000000000000");
    }

    @Test
    public void malformedInput() {
        ProtocolInfo short3 = new ProtocolInfo("http-get:*:audio/mpeg");
        assertNull(short3.getProtocol());
        // With only three fields the whole parse fails, so even the protocol and the string form
        // are null.
        assertNull(short3.toString());
        ProtocolInfo wildcard = new ProtocolInfo("http-get:*:audio/mpeg:DLNA.ORG_FLAGS=123");
        // 123 is not a 32-digit flag value, so no flags are parsed, bit lookup gives -1 and the
        // flag getters give false.
        assertNull(wildcard.getParsedDlnaOrgFlags());
        assertEquals(-1, wildcard.getOrgFlagByIndex(1));
        assertFalse(wildcard.getSpFlag());
        ProtocolInfo plain = new ProtocolInfo();
        plain.setProtocol("http-get");
        plain.setNetwork("*");
        plain.setContentFormat("image/png");
        // No fourth field was set, so toString writes * in its place.
        assertEquals("http-get:*:image/png:*", plain.toString());
        assertFalse(plain.getFopBytes());
    }

    @Test(expected = IllegalArgumentException.class)
    public void flagsOfWrongLengthThrow() {
        new DlnaOrgFlags("8D10");
    }
}
