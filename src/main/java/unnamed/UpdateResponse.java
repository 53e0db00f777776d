/*
 * Holds the decoded update-server answer and carries it through a DataStream in both directions:
 * writeTo stores each field under a fixed tag from 0 to 33 in declaration order, and readFrom
 * reads the same tags in the same order into the same fields. A field keeps its meaning only while
 * both methods pair it with the same tag, so any new field needs one unused number added to both.
 * The int fields pass through writeInt on the way out and come back through readNumber, which
 * returns a long that is cast to int. Nothing else happens to the values; the class checks no
 * ranges and keeps no state beyond its public fields.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * What the update server answers, decoded by RpcBuffer from "stLiteRsp". The client reads only
 * the sections of the flags it sent (see UpdateRequest). The splash settings are kept as one of
 * these too. writeTo and readFrom carry every field under its own tag (the numbers below); null
 * fields are not written. serverTime goes as an int.
 */
public final class UpdateResponse {
    // flag 4
    public int quickLinksVersion;
    public Vector quickLinks;
    public String contentKey;
    public byte[] contentData;
    public Vector linkTitles;
    public Vector linkUrls;
    public int linksVersion;
    public Vector hotWords;
    public int hotWordsVersion;
    /** -1 when there is no notice. */
    public int noticeType = -1;
    public String noticeContent;
    public int noticeVersion;
    public int noticeStamp;

    // flag 128
    public Vector updateFileNames;
    public Vector updateFileUrls;
    public Vector updateFileInfo;

    // flag 64
    public Vector sitePatterns;
    public Vector siteReplacements;
    public int siteListVersion;

    // flag 1
    public String accountInfo;
    public byte[] sessionIdBytes;
    /** Seconds. */
    public long serverTime;
    public String liteServerUrl;
    public String secondaryServerUrl;
    public byte[] primaryToken;
    public byte[] secondaryToken;
    public byte[] tertiaryToken;
    public Vector pendingPages;

    // flag 2: 0 none, 1 optional, 2 forced, 3 optional on a manual check
    public int updateType;
    public String updateUrl;
    public String updateMessage;

    // flag 8
    public byte[] splashData;
    public int splashId;
    public int splashVersion;

    /**
     * Writes the tags in ascending order. Each line must match the line with the same tag in
     * readFrom, or a field is read back into the wrong member.
     */
    public final void writeTo(DataStream out) throws IOException {
        out.writeInt(this.quickLinksVersion, 0);
        out.writeVector(this.quickLinks, 1);
        out.writeString(this.contentKey, 2);
        out.writeBytes(this.contentData, 3);
        out.writeVector(this.linkTitles, 4);
        out.writeVector(this.linkUrls, 5);
        out.writeInt(this.linksVersion, 6);
        out.writeVector(this.hotWords, 7);
        out.writeInt(this.hotWordsVersion, 8);
        out.writeInt(this.noticeType, 9);
        out.writeString(this.noticeContent, 10);
        out.writeInt(this.noticeVersion, 11);
        out.writeInt(this.noticeStamp, 12);
        out.writeVector(this.updateFileNames, 13);
        out.writeVector(this.updateFileUrls, 14);
        out.writeVector(this.updateFileInfo, 15);
        out.writeVector(this.sitePatterns, 16);
        out.writeVector(this.siteReplacements, 17);
        out.writeInt(this.siteListVersion, 18);
        out.writeString(this.accountInfo, 19);
        out.writeBytes(this.sessionIdBytes, 20);
        // serverTime is a long in memory but is narrowed to an int here. readFrom reads tag 21
        // back into the long without any cast.
        out.writeInt((int) this.serverTime, 21);
        out.writeString(this.liteServerUrl, 22);
        out.writeString(this.secondaryServerUrl, 23);
        out.writeBytes(this.primaryToken, 24);
        out.writeBytes(this.secondaryToken, 25);
        out.writeBytes(this.tertiaryToken, 26);
        out.writeVector(this.pendingPages, 27);
        out.writeInt(this.updateType, 28);
        out.writeString(this.updateUrl, 29);
        out.writeString(this.updateMessage, 30);
        out.writeBytes(this.splashData, 31);
        out.writeInt(this.splashId, 32);
        out.writeInt(this.splashVersion, 33);
    }

    /**
     * Every field is assigned from the stream, including fields whose section the client did not
     * request. So the value that DataStream returns for an absent tag replaces the field's initial
     * value.
     */
    public final void readFrom(DataStream in) throws IOException {
        // readNumber gives a long; the int fields cast it back, mirroring writeInt on the write
        // side.
        this.quickLinksVersion = (int) in.readNumber(0, false);
        this.quickLinks = in.readVector(1);
        this.contentKey = in.readString(2);
        this.contentData = in.readBytes(3);
        this.linkTitles = in.readVector(4);
        this.linkUrls = in.readVector(5);
        this.linksVersion = (int) in.readNumber(6, false);
        this.hotWords = in.readVector(7);
        this.hotWordsVersion = (int) in.readNumber(8, false);
        // The initializer's -1 for noticeType is replaced here by whatever readNumber returns for
        // tag 9.
        this.noticeType = (int) in.readNumber(9, false);
        this.noticeContent = in.readString(10);
        this.noticeVersion = (int) in.readNumber(11, false);
        this.noticeStamp = (int) in.readNumber(12, false);
        this.updateFileNames = in.readVector(13);
        this.updateFileUrls = in.readVector(14);
        this.updateFileInfo = in.readVector(15);
        this.sitePatterns = in.readVector(16);
        this.siteReplacements = in.readVector(17);
        this.siteListVersion = (int) in.readNumber(18, false);
        this.accountInfo = in.readString(19);
        this.sessionIdBytes = in.readBytes(20);
        // This is the only number read without a cast, matching the long type of serverTime.
        this.serverTime = in.readNumber(21, false);
        this.liteServerUrl = in.readString(22);
        this.secondaryServerUrl = in.readString(23);
        this.primaryToken = in.readBytes(24);
        this.secondaryToken = in.readBytes(25);
        this.tertiaryToken = in.readBytes(26);
        this.pendingPages = in.readVector(27);
        this.updateType = (int) in.readNumber(28, false);
        this.updateUrl = in.readString(29);
        this.updateMessage = in.readString(30);
        this.splashData = in.readBytes(31);
        this.splashId = (int) in.readNumber(32, false);
        this.splashVersion = (int) in.readNumber(33, false);
    }
}
