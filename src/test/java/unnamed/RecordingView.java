package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** What a Browser asked of its screen, for the tests that drive a Browser without the MIDlet. */
final class RecordingView implements View {
    String alert;
    boolean acceptLogin;
    String login;
    public void onPageCommitted() {}
    public void paintOverlay() {}
    public void onScrollEnd() {}
    public void repaintArea(int x, int y, int width, int height) {}
    int repaints;
    public void repaint() { repaints++; }
    public void showAlert(String message, boolean flag) { alert = message; }
    public void showWarning(String message) { alert = message; }
    public void showError(String message) { alert = message; }
    public boolean confirmOpen(String url) { return false; }
    public void activateObject() {}
    public boolean handleLoginInput() { return false; }
    public boolean login(String user, String password) { login = user + "/" + password; return acceptLogin; }
    public void dial(String number) {}
    public void sendSms(String address, String body) {}
    public void editText(String title, String value, boolean password, String format, int maxLength) {}
    public void openInputPanel() {}
    public void openFileSelector() {}
    public void onStateChange(int event, Vector items) {}
    public void onLoadError(int event, String message) {}
    public void onDownloadFinished(int code, String name) {}
    public void onPageInfo(int code, String message) {}
    public void onSelectionStart() {}
    public void onDownload(String uri, String url, String mimeType, Hashtable extra) {}
    public void onMessage(String key, String message) {}
}
