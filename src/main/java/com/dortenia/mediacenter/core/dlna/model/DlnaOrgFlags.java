/*
 * Models the first eight hex digits of a 32-character DLNA.ORG_FLAGS value as twelve booleans, one
 * per bit from 31 down to 20. The string constructor checks the length and decodes the bits, while
 * the no-argument constructor starts with every flag false so they can be set one by one, as
 * ProtocolInfo.DlnaOrgFlagsBuilder does. toString encodes the same twelve fields back into hex.
 * Bits 19 to 0 have no field, so parse drops them and toString leaves them zero in the array it
 * encodes.
 */
package com.dortenia.mediacenter.core.dlna.model;

import com.dortenia.mediacenter.common.util.ByteUtils;

/**
 * dlna.org flags.
 * <p>
 * Bit31(SP flag): senderPaced<br>
 * Bit30(LOP-npt flag): lsopTimeSeekRangeSupported<br>
 * Bit29(LOP-bytes flag): lsopBytesRangeSupported<br>
 * Bit28(Playcontainer flag): playcontainerSupported<br>
 * Bit27(s0-increasing flag): s0IncreasingSupported<br>
 * Bit26(sN-increasing flag): sNIncreasingSupported<br>
 * Bit25(RTSP-pause flag): rtspPauseSupported<br>
 * Bit24(Streaming flag): tmodeStreamingSupported<br>
 * Bit23(Interactive flag): tmodeInteractiveSupported<br>
 * Bit22(Background flag): tmodeBackgroundSupported<br>
 * Bit21(HTTP_stalling flag): httpStallingSupported<br>
 * Bit20(DLNA_v1.5 flag): dlnav15Supported<br>
 */
public class DlnaOrgFlags {
    /**
     * Bit 31; each following field takes the next lower bit, down to dlnaVerFlag at bit 20, in the
     * same order used by parse and toString.
     */
    private boolean spFlag;

    private boolean lopNpt;

    private boolean lopBytes;

    private boolean playContainer;

    private boolean s0Increasing;

    private boolean snIncreasing;

    private boolean rtspPause;

    private boolean tms;

    private boolean tmi;

    private boolean tmb;

    private boolean httpStalling;

    private boolean dlnaVerFlag;

    public DlnaOrgFlags() {

    }

    /**
     * Throws IllegalArgumentException unless the value has exactly 32 characters;
     * ProtocolInfo.getParsedDlnaOrgFlags checks the length first and returns null instead of
     * calling this.
     */
    public DlnaOrgFlags(String dlnaOrgFlags) {
        parse(dlnaOrgFlags);
    }

    /**
     * Only the first eight characters are decoded, and the other 24 are never inspected. A non-hex
     * character among the eight makes parseUnsignedInt throw NumberFormatException. Example:
     * "01700000" followed by 24 zeros gives 0x01700000, which sets tms (bit 24) and tmb,
     * httpStalling and dlnaVerFlag (bits 22, 21, 20), leaving the rest false.
     */
    private void parse(String orgFlags) {
        if (orgFlags == null || orgFlags.length() != 32) {
            throw new IllegalArgumentException("orgFlags can not be null and Lengh must be equal to 32");
        }

        //只解析前8位
        orgFlags = orgFlags.substring(0, 8);

        // Eight hex digits are read as an unsigned 32-bit value, so a top digit of 8 or higher
        // sets bit 31 and gives a negative int.
        int value = Integer.parseUnsignedInt(orgFlags, 16);

        setSpFlag(isBitSet(value, 31));
        setLopNpt(isBitSet(value, 30));
        setLopBytes(isBitSet(value, 29));
        setPlayContainer(isBitSet(value, 28));
        setS0Increasing(isBitSet(value, 27));
        setSnIncreasing(isBitSet(value, 26));
        setRtspPause(isBitSet(value, 25));
        setTms(isBitSet(value, 24));
        setTmi(isBitSet(value, 23));
        setTmb(isBitSet(value, 22));
        setHttpStalling(isBitSet(value, 21));
        setDlnaVerFlag(isBitSet(value, 20));
    }

