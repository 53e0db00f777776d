/*
 * Builds, sends and reads one update exchange with a server, where a bitmask of request flags
 * chooses the sections. sendRequest fills an UpdateRequest from AppState, Preferences and
 * AppConfig for each set bit, then serializes and encrypts it. It wraps the result in an RPC call
 * and hands the HttpClient an HttpRequest carrying the same flags. handleReply decodes the reply
 * and runs one handler per flag bit in a fixed order, writing results to AppState and Preferences
 * and showing dialogs. A login reply (bit 1) sends the file-list request and possibly a
 * pending-page request, and a pending-page reply (bit 16) sends a content request. The
 * requestFlags, state and currentRequest fields hold data of the latest request or reply, so the
 * handlers read them only after handleReply has set them.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * Listens on HttpClient channel 2 and builds and reads the server update exchange. The
 * requestFlags bitmask chooses which sections go into a request and which handlers read the reply.
 * Each request carries its flags (HttpRequest.flags), and its reply is read with them.
 */
public final class UpdateManager
    implements NetworkListener {
    public static UpdateManager instance;
    /**
     * Flags of the request whose reply or failure is being handled, copied from HttpRequest.flags
     * so that showUpdateError can tell whether that request was a plain update check (exactly 2).
     */
    private int requestFlags;
    private DisplayCanvas display;
    private HttpClient connection;
    private Dialogs ui;
    /**
     * Mode byte of the latest request, set by sendRequest and fillRequest; handleResponseData
     * passes it to AppState.saveContent.
     */
    private byte state;
    /**
     * Request whose reply is being handled; its edition is compared with AppConfig.edition before
     * content is applied.
     */
    private HttpRequest currentRequest;
    private Preferences store;
    /**
     * Set from an update reply of type 1 or 2, and cleared when there is no update or when a
     * manual check fails.
     */
    public String downloadUrl;
    /**
     * True only after an update reply of type 2; reset to false at the start of every successful
     * update-check reply.
     */
    public boolean forceUpdate;
    
    public static UpdateManager getInstance() {
        return instance;
    }

    /**
     * Registers this object as the channel-2 listener of the given client, then loads AppState.
     */
    public UpdateManager(DisplayCanvas display, HttpClient client, Dialogs dialogs) {
        this.state = AppState.defaultMode;
        this.store = Preferences.getInstance();
        this.display = display;
        this.connection = client;
        this.ui = dialogs;
        this.connection.registerListener((byte)2, this);
        AppState.load();
    }

    /**
     * Builds a name list parallel to AppState.pendingPages, one name per page byte array, and sets
     * request.pageData to the pending vector itself, not a copy. Clearing pendingPages later with
     * removeAllElements therefore empties that same vector. If pendingPages is null, the size call
     * throws and the catch in sendRequest drops the whole request.
     */
    private static void attachPageData(UpdateRequest request)
    {
        Vector array = new Vector();
        for (int i = 0; i < AppState.pendingPages.size(); ++i)
        {
            byte[] bytes = (byte[])AppState.pendingPages.elementAt(i);
            array.addElement(AppState.getPageName(bytes));
        }
        request.pageData = AppState.pendingPages;
        request.pageNames = array;
    }

    /**
     * Applies the content section of a reply: quick links, home content, the link list, hot words
     * and a notice, each only when the reply carries it, then saves the store once. It does
     * nothing unless state_arr is 0 and response is non-null. stateIds is the request's keepAlive
     * flag, which sendRequest sets for every request without bit 1, so content is saved through
     * AppState.saveContent only for such requests, while it is shown either way.
     */
    private void handleResponseData(int state_arr, UpdateResponse response,
                                    boolean stateIds) {
        if (state_arr == 0 && response != null) {
            byte[] array;
            // Quick links are processed only when the reply gives a nonzero version.
            if (response.quickLinksVersion != 0) {
                array = null;
                // The previously stored bytes are read before the new list is written, so
                // storedVersion below is the old version, not the one just stored. Edition 11
                // reads one key and any other edition reads the other, while writes happen only
                // for editions 1 and 11.
                byte[] stored = Preferences.getLinkStore().getBytes(AppConfig.edition == 11 ? 65567 : 65566);
                DataStream stream = new DataStream();
                if (response.quickLinks != null &&
                    response.quickLinks.size() != 0) {
                    try {
                        // The list goes in field 0 and its version in field 1; the stored version
                        // is later read back from field 1.
                        stream.writeVector(response.quickLinks, 0);
                        stream.writeInt(response.quickLinksVersion, 1);
                        array = stream.toByteArray();
                        if (AppConfig.edition ==
                            1) {
                            Preferences.getLinkStore().putBytes(65566, array);
                        }
                        else if (AppConfig.edition == 11) {
                            Preferences.getLinkStore().putBytes(65567, array);
                        }
                    }catch (Exception ex) {}
                    int storedVersion = 0;
                    if (stored != null) {
                        DataStream storedStream = new DataStream(stored, 0);
                        try {
                            storedVersion = (int)storedStream.readNumber(1, false);
                        }
                        catch (IOException ex2) {}
                    }

                    // The dialog is updated when the new version is not -1 and either no earlier
                    // version was stored (0) or the earlier one differs. For example, stored 5 and
                    // received 6 updates it; stored 6 and received 6 does not.
                    if (response.quickLinksVersion !=
                        -1 &&
                        (storedVersion == 0 ||
                         storedVersion !=
                         response.quickLinksVersion)) {
                        Dialogs.updateQuickLinks(
                            response.quickLinks);
                    }
                }

            }

            // Content is applied only when the key changed, the data is non-empty, and the reply's
            // request carries the current edition.
            if (response.contentKey != null &&
                !response.contentKey.equals(
                    AppState.contentKey) &&
                response.contentData != null &&
                response.contentData.length >
                0 &&
                this.currentRequest.
                edition ==
                AppConfig.edition) {
                if (stateIds) {
                    AppState.saveContent(this.state,
                                     response.
                                     contentData,
                                     response.
                                     contentKey);
                }
                this.ui.showContent(
                    response.contentData);
            }

            if (response.linkUrls != null &&
                response.linkUrls.size() > 0) {
                // Titles and URLs are read pairwise by index, so linkTitles needs at least as many
                // entries as linkUrls. A URL lacking the plain-http prefix gets it prepended, and
                // one that already starts with it is kept.
                int linkCount  = response.linkUrls.
                    size();
                String[] titles = new
                    String[linkCount];
                String[] urls = new
                    String[linkCount];
                for (int nIndex = 0; nIndex < linkCount; ++nIndex) {
                    titles[nIndex]
                        = (String)
                        response.linkTitles.
                        elementAt(nIndex);
                    urls[
                        nIndex] = (String) response.linkUrls.
                        elementAt(nIndex);
                    if (!urls[
                        nIndex].
                        startsWith(
                            "http://")) {
                        urls[
                            nIndex] = 
                            "http://" +
                            urls[
                            nIndex];
                    }
                }

                // Edition 11 saves under list id "12"; edition 1 and any other edition fall
                // through to id "11". Both paths then reload the links and record linksVersion.
                switch (AppConfig.edition) {
                    case 11:
                        AppState.saveLinks("12", titles, urls);
                        AppState.reloadLinks();
                        AppState.setLinksVersion(response.linksVersion);
                        break;
                    
                    default:
                    case 1:
                        AppState.saveLinks("11", titles, urls);
                        AppState.reloadLinks();
                        AppState.setLinksVersion(response.linksVersion);
                        break;
                }
            }

            // putVector runs as the last condition, so the version is stored and the words applied
            // only when the vector write reported success.
            if (response.hotWords != null &&
                response.hotWords.size() > 0 && (
                    this.store.putVector(524296,
                                  response.hotWords))) {
                this.store.putInt(524295, response.hotWordsVersion);
                AppState.applyHotWords(response.hotWords);
            }

            // A noticeType of -1 means no notice; the version and stamp stored here are sent back
            // by fillRequest on the next content request.
            if (response.noticeType != -1 &&
                response.noticeContent != null) {
                this.store.putInt(524297, response.noticeVersion);
                this.store.putInt(524319, response.noticeStamp);
                AppState.showNotice(response.noticeType, response.noticeContent);
            }

            // This single save persists every store write made in this method.
            this.store.save();
            return;

        }
    }

    /**
     * Decodes a reply and dispatches on the flags of the request it answers. The body starts with
     * a 4-byte length, and that many bytes, prefix included, are decoded as an RPC buffer. For
     * example, a 120-byte body whose prefix reads 100 decodes only its first 100 bytes, while a
     * prefix of 130 or a negative one ends handling. Any exception inside is swallowed, so a
     * failure in one handler skips all later handlers and the final refresh.
     */
    public final void handleReply(HttpRequest request) {
        UpdateResponse req_response = null;
        int arr_state = 0;
        // Both fields are set before any handler runs, since showUpdateError and
        // handleResponseData read them.
        this.currentRequest = request;
        this.requestFlags = request.flags;
        byte[] arr_response;
        if ( (arr_response = request.getResponseData()) !=
            null &&
            arr_response.length >=
            4) {
            try {
                int length = ByteUtils.readInt(
                    arr_response, 0)
                    ;
                if (length < 0 || length > arr_response.length) {
                    return;
                }
                byte[] packet = new
                    byte[length];
                System.arraycopy(
                    arr_response, 0,
                    packet, 0, length);
                RpcBuffer rpcBuffer;
                (rpcBuffer = new
                                RpcBuffer()).
                    decode(packet);
                // The result code is stored under the empty key. The response object is read only
                // when the code is 0, and liteStatus then becomes 2 to mark success.
                Integer result = (Integer)
                                    rpcBuffer.
                                    get(new
                    Integer( -1), "");
                if (result != null && result.intValue() ==
                    0) {
                    arr_state = result.intValue();
                    req_response = (
                        UpdateResponse)
                        rpcBuffer.get(new
                        UpdateResponse(),
                                    "stLiteRsp");
                    AppState.liteStatus = 2;
                }

                // A nonzero or missing result leaves req_response null and ends handling here, so
                // past this point the result code was 0.
                if (req_response == null) {
                    return;
                }

                // Bit 128, file list: names, URLs and info are kept only when all three are
                // present, the names are non-empty and names and URLs have the same size. They
                // then go to AppState and are serialized as fields 0, 1 and 2 under an
                // edition-specific key.
                if ( (this.requestFlags & 128) ==
                    128) {
                    try {
                        UpdateResponse fileResponse
                            = req_response;
                        if (fileResponse.updateFileNames != null &&
                            fileResponse.updateFileUrls !=
                            null &&
                            fileResponse.updateFileInfo !=
                            null) {
                            if ( (fileResponse.updateFileNames.
                                size() > 0) &&
                                (fileResponse.updateFileNames.
                                size() == fileResponse.updateFileUrls.
                                size())) {
                                AppState.updateFileNames =
                                    fileResponse.updateFileNames;
                                AppState.updateFileUrls =
                                    fileResponse.updateFileUrls;
                                AppState.updateFileInfo =
                                    fileResponse.updateFileInfo;

                                DataStream
                                    dataStream
                                    = new
                                    DataStream
                                    ();
                                dataStream.
                                    writeVector(fileResponse.updateFileNames, 0);
                                dataStream.
                                    writeVector(fileResponse.updateFileUrls, 1);
                                dataStream.
                                    writeVector(fileResponse.updateFileInfo, 2);
                                byte[] buffer =
                                    dataStream.
                                    toByteArray();

                                if (AppConfig.edition == 1) {
                                    Preferences.getFileStore().putBytes(
                                        65568,
                                        buffer);
                                }
                                else if (AppConfig.edition == 11) {
                                    Preferences.getFileStore().putBytes(
                                        65569,
                                        buffer);
                                }
                            }
                        }
                    }
                    catch (IOException ex) {}
                }

                // Bit 64, site list: storeSiteList replaces the list only when its version
                // changed, and the UI list is refreshed either way.
                if ( (this.requestFlags & 64) ==
                    64) {
                    storeSiteList(
                        req_response);
                    this.ui.refreshSiteList();
                }

                // Bit 1, login: stores the account info, session id, server clock offset, two
                // server URLs and up to three tokens.
                if ( (this.requestFlags & 1) == 1) {
                    UpdateResponse loginResponse = req_response;
                    int resultCode = arr_state;
                    UpdateManager manager = this;
                    if (resultCode == 0 && loginResponse != null) {
                        AppState.setAccountInfo(loginResponse.
                            accountInfo);
                        // The session id is kept in memory and in the store only when the decoded
                        // string is non-empty.
                        String appState = ByteUtils.
                            bytesToString(loginResponse.sessionIdBytes, 0,
                            loginResponse.sessionIdBytes.length);
                        if (appState !=
                            null &&
                            appState.length() !=
                            0) {
                            AppState.setSessionId(appState);
                            manager.store.putChars(65540,
                                appState.
                                toCharArray());
                        }

                        // serverTime is in seconds, and the offset is local milliseconds minus
                        // server milliseconds; for example, a local 1,000,500 ms and a server 1000
                        // s give 500.
                        long i2 = loginResponse.serverTime;
                        AppState.serverTimeOffset = System.
                            currentTimeMillis() -
                            (i2 * 1000L);
                        manager.store.putLong(524307,
                                         AppState.serverTimeOffset);
                        AppState.setServerUrl("9",
                                         loginResponse.liteServerUrl);
                        AppState.setServerUrl("10",
                                         loginResponse.secondaryServerUrl);
                        manager.store.save();
                        // Each token replaces its slot in AppState.sessionTokens and is stored
                        // only when non-empty; hasPendingUpdate checks that all three stored
                        // entries exist.
                        if (loginResponse.primaryToken != null &&
                            loginResponse.primaryToken.length > 0) {
                            AppState.sessionTokens[0] = loginResponse.primaryToken;
                            manager.store.putBytes(524303, loginResponse.primaryToken);
                        }

                        if (loginResponse.secondaryToken != null &&
                            loginResponse.secondaryToken.length > 0) {
                            AppState.sessionTokens[1] = loginResponse.secondaryToken;
                            manager.store.putBytes(524304, loginResponse.secondaryToken);
                        }

                        if (loginResponse.tertiaryToken != null &&
                            loginResponse.tertiaryToken.length > 0) {
                            AppState.sessionTokens[2] = loginResponse.tertiaryToken;
                            manager.store.putBytes(524305, loginResponse.tertiaryToken);
                        }

                        // open the help page once on first start
                        if (0 == manager.store.getInt(
                            524308)) {
                            manager.ui.openPage(0,
                                (ResourceText.
                                get("qtj_mi_help") +
                                ResourceText.get(
                                "qtj_page")),
                                AppState.getHelpUrl());
                            manager.store.putInt(524308, 1);
                        }
                    }
                }

                // Bit 4, content: the request's keepAlive decides whether content is saved as well
                // as shown.
                if ( (this.requestFlags & 4) == 4) {
                    this.handleResponseData(
                        arr_state, req_response,
                        request.keepAlive);
                }

                // Bit 16, pending pages: the pending list is emptied and dropped and the page
                // cache is reset, then a content request (flag 4) is sent in the current mode.
                if ( (this.requestFlags & 16) ==
                    16 && arr_state == 0) {
                    if (AppState.pendingPages !=
                        null) {
                        AppState.pendingPages.
                            removeAllElements();
                        AppState.pendingPages = null;
                    }
                    AppState.resetPageCache();
                    this.sendRequest(4, this.state);
                }

                // Bit 2, update check. A request whose flags are exactly 2 counts as a manual
                // check; as part of a larger mask, such as the 111 sent by markPending, the check
                // is automatic and its errors stay silent.
                if ( (this.requestFlags & 2) == 2) {
                    if (arr_state != 0 || req_response == null) {
                        this.showUpdateError();
                    }
                    else {
                        boolean isManualCheck = false;
                        if (this.requestFlags == 2) {
                            isManualCheck = true;
                        }


                        UpdateResponse urp3 = req_response;
                        boolean flag = isManualCheck;
                        UpdateManager updateManager = this;
                        this.forceUpdate = false;
                        // Type 3 becomes an optional update (1) on a manual check and no update
                        // (0) otherwise.
                        if (3 == urp3.updateType) {
                            if (flag) {
                                urp3.updateType = 1;
                            }
                            else {
                                urp3.updateType = 0;
                            }
                        }

                        // Type 0 clears downloadUrl and confirms only on a manual check, type 1
                        // offers an optional download and type 2 a forced one with forceUpdate
                        // set. Any other type reports an error, which showUpdateError shows only
                        // when the flags are exactly 2.
                        if (urp3.updateType == 0) {
                            updateManager.downloadUrl = null;
                            if (flag) {
                                updateManager.ui.showMessage(ResourceText.
                                    get("qtj_chkupdt_latest"),
                                    1, Dialogs
                                    .noAction);
                            }
                        }
                        else if (urp3.updateType == 1) {
                            updateManager.downloadUrl = urp3.updateUrl;
                            updateManager.ui.showMessage(urp3.updateMessage, 1, Dialogs.optionalUpdateAction);
                        }
                        else if (urp3.updateType == 2) {
                            updateManager.forceUpdate = true;
                            updateManager.downloadUrl = urp3.updateUrl;
                            updateManager.ui.showMessage(urp3.updateMessage, 1, Dialogs.forcedUpdateAction);
                        }
                        else {
                            if (flag) {
                                updateManager.showUpdateError();
                            }
                        }

                        this.display.repaint();
                    }
                }

                // Bit 8, splash: it is saved with true only when free space exceeds its size by
                // more than 30720 bytes, the heap test passes and the splash is at most 30720
                // bytes; otherwise it is saved with false. For example, 25000 bytes with room
                // gives true, and 40000 bytes gives false.
                if ( (this.requestFlags & 8) == 8) {
                    int splashSize = 0;
                    if (req_response.splashData != null) {
                        splashSize = req_response.splashData.length;
                    }
                    if (splashSize > 0) {
                        int screenArea = this.display.getWidth() * this.display.getHeight();
                        // keep the splash only if storage and memory allow it
                        if ((this.store.getFreeSpace() - 30720) >
                            splashSize &&
                            (Runtime.getRuntime().totalMemory() >= 819200L || ByteUtils.hasLargeHeap())) {
                            if ((screenArea <= 76800 && splashSize <= 20480) || splashSize <= 30720) {
                                AppState.saveSplash(req_response, true);
                            }
                            else {
                                AppState.saveSplash(req_response, false);
                            }
                        }
                        else {
                            AppState.saveSplash(req_response, false);
                        }
                    }
                }

                // After login this sends the file-list request (128), then the pending-page
                // request (16) if there is one.
                if ( (this.requestFlags & 1) == 1) {
                    this.sendRequest(128, AppState.defaultMode);

                    if (req_response.pendingPages != null &&
                        req_response.pendingPages.size() > 0) {
                        // The reply's pending list becomes AppState.pendingPages so that
                        // attachPageData can send it with flag 16.
                        AppState.pendingPages = req_response.pendingPages;
                        this.sendRequest(16, AppState.defaultMode);
                    }
                }

                // The refresh runs only when no handler threw.
                this.display.refresh();
            }
            catch (Exception ex) {

                // do nothing
            }
        }
    }

    /**
     * Fills the content section (flag 4) from AppState and the store, and records current_state as
     * the mode. Any exception returns early and leaves the later fields at their defaults, and
     * sendRequest still sends the request.
     */
    private void fillRequest(
        UpdateRequest a_reqPacket,
        byte current_state) {
        try {
            this.state = current_state;
            // Switching away from the saved mode forgets the content key in memory and clears
            // three stored entries before restoreContentKey runs.
            if (current_state != AppState.savedMode) {
                AppState.contentKey = null;
                this.store.remove(524310);
                this.store.remove(524311);
                this.store.remove(524312);
            }
            a_reqPacket.listVersion = 3;
            // The page number is twice the zero-based page index of the item count. For example,
            // 25 items at 10 per page give 2 * (24 / 10) = 4, and 0 items give 2 * (-1 / 10) = 0
            // by Java's truncating division. A per-page count of 0 throws and ends filling here.
            a_reqPacket.pageNumber = (byte) (2 *
                                    ( (AppState.itemCount - 1) /
                                     AppState.getItemsPerPage()));
            AppState.restoreContentKey();
            if (AppState.contentKey != null &&
                AppState.contentKey.length() > 0) {
                // An absent or empty key is sent as the empty string.
                a_reqPacket.contentKey = AppState.contentKey;
            }
            else {
                a_reqPacket.contentKey = "";
            }

            a_reqPacket.itemCount = AppState.itemCount;
            a_reqPacket.itemOffset = AppState.itemOffset;
            a_reqPacket.itemsPerPage = AppState.getItemsPerPage();
            a_reqPacket.listType = AppState.listType;

            a_reqPacket.modeInfo = AppState.getModeInfo(AppState.defaultMode);
            a_reqPacket.protocolVersion = 5;
            a_reqPacket.supportFlag = 1;
            a_reqPacket.skinVersion = AppState.getSkinVersion();

            // -1 (no skin) is sent as 0. The hot-words and notice versions below, 0 when unset,
            // follow the same rule.
            if ( -1 == a_reqPacket.skinVersion) {
                a_reqPacket.skinVersion = 0;
            }

            a_reqPacket.hotWordsVersion = this.store.getInt(524295);
            if ( -1 == a_reqPacket.hotWordsVersion) {
                a_reqPacket.hotWordsVersion = 0;
            }

            a_reqPacket.noticeVersion = this.store.getInt(524297);

            if (a_reqPacket.noticeVersion == -1) {
                a_reqPacket.noticeVersion = 0;
            }

            // A fixed 21-byte capability vector with entries 0, 6 to 11 and 20 set to 1, eight in
            // all; the rest stay 0.
            a_reqPacket.capabilities = new byte[21];

            a_reqPacket.capabilities[0] = 1;
            for (int nIndex = 6; nIndex <= 11; ++nIndex) {
                a_reqPacket.capabilities[nIndex] = 1;
            }

            a_reqPacket.capabilities[20] = 1;

            a_reqPacket.noticeStamp = this.store.getInt(524319);

            byte[] tmpByte = null;
            int buffer = 0;

            if (AppConfig.edition == 1) {
                tmpByte = Preferences.getLinkStore().
                    getBytes(65566);
            }
            else if (AppConfig.edition == 11) {
                tmpByte = Preferences.getLinkStore().
                    getBytes(65567);
            }
            DataStream stream;
            // The stored quick-links version, read from field 1, is sent only when it is present
            // and nonzero; otherwise the field keeps its default.
            if (tmpByte != null &&
                (buffer =
                 (int) (stream = new DataStream(tmpByte, 0)).readNumber(1, false)
                 ) != 0) {
                a_reqPacket.quickLinksVersion = buffer;
            }
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * state is replaced before anything can fail. Any exception drops the request silently.
     */
    public final void sendRequest(int state, byte arr_state) {
        this.state = arr_state;
        try {
            UpdateRequest request;
            (request = new UpdateRequest()).requestFlags = state;
            // These device and build fields go into every request, whatever the flags.
            request.deviceId = AppState.getDeviceId();
            request.productId = AppState.productId;
            request.userAgent = AppState.getUserAgent();
            request.channelId = AppState.getChannelId();
            request.buildNumber = AppState.buildNumber;
            request.platformId = AppState.platformId;
            request.screenInfo = AppState.getScreenInfo();
            request.edition = AppConfig.edition;
            // Bit 1, login: for example, a 3-byte secret gives 6 bytes, with secret bytes at even
            // positions and random ones at odd positions, encrypted with secretKey. A failure here
            // is swallowed, and the request still goes out without these fields.
            if ( (state & 1) == 1) {
                try {
                    Random random = new Random();
                    // interleave the client secret with random padding bytes
                    byte[] array = new byte[AppState.clientSecret.length << 1];
                    for (int i = 0; i < AppState.clientSecret.length; ++i) {
                        array[i << 1] = AppState.clientSecret[i];
                        array[ (i << 1) + 1] = (byte) Math.abs(random.nextInt());
                    }
                    request.encryptedSecret = new Encryptor().encrypt(array, AppState.secretKey);
                    request.secretType = 0;
                    request.pageData = AppState.defaultPageData;
                }
                catch (Exception ex) {

                    // do nothing
                }
            }

            // Bit 4 delegates to fillRequest, which also sets state.
            if ( (state & 4) == 4) {
                this.fillRequest(request, arr_state);
            }

            if ( (state & 8) == 8) {
                try {
                    UpdateResponse splash;
                    if ( (splash = AppState.getSplashInfo()) !=
                        null) {
                        request.splashId = splash.splashId;
                        request.splashVersion = splash.splashVersion;
                    }
                }
                catch (Exception ex) {}

            }

            // Bit 32 builds a query string from the night-mode preference, multi_lang (0 for
            // edition 1, 1 for edition 11) and any extra parameters. For example, preference 1,
            // edition 11 and extras a=b give nightmode=1&multi_lang=1&a=b. The extras are cleared
            // after use, so they are sent once.
            if ( (state & 32) == 32) {
                StringBuffer stringBuffer;
                (stringBuffer = new StringBuffer()).append("nightmode=").append(Preferences.
                    getInstance().getInt(65538));
                if (AppConfig.edition == 1) {
                    stringBuffer.append("&multi_lang=").append(0);
                }
                else if (AppConfig.edition == 11) {
                    stringBuffer.append("&multi_lang=").append(1);
                }

                String extraParams;
                if (!(extraParams = Dialogs.getExtraParams()).trim().equals("")) {
                    stringBuffer.append("&").append(extraParams);
                }

                request.extraParams = stringBuffer.toString();

                Dialogs.clearExtraParams();
            }

            if ( (state & 16) == 16) {
                attachPageData(request);
            }

            if ( (state & 64) == 64) {
                request.siteListVersion = AppState.siteListVersion;
            }

            // Bit 128 asks for two fixed files with their current versions; since both names are
            // always added, fileListEmpty ends up 0.
            if ( (state & 128) == 128) {
                UpdateRequest ourPacket = request;
                request.fileNames.addElement("kjava_icons.zip");
                ourPacket.fileNames.addElement("qqbrowser.cfg");
                
                ourPacket.fileVersions.addElement(AppState.getFileVersion("kjava_icons.zip"));
                ourPacket.fileVersions.addElement(AppState.getFileVersion("qqbrowser.cfg"));
                if (ourPacket.fileNames.size() > 0) {
                    ourPacket.fileListEmpty = 0;
                }
                else {
                    ourPacket.fileListEmpty = 1;
                }
            }

            // The request is serialized, encrypted with requestKey and wrapped as a getLite call
            // to servant lite under key cb.
            DataStream dataStream2 = new DataStream();
            request.writeTo(dataStream2);
            byte[] byteArray = dataStream2.toByteArray();

            byte[] array4;

            array4 = new Encryptor().encrypt(byteArray,
                AppState.requestKey);
            byte[] message;

            if ( (message = encodeMessage("getLite", ByteUtils.nextRequestId(), "lite",
                "cb", array4)) != null &&
                message.length > 0) {
                // A fresh id from nextRequestId tags the HTTP request as its key.
                String requestTag = String.valueOf(ByteUtils.nextRequestId());

                byte[] dataArray = message;
                int parmFlag = state;
                String strValue = requestTag;
                UpdateManager updateManager = this;
                String serverUrl = AppState.getServerUrl("9");
                int parmRequestId = 100;

                HttpRequest httpRequest = new HttpRequest(parmRequestId, serverUrl, dataArray);
                HttpRequest pHttpRequest = httpRequest;
                httpRequest.method = "POST";
                pHttpRequest.priority = 5;
                pHttpRequest.putHeader("Content-Type",
                               "text/xml");
                
                pHttpRequest.quiet = true;
                pHttpRequest.binaryBody = true;
                pHttpRequest.key = strValue;
                // The flags travel with the request so that handleReply and onRequestFailed can
                // read them back.
                pHttpRequest.flags = parmFlag;
                                
                // handleResponseData applies home content only when it matches the current edition.
                pHttpRequest.edition = AppConfig.edition;
                
                // Every request without bit 1 is marked keepAlive; handleReply passes this to
                // handleResponseData, which saves content only then.
                if ((parmFlag & 1) != 1) {
                    httpRequest.keepAlive = true;
                }
                // With no connection, the request is built and then dropped.
                if (updateManager.connection != null) {
                    updateManager.connection.execute(httpRequest);
                }
            }
        }
        
        catch (Exception ex) {
            return;
        }
    }

    /**
     * A manual update check: its flags are exactly 2, which is what lets the latest-version
     * message and the update error appear.
     */
    public final void checkUpdate() {
        this.sendRequest(2, AppState.defaultMode);
    }

    /**
     * Returns null instead of throwing when encoding fails, and sendRequest then sends nothing.
     */
    private static byte[] encodeMessage(String funName, int reqId, String moduleId,
                                        String contentKey,
                                        Object contentValue) {
        byte[] value;
        try {
            RpcBuffer rpcBuffer;
            (rpcBuffer = new RpcBuffer())
                .setFunctionName(funName);
            rpcBuffer.setRequestId(reqId);
            rpcBuffer.setServantName(moduleId);
            rpcBuffer.put(contentKey,
                         contentValue);
            value = rpcBuffer.encode();
        }
        catch (Exception ex) {
            value = null;
        }
        return value;
    }

    /**
     * Shows the error only when the handled request had flags of exactly 2, so automatic checks
     * fail silently; in that case downloadUrl is also cleared.
     */
    private void showUpdateError() {
        if (this.requestFlags == 2) {
            this.ui.showMessage(ResourceText.get("qtj_chkupdt_err"), 3, Dialogs.noAction);
            this.display.repaint();
            this.downloadUrl = null;
        }
    }

    /** Shows a notice from the update server. */
    final void showNotice(String content) {
        this.ui.showMessage(content, 1, Dialogs.noAction);
    }

    public final void clearDownloadUrl() {
        this.downloadUrl = null;
    }

    /**
     * Called by the HTTP client when a request fails.
     */
    public final void onRequestFailed(int errorCode, HttpRequest failedRequest, String responseMessage) {
        // The failing request's flags decide the outcome: 111, the mask sent by markPending,
        // resets liteStatus to 0, a manual update check shows the error, and any other mask is
        // ignored.
        this.requestFlags = failedRequest.flags;
        if (this.requestFlags == 111) {
            AppState.liteStatus = 0;
            return;
        }
        else if (this.requestFlags == 2) {
            this.showUpdateError();
            return;
        }
    }

    public final void onResponseData(int requestId, HttpRequest responseRequest, Vector responseData) {}

    /**
     * Sets liteStatus to 1 and sends mask 111, which sets bits 1, 2, 4, 8, 32 and 64: login,
     * update check, content, splash, extra parameters and site list in one request. A successful
     * reply sets liteStatus to 2, and a failure sets it to 0.
     */
    public final void markPending() {
        AppState.liteStatus = 1;
        this.sendRequest(111, AppState.defaultMode);
    }

    /**
     * True only when all three token entries written by a login reply are stored.
     */
    public final boolean hasPendingUpdate() {
        if (null != this.store.getBytes(524303) &&
            null != this.store.getBytes(524304) &&
            null != this.store.getBytes(524305)) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the site list when the reply's version differs from the current one, interleaving
     * patterns and replacements into pairs. For example, patterns [a, b] and replacements [x, y]
     * give a, x, b, y, saved as lines each ending in CRLF. The list, version and format 2 are
     * written under an edition-specific key triple. A failed write or any exception resets the
     * site list, including one thrown by a replacements vector shorter than the patterns. Editions
     * other than 1 and 11 update memory only.
     */
    private static void storeSiteList(UpdateResponse response) {
        Vector patternList = response.sitePatterns;
        Vector replacementList = response.siteReplacements;
        if (AppState.siteListVersion != response.siteListVersion) {
            try {
                Vector siteList = new Vector(patternList.size() << 1);
                for (int i = 0; i < patternList.size(); ++i) {
                    siteList.addElement(patternList.elementAt(i));
                    siteList.addElement(replacementList.elementAt(i));
                }
                AppState.siteList = siteList;
                AppState.siteListVersion = response.siteListVersion;
                byte[] versionBytes = new byte[4];
                ByteUtils.writeInt(versionBytes, 0, AppState.siteListVersion);
                StringBuffer tmpBuffer = new StringBuffer();
                for (int i = 0; i < siteList.size(); ++i) {
                    tmpBuffer.append(siteList.elementAt(i));
                    tmpBuffer.append("\r\n");
                }
                byte[] listBytes = ByteUtils.toUtf8Bytes(tmpBuffer.toString());
                AppState.siteListFormat = 2;
                byte[] formatBytes = new byte[4];
                ByteUtils.writeInt(formatBytes, 0, AppState.siteListFormat);

                switch (AppConfig.edition) {
                    case 11:
                        if (! (Preferences.getInstance().putBytes(524347, listBytes) &&
                               Preferences.getInstance().putBytes(524348, versionBytes) &&
                               Preferences.getInstance().putBytes(524349, formatBytes))) {
                            AppState.resetSiteList();
                        }
                        break;

                    case 1:
                        if (! (Preferences.getInstance().putBytes(524344, listBytes) &&
                               Preferences.getInstance().putBytes(524345, versionBytes) &&
                               Preferences.getInstance().putBytes(524346, formatBytes))) {
                            AppState.resetSiteList();
                        }
                        break;

                    default:
                        break;
                }
            }
            catch (Exception ex) {
                AppState.resetSiteList();
            }
        }
    }
}
