package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * What the client sends in the update exchange. requestFlags says which sections are meant:
 * 1 login, 2 update check, 4 home content, 8 splash, 16 pending pages, 32 extra parameters,
 * 64 site list, 128 file list. writeTo writes every field under its own tag (the numbers below);
 * fields left null are not written.
 */
public final class UpdateRequest {
    public int requestFlags;
    public String deviceId;
    public int productId;
    public String userAgent;
    public String channelId;
    public int buildNumber;
    public int platformId;
    public String screenInfo;
    public int edition;

    // flag 1
    public byte[] encryptedSecret;
    public int secretType;
    /** With flag 16, the pending pages themselves (byte[] each). */
    public Vector pageData;

    // flag 4
    public int listVersion;
    public byte pageNumber;
    public String contentKey;
    public int itemCount;
    public int itemOffset;
    public int itemsPerPage;
    public int listType;
    public int modeInfo;
    public int protocolVersion;
    public int supportFlag;
    public int skinVersion;
    public int hotWordsVersion;
    public int noticeVersion;
    public byte[] capabilities;
    public int noticeStamp;
    public int quickLinksVersion;

    // flag 8
    public int splashId;
    public int splashVersion;

    // flag 32
    public String extraParams;

    // flag 16
    public Vector pageNames;

    // flag 64
    public int siteListVersion;

    // flag 128: names and versions are paired by index
    public Vector fileNames = new Vector();
    public Vector fileVersions = new Vector();
    public int fileListEmpty;

    public final void writeTo(DataStream out) throws IOException {
        out.writeInt(this.requestFlags, 0);
        out.writeString(this.deviceId, 1);
        out.writeInt(this.productId, 2);
        out.writeString(this.userAgent, 3);
        out.writeString(this.channelId, 4);
        out.writeInt(this.buildNumber, 5);
        out.writeInt(this.platformId, 6);
        out.writeString(this.screenInfo, 7);
        out.writeInt(this.edition, 8);
        out.writeBytes(this.encryptedSecret, 9);
        out.writeInt(this.secretType, 10);
        out.writeVector(this.pageData, 11);
        out.writeInt(this.listVersion, 12);
        out.writeInt(this.pageNumber, 13);
        out.writeString(this.contentKey, 14);
        out.writeInt(this.itemCount, 15);
        out.writeInt(this.itemOffset, 16);
        out.writeInt(this.itemsPerPage, 17);
        out.writeInt(this.listType, 18);
        out.writeInt(this.modeInfo, 19);
        out.writeInt(this.protocolVersion, 20);
        out.writeInt(this.supportFlag, 21);
        out.writeInt(this.skinVersion, 22);
        out.writeInt(this.hotWordsVersion, 23);
        out.writeInt(this.noticeVersion, 24);
        out.writeBytes(this.capabilities, 25);
        out.writeInt(this.noticeStamp, 26);
        out.writeInt(this.quickLinksVersion, 27);
        out.writeInt(this.splashId, 28);
        out.writeInt(this.splashVersion, 29);
        out.writeString(this.extraParams, 30);
        out.writeVector(this.pageNames, 31);
        out.writeInt(this.siteListVersion, 32);
        out.writeVector(this.fileNames, 33);
        out.writeVector(this.fileVersions, 34);
        out.writeInt(this.fileListEmpty, 35);
    }
}
