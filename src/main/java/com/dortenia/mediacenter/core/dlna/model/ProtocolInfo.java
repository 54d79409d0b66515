/*
 * Parses and rebuilds a four-part protocolInfo string of the form
 * protocol:network:contentFormat:additionalInfo. The fourth part is kept both as raw text and as
 * an ordered list of name=value attributes. The DLNA.ORG_* getters read entries from that list:
 * getOrgFlagByIndex decodes DLNA.ORG_FLAGS bits on every call, and getParsedDlnaOrgFlags returns a
 * DlnaOrgFlags object instead. toString writes the three fields and the attribute list back, never
 * the raw fourth field, so edits made through addAdditionInfo or removeAdditionInfo show up there.
 * The nested builder produces a DLNA.ORG_FLAGS value from individual flag settings.
 */
package com.dortenia.mediacenter.core.dlna.model;

import com.dortenia.mediacenter.common.util.ObjectUtils;
import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.AttributeList;

import java.util.Iterator;

/**
 * ProtocolInfo
 * <p>
 * Protocol:Network:ContentFormat:AdditionalInfo
 */
public class ProtocolInfo {
    /******常用协议信息******/
    public static final String EQUAL_CHAR = "=";
    /**
     * These separators are passed to String.split, which treats them as regular expressions; all
     * three are plain literal characters there.
     */
    public static final String SPLIT_CHAR = ":";
    public static final String DLNA_SPLIT_CHAR = ";";
    public static final String DLNA_ORG_PN = "DLNA.ORG_PN";
    public static final String DLNA_ORG_OP = "DLNA.ORG_OP";
    public static final String DLNA_ORG_PS = "DLNA.ORG_PS";
    public static final String DLNA_ORG_CI = "DLNA.ORG_CI";
    public static final String DLNA_ORG_FLAGS = "DLNA.ORG_FLAGS";

    /**
     * 第一个字段：协议
     */
    private String protocol;

    /**
     * 第二个字段：网络
     */
    private String network;

    /**
     * 与该协议有关资源数据的典型MIME类型<br>
     */
    private String contentFormat;

    /**
     * 第四个字段：附加信息，以";"分隔的 name=value 项
     */
    private String fourthField;
    /**
     * Ordered name/value pairs filled by parse and the add and remove methods. Lookups return the
     * first entry with a given name, and toString writes the pairs in list order.
     */
    private AttributeList additionInfo = new AttributeList();

    public ProtocolInfo() {

    }

    /**
     * An empty or malformed string leaves every field null, and toString then returns null.
     */
    public ProtocolInfo(String protocolInfo) {
        parse(protocolInfo);
    }

    /**
     * Fewer than four colon-separated parts leaves everything unset. Because split drops trailing
     * empty strings, "a:b:c:" also counts as three parts. Parts after the fourth are ignored, so a
     * colon inside the additional info cuts it short. Example:
     * "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01" gives protocol http-get, network *,
     * content format audio/mpeg and two attributes.
     */
    private void parse(String protocolInfo) {
        if (!StringUtils.hasLength(protocolInfo)) {
            return;
        }

        String[] values = protocolInfo.split(SPLIT_CHAR);
        if (values.length < 4) {
            return;
        }

        protocol = values[0];
        network = values[1];
        contentFormat = values[2];
        fourthField = values[3];
        if (!StringUtils.hasLength(fourthField)) {
            return;
        }

        //cut additionInfo
        values = fourthField.split(DLNA_SPLIT_CHAR);

        //add additionInfo items
        for (String item : values) {
            // Items without exactly one '=' are skipped: "*" and "a=b=c" are dropped.
            // "DLNA.ORG_PN=" is dropped too, because split discards the trailing empty string and
            // leaves one element.
            if (StringUtils.hasLength(item)) {
                String[] nameValue = item.split(EQUAL_CHAR);
                if (nameValue.length == 2) {
                    addAdditionInfo(nameValue[0], nameValue[1]);
                }
            }
        }
    }

    public String getDlnaOrgPn() {
        return getAddtionValueByName(DLNA_ORG_PN);
    }

    public String getDlnaOrgOp() {
        return getAddtionValueByName(DLNA_ORG_OP);
    }

    public String getDlnaOrgPs() {
        return getAddtionValueByName(DLNA_ORG_PS);
    }

    public String getDlnaOrgCi() {
        return getAddtionValueByName(DLNA_ORG_CI);
    }

    public String getDlnaOrgFlags() {
        return getAddtionValueByName(DLNA_ORG_FLAGS);
    }

