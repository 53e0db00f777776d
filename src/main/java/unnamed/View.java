package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The screen that shows a Browser: it draws, asks the user and runs what the page cannot do by
 * itself (calls, messages, the system text editor, downloads).
 */
public interface View {

	public void onPageCommitted();

	public void paintOverlay();

	/** Focus or scroll reached the start of the page. */
	public void onScrollEnd();

	public void repaintArea(int x, int y, int width, int height);

	public void repaint();

	public void showAlert(String message, boolean flag);

	public void showWarning(String message);

	public void showError(String message);

	/** Returns true when the user agrees to open url. */
	public boolean confirmOpen(String url);

	public void activateObject();

	/** Returns true when the view handles input on a login field itself. */
	public boolean handleLoginInput();

	/** Returns true when the view takes over the submit of a filled-in login. */
	public boolean login(String user, String password);

	public void dial(String number);

	public void sendSms(String address, String body);

	public void editText(String title, String value, boolean password, String format, int maxLength);

	public void openInputPanel();

	public void openFileSelector();

	public void onStateChange(int event, Vector items);

	public void onLoadError(int event, String message);

	/** code 0 means the file was written; name is the file name without its folder. */
	public void onDownloadFinished(int code, String name);

	public void onPageInfo(int code, String message);

	public void onSelectionStart();

	/** Content that is not a page. */
	public void onDownload(String uri, String url, String mimeType, Hashtable extra);

	public void onMessage(String key, String message);
}
