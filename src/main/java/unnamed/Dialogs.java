package unnamed;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the application host the screens report to: messages, pages to open, downloads
 * to queue. The int constants are the kinds a MessageBox is opened with; each kind decides what a
 * confirmation does (ScreenManager.onCommand).
 */
public class Dialogs extends MIDlet {

    public static final int TYPE_ALERT = 0;
    public static final int TYPE_CONFIRM = 1;
    public static final int errorNotice = 2;
    public static final int noAction = 3;
    public static final int deleteConfirm = 4;
    public static final int restartConfirm = 5;
    public static final int optionalUpdateAction = 6;
    public static final int forcedUpdateAction = 7;

    /** The address the home page is shown under. */
    public static final String HOME_URL = "webapp://homepage/";

    /** Set by DownloadTask.setListener: 3 no space, 4 error, 5 unsupported, 6 security exception. */
    public static int downloadStatus;

    private static String extraParams = "";
    private static Dialogs instance;

    /** The browser screen. */
    public ScreenManager notifier;
    private DisplayCanvas canvas;

    public static void trace(String message) {
    }

    /**
     * New quick links from the update server (the options menu reads them from the store): the
     * home page is shown again when it is on screen and no other page is loading.
     */
    public static void updateQuickLinks(Vector links) {
        if (instance != null && instance.homeAsked()) {
            instance.showHome();
        }
    }

    /** Never null. */
    public static String getExtraParams() {
        return extraParams;
    }

    public static void clearExtraParams() {
        extraParams = "";
    }

    protected void startApp() {
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        instance = this;
        GlobalConfig.load();
        AppState.getInstance();
        Preferences.getInstance();
        HttpClient client = HttpClient.getInstance();
        RequestDispatcher.getInstance();
        canvas = new DisplayCanvas(Display.getDisplay(this));
        notifier = new ScreenManager(this);
        UpdateManager.instance = new UpdateManager(canvas, client, this);
        canvas.setScreen(notifier);
        showHome();
        UpdateResponse splash = AppState.getSplashInfo();
        if (splash != null) {
            canvas.showSplash(splash.splashData);
        }
        UpdateManager.instance.markPending();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        DownloadManagerScreen.saveTasks();
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * The home page: the content stored from the update server, else the one in the jar.
     */
    public void showHome() {
        byte[] page = AppState.getContent();
        if (page == null || page.length == 0) {
            page = ResourceText.read("/home.wml");
        }
        notifier.browser.restoreDoc(page);
    }

    /**
     * Hands url to the phone (call, message, install); false when it cannot.
     */
    public boolean callPlatform(String url) {
        try {
            if (platformRequest(url)) {
                exit();
            }
            return true;
        } catch (ConnectionNotFoundException e) {
            notifier.showError(url);
            return false;
        }
    }

    public void install(String url) {
        if (url != null) {
            callPlatform(url);
        }
    }

    public void openUrl(String url, boolean newWindow) {
        notifier.closeTop();
        notifier.load(AppState.rewriteUrl(WebResources.normalize(url, 0)));
    }

    public void openPage(int mode, String title, String url) {
        openUrl(url, false);
    }

    /**
     * The source of the shown page, for saving it.
     */
    public byte[] getPageData(int resourceId) {
        return notifier.browser.getPageBytes();
    }

    /**
     * Queues a download from the save-as screen (kind 6), which closes, and shows the manager.
     */
    public void addTask(int kind, DownloadTask task) {
        notifier.closeTop();
        notifier.openDownloads().addTask(task);
    }

    public void showMessage(String message, int style, int action) {
        notifier.dialog = new MessageBox(canvas, message, style, action, true);
        canvas.refresh();
    }

    /**
     * Home-page content from the update server, shown when the home page is on screen and no
     * other page (the help page of the first login) is loading; else kept for Back and Reload.
     */
    public void showContent(byte[] content) {
        if (homeAsked()) {
            notifier.browser.restoreDoc(content);
        } else {
            notifier.browser.keepHome(content);
        }
    }

    /** Whether the page asked for last is the home page, or none is yet. */
    private boolean homeAsked() {
        String url = notifier.browser.getEntryUrl();
        return url == null || "homepage".equals(WebResources.getHost(url));
    }

    public void refreshSiteList() {
        canvas.refresh();
    }
}