    /**
     * Shifts the wanted bit down to position 0 and masks it. The arithmetic shift copies the sign
     * bit into the high bits, but the mask of 1 still reads bit 31 correctly for negative values:
     * 0x80000000 >> 31 is -1, and -1 & 1 is 1.
     */
    private boolean isBitSet(int value, int bitIndex) {
        return ((value >> bitIndex) & 1) == 1;
    }

    public boolean isSpFlag() {
        return spFlag;
    }

    public void setSpFlag(boolean spFlag) {
        this.spFlag = spFlag;
    }

    public boolean isLopNpt() {
        return lopNpt;
    }

    public void setLopNpt(boolean lopNpt) {
        this.lopNpt = lopNpt;
    }

    public boolean isLopBytes() {
        return lopBytes;
    }

    public void setLopBytes(boolean lopBytes) {
        this.lopBytes = lopBytes;
    }

    public boolean isPlayContainer() {
        return playContainer;
    }

    public void setPlayContainer(boolean playContainer) {
        this.playContainer = playContainer;
    }

    public boolean isS0Increasing() {
        return s0Increasing;
    }

    public void setS0Increasing(boolean s0Increasing) {
        this.s0Increasing = s0Increasing;
    }

    public boolean isSnIncreasing() {
        return snIncreasing;
    }

    public void setSnIncreasing(boolean snIncreasing) {
        this.snIncreasing = snIncreasing;
    }

    public boolean isRtspPause() {
        return rtspPause;
    }

    public void setRtspPause(boolean rtspPause) {
        this.rtspPause = rtspPause;
    }

    public boolean isTms() {
        return tms;
    }

    public void setTms(boolean tms) {
        this.tms = tms;
    }

    public boolean isTmi() {
        return tmi;
    }

    public void setTmi(boolean tmi) {
        this.tmi = tmi;
    }

    public boolean isTmb() {
        return tmb;
    }

    public void setTmb(boolean tmb) {
        this.tmb = tmb;
    }

    public boolean isHttpStalling() {
        return httpStalling;
    }

    public void setHttpStalling(boolean httpStalling) {
        this.httpStalling = httpStalling;
    }

    public boolean isDlnaVerFlag() {
        return dlnaVerFlag;
    }

    public void setDlnaVerFlag(boolean dlnaVerFlag) {
        this.dlnaVerFlag = dlnaVerFlag;
    }

    /**
     * Each flag goes to the array index equal to its bit number, and indexes 0 to 19 stay zero.
     * The result is the eight digits alone, so the string constructor rejects it until it is
     * padded to 32 characters, as DlnaOrgFlagsBuilder.build does.
     */
    @Override
    public String toString() {
        //32bit
        byte[] orgFlags = new byte[32];
        orgFlags[31] = ByteUtils.convertBoolToByte(spFlag);
        orgFlags[30] = ByteUtils.convertBoolToByte(lopNpt);
        orgFlags[29] = ByteUtils.convertBoolToByte(lopBytes);
        orgFlags[28] = ByteUtils.convertBoolToByte(playContainer);
        orgFlags[27] = ByteUtils.convertBoolToByte(s0Increasing);
        orgFlags[26] = ByteUtils.convertBoolToByte(snIncreasing);
        orgFlags[25] = ByteUtils.convertBoolToByte(rtspPause);
        orgFlags[24] = ByteUtils.convertBoolToByte(tms);
        orgFlags[23] = ByteUtils.convertBoolToByte(tmi);
        orgFlags[22] = ByteUtils.convertBoolToByte(tmb);
        orgFlags[21] = ByteUtils.convertBoolToByte(httpStalling);
        orgFlags[20] = ByteUtils.convertBoolToByte(dlnaVerFlag);
        // ByteUtils.convertByteToHex writes the 32 bits as the 8 hex digits that parse reads.
        return ByteUtils.convertByteToHex(orgFlags);
    }
}
