package unnamed;

import java.util.Vector;

/**
 * What the update server answers, decoded by RpcBuffer from "stLiteRsp". The client reads only
 * the sections of the flags it sent (see UpdateRequest). The splash settings are kept as one of
 * these too.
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
}