    /**
     * Checks the length before constructing, so a missing or wrong-length value yields null rather
     * than the IllegalArgumentException thrown by the DlnaOrgFlags constructor.
     */
    public DlnaOrgFlags getParsedDlnaOrgFlags() {
        String dlnaOrgFlags = getDlnaOrgFlags();

        if (dlnaOrgFlags == null || dlnaOrgFlags.length() != 32) {
            return null;
        }

        return new DlnaOrgFlags(dlnaOrgFlags);
    }

    public boolean hasDlnaOrgPn() {
        return getDlnaOrgPn() != null;
    }

    public boolean hasDlnaOrgOp() {
        return getDlnaOrgOp() != null;
    }

    /**
     * DLNA.ORG_OP 的第一位（仅 http-get）<br>
     */
    public boolean getFopNpt() {
        // A missing value, or one that is not exactly two characters, counts as false. For
        // http-get, OP "10" gives true and "01" gives false. Any other protocol, including a null
        // one, gives false.
        String op = getDlnaOrgOp();
        if (op == null || op.length() != 2) {
            return false;
        }

        if ("http-get".equalsIgnoreCase(protocol)) {
            return op.charAt(0) == '1';
        }

        return false;
    }

    /**
     * http-get 取 DLNA.ORG_OP 的第二位，rtsp-rtp-udp 取第一位<br>
     */
    public boolean getFopBytes() {
        // Same length check as getFopNpt. With OP "01", http-get yields true from the second
        // character, while rtsp-rtp-udp yields false because it reads the first.
        String op = getDlnaOrgOp();
        if (op == null || op.length() != 2) {
            return false;
        }

        if ("http-get".equalsIgnoreCase(protocol)) {
            return op.charAt(1) == '1';
        } else if ("rtsp-rtp-udp".equalsIgnoreCase(protocol)) {
            return op.charAt(0) == '1';
        }

        return false;
    }

    public boolean hasDlnaOrgFlags() {
        return getDlnaOrgFlags() != null;
    }

    /**
     * These twelve getters all go through getOrgFlagByIndex and treat its -1, for missing or
     * malformed flags, as false. They use the same bit numbers as DlnaOrgFlags.
     */
    public boolean getSpFlag() {
        return getOrgFlagByIndex(31) == 1;
    }

    public boolean getLopNpt() {
        return getOrgFlagByIndex(30) == 1;
    }

    public boolean getLopBytes() {
        return getOrgFlagByIndex(29) == 1;
    }

    public boolean getPlayContainerFlag() {
        return getOrgFlagByIndex(28) == 1;
    }

    public boolean getS0Increasing() {
        return getOrgFlagByIndex(27) == 1;
    }

    public boolean getSNIncreasing() {
        return getOrgFlagByIndex(26) == 1;
    }

    public boolean getRtspPause() {
        return getOrgFlagByIndex(25) == 1;
    }

    public boolean getStreamingFlag() {
        return getOrgFlagByIndex(24) == 1;
    }

    public boolean getInteractiveFlag() {
        return getOrgFlagByIndex(23) == 1;
    }

    public boolean getBackgroundFlag() {
        return getOrgFlagByIndex(22) == 1;
    }

    public boolean getHttpStalling() {
        return getOrgFlagByIndex(21) == 1;
    }

    public boolean getDlnaVersionFlag() {
        return getOrgFlagByIndex(20) == 1;
    }

