package unnamed;

import java.util.Vector;

/**
 * The application host the screens report to: messages, pages to open, downloads to queue.
 * The int constants are the kinds a MessageBox is opened with; each kind decides what a
 * confirmation does.
 */
public class Dialogs {

    public static final int TYPE_ALERT = 0;
    public static final int TYPE_CONFIRM = 1;
    public static final int errorNotice = 2;
    public static final int noAction = 3;
    public static final int deleteConfirm = 4;
    public static final int restartConfirm = 5;
    public static final int optionalUpdateAction = 6;
    public static final int forcedUpdateAction = 7;

    /** Set by the download side: 3 no space, 4 error, 5 unsupported, 6 security exception. */
    public static int downloadStatus;

    private static String extraParams = "";

    public ScreenManager notifier;

    public static void trace(String message) {
    }

    public static void updateQuickLinks(Vector links) {
    }

    /** Never null. */
    public static String getExtraParams() {
        return extraParams;
    }

    public static void clearExtraParams() {
        extraParams = "";
    }

    public void install(String url) {
    }

    public void openUrl(String url, boolean newWindow) {
    }

    public void openPage(int mode, String title, String url) {
    }

    public byte[] getPageData(int resourceId) {
        return null;
    }

    public void addTask(int kind, DownloadTask task) {
    }

    public void showMessage(String message, int type, int action) {
    }

    public void showContent(byte[] content) {
    }

    public void refreshSiteList() {
    }
}