    /**
     * @param position 0-31
     *
     * @return 0 or 1, -1 if the flags are missing or the position is out of range
     */
    public int getOrgFlagByIndex(int position) {
        // Fetches and re-parses the attribute on every call. Example: flags starting "11000000"
        // give 0x11000000, so positions 28 and 24 return 1 and position 31 returns 0. A non-hex
        // character in the first eight makes parseUnsignedInt throw NumberFormatException.
        String orgFlags = getDlnaOrgFlags();
        if (orgFlags == null || orgFlags.length() != 32) {
            return -1;
        }

        if (position < 0 || position >= 32) {
            return -1;
        }

        //只解析前8位
        orgFlags = orgFlags.substring(0, 8);

        // Same rule as DlnaOrgFlags: the 8 digits are read as an unsigned 32-bit value.
        int value = Integer.parseUnsignedInt(orgFlags, 16);
        return (value >> position) & 1;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getContentFormat() {
        return contentFormat;
    }

    public void setContentFormat(String contentFormat) {
        this.contentFormat = contentFormat;
    }

    public void addAdditionInfo(String name, String value) {
        additionInfo.add(new Attribute(name, value));
    }

    /**
     * Stops after the first match, so only the first attribute with that name is removed and the
     * loop does not go on over the list it has just changed.
     */
    public void removeAdditionInfo(String name) {
        for (Attribute item : additionInfo) {
            if (item.getName().equals(name)) {
                additionInfo.remove(item);
                break;
            }
        }
    }

    public void clearAdditionInfo() {
        additionInfo.clear();
    }

    /**
     * Returns the raw fourth part as parsed. The add, remove and clear methods do not update it,
     * so it can differ from what toString writes.
     */
    public String getFourthField() {
        return fourthField;
    }

    /**
     * Returns the value of the first attribute whose name matches exactly, case included, or null
     * if none does.
     */
    public String getAddtionValueByName(String name) {
        for (Attribute item : additionInfo) {
            if (item.getName().equals(name)) {
                return item.getValue();
            }
        }
        return null;
    }

    /**
     * Keeps only the five DLNA.ORG_* keys listed below and removes every other entry through the
     * iterator, so the list can be changed while it is walked.
     */
    public void removeNonDlnaAddtionInfo() {
        Iterator<Attribute> iterator = additionInfo.iterator();
        String[] keys = new String[]{DLNA_ORG_PN, DLNA_ORG_OP, DLNA_ORG_PS, DLNA_ORG_CI, DLNA_ORG_FLAGS};
        while (iterator.hasNext()) {
            Attribute item = iterator.next();
            if (!ObjectUtils.containsElement(keys, item.getName())) {
                iterator.remove();
            }
        }
    }

    @Override
    public String toString() {
        // Returns null unless protocol, network and content format are all set. With no attributes
        // the fourth part is written as "*", which parse reads back as no attributes. Otherwise
        // each pair is followed by ';' and the last ';' is deleted: PN=MP3 and OP=01 give
        // "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01".
        if (protocol == null || network == null || contentFormat == null) {
            return null;
        }

        StringBuilder orgProtocolInfo = new StringBuilder();
        orgProtocolInfo.append(protocol).append(SPLIT_CHAR);
        orgProtocolInfo.append(network).append(SPLIT_CHAR);
        orgProtocolInfo.append(contentFormat).append(SPLIT_CHAR);
        if (additionInfo.isEmpty()) {
            orgProtocolInfo.append("*");
        } else {
            for (Attribute item : additionInfo) {
                orgProtocolInfo.append(item.getName()).append(EQUAL_CHAR).append(item.getValue()).append(DLNA_SPLIT_CHAR);
            }

            orgProtocolInfo.deleteCharAt(orgProtocolInfo.length() - 1);
        }

        return orgProtocolInfo.toString();
    }

    /**
     * Fills one DlnaOrgFlags through chained setters; build can be called more than once and
     * reflects the current settings each time.
     */
    public static class DlnaOrgFlagsBuilder {
        private DlnaOrgFlags flags = new DlnaOrgFlags();

        public DlnaOrgFlagsBuilder() {
        }

        public DlnaOrgFlagsBuilder setSpFlag(boolean spFlag) {
            flags.setSpFlag(spFlag);
            return this;
        }

        public DlnaOrgFlagsBuilder setLopNpt(boolean lopNpt) {
            flags.setLopNpt(lopNpt);
            return this;
        }

        public DlnaOrgFlagsBuilder setLopBytes(boolean lopBytes) {
            flags.setLopBytes(lopBytes);
            return this;
        }

        public DlnaOrgFlagsBuilder setPlayContainer(boolean playContainer) {
            flags.setPlayContainer(playContainer);
            return this;
        }

        public DlnaOrgFlagsBuilder setS0Increasing(boolean s0Increasing) {
            flags.setS0Increasing(s0Increasing);
            return this;
        }

        public DlnaOrgFlagsBuilder setSnIncreasing(boolean snIncreasing) {
            flags.setSnIncreasing(snIncreasing);
            return this;
        }

        public DlnaOrgFlagsBuilder setRtspPause(boolean rtspPause) {
            flags.setRtspPause(rtspPause);
            return this;
        }

        public DlnaOrgFlagsBuilder setTms(boolean tms) {
            flags.setTms(tms);
            return this;
        }

        public DlnaOrgFlagsBuilder setTmi(boolean tmi) {
            flags.setTmi(tmi);
            return this;
        }

        public DlnaOrgFlagsBuilder setTmb(boolean tmb) {
            flags.setTmb(tmb);
            return this;
        }

        public DlnaOrgFlagsBuilder setHttpStalling(boolean httpStalling) {
            flags.setHttpStalling(httpStalling);
            return this;
        }

        public DlnaOrgFlagsBuilder setDlnaVerFlag(boolean dlnaVerFlag) {
            flags.setDlnaVerFlag(dlnaVerFlag);
            return this;
        }

        public String build() {
            // The 24 zeros pad the eight digits from DlnaOrgFlags.toString to the 32 characters
            // that the DlnaOrgFlags constructor and getOrgFlagByIndex require.
            return flags.toString() + "000000000000000000000000";//24
        }
    }
}
