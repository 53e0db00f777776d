/*
 * Shows and runs a queue of up to 50 HTTP downloads. The static tasks vector, newest first, is
 * loaded lazily from Preferences and written back by saveTasks after changes. The static listView
 * draws it and supplies the selection that menu commands, dialogs and the rename box act on. At
 * most one task is running (status 1) at a time: startNextDownload starts the oldest queued task
 * only when none is running. HttpClient callbacks then write each reply into the task's output and
 * request further ranges until the task completes or fails, and then hand over to the next queued
 * task. Replies are matched to the running request through a serial number kept in each request's
 * contentType.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Registered on HttpClient channel 3 as the listener for download replies, and as the
 * CommandListener of the details Form and the rename TextBox it shows.
 */
public final class DownloadManagerScreen extends Screen implements NetworkListener, CommandListener {
    private Dialogs controller;
    private ScreenManager manager;
    /**
     * Commands for the LCDUI details form and rename box; commandAction tells them apart with
     * equals.
     */
    private Command copyUrlCommand = new Command(ResourceText.get("otj_copy_url"), Command.SCREEN, 1);
    private Command pasteCommand = new Command(ResourceText.get("qtj_mi_paste"), Command.SCREEN, 1);
    private Command okCommand = new Command(ResourceText.get("qtj_game_ok"), Command.SCREEN, 1);
    private Command backCommand = new Command(ResourceText.get("qtj_game_back"), Command.BACK, 1);
    /**
     * Shared by every instance and null until ensureLoaded runs. Index 0 holds the newest task,
     * because addTask inserts there, and addTask keeps the size at 50 or below.
     */
    public static Vector tasks = null;
    private TextBox renameBox;
    /**
     * The task that a delete or restart confirmation acts on, fixed when the command opens the
     * dialog; removeCurrentTask and retryTask read it rather than the live selection.
     */
    public DownloadTask currentTask;
    /**
     * Five 16x16 status icons, built by loadIcons and cleared by release; an entry stays null if
     * its image failed to load.
     */
    public static Image[] icons;
    /**
     * Static so that getCurrentStatus can read it. It is replaced by a fresh TaskListView on each
     * enter, rename and reload, so a reference to an older one goes stale.
     */
    private static TaskListView listView = null;
    /**
     * Incremented for each request; its decimal text goes into the request's contentType, and
     * handleReply compares it to drop replies to older requests.
     */
    private static int requestSerial = 0;
    /**
     * The request and task in progress; the network callbacks act on these, not on whatever the
     * list has selected.
     */
    private HttpRequest currentRequest = null;
    private DownloadTask downloadingTask = null;

    public DownloadManagerScreen(Dialogs controller, String title, ScreenManager manager) {
        super(title, controller);
        this.controller = controller;
        this.manager = manager;
        this.bounds = new Rect(manager.bounds);
    }

    public final boolean isIdle() {
        return !((ScreenManager) super.owner).busy;
    }

    /**
     * Clears the whole screen in the first style colour, then lets the list draw over it; listView
     * must already exist.
     */
    public final void paint(Graphics g) {
        g.setColor(UiStyle.colors[0]);
        g.fillRect(0, 0, this.bounds.width, this.bounds.height);
        listView.paint(g);
    }

    /**
     * Key commands take the same path as menu commands, with a data value of -1.
     */
    public final void handleKey(int command) {
        onCommand(command, -1);
    }

    /**
     * Keeps the list view's bounds equal to this screen's and lays the list out again.
     */
    public final void layout(int x, int y, int width, int height) {
        this.bounds.setBounds(x, y, width, height);
        listView.setBounds(this.bounds);
        listView.refresh();
    }

    /**
     * Dispatches commands by number. 144 opens the context menu for the selected task, 171 pauses,
     * 172 and 173 ask to confirm delete and restart, 174 shows details, 181 continues, 188
     * renames, 191 goes back and 212 jumps to an end of the list. 183 to 186 are swallowed, and
     * any other number goes to the superclass.
     */
    public final void onCommand(int command, int data) {
        switch (command) {
            case 144:
                // The menu opens only when none is open, the owner is not busy and a real task is
                // selected. Otherwise control falls through into default, and the superclass gets
                // the command.
                if (super.owner.menu == null && !((ScreenManager) super.owner).busy && getCurrentStatus() != -2 && getCurrentStatus() != -1 && listView.size() > 0) {
                    currentTask = listView.getSelected();
                    super.owner.menu = new MenuList(this.canvas);
                    int selectedIndex = listView.getSelectedIndex();
                    int currentStatus = getCurrentStatus();
                    // state is the last MenuItem argument of the continue item: 0 for a paused (2)
                    // or failed (4) task, and 2 for any other status that reaches that branch.
                    int state = 2;
                    // A complete task (3) gets neither pause nor continue; a queued or running
                    // task gets pause.
                    if (currentStatus != 3) {
                        if (currentStatus == 1 || currentStatus == 0) {
                            this.owner.menu.addItem(new MenuItem(ResourceText.get("qtj_download_pause"), 171, this, 0));
                        } else {
                            if (currentStatus == 2 || currentStatus == 4) {
                                state = 0;
                            }
                            this.owner.menu.addItem(new MenuItem(ResourceText.get("otj_download_manager_download_continue"), 181, this, state));
                        }
                    }
                    // The other items pass 0 or 2 by status: delete passes 2 only for a negative
                    // status, restart passes 0 only for complete or failed tasks, rename passes 2
                    // while the task is queued or running, and details always passes 0.
                    this.owner.menu.addItem(new MenuItem(ResourceText.get("qtj_mi_del"), 172, this, currentStatus < 0 ? 2 : 0));
                    this.owner.menu.addItem(new MenuItem(ResourceText.get("otj_download_manager_again"), 173, this, (currentStatus == 3 || currentStatus == 4) ? 0 : 2));
                    this.owner.menu.addItem(new MenuItem(ResourceText.get("otj_download_manager_des"), 174, this, 0));
                    this.owner.menu.addItem(new MenuItem(ResourceText.get("otj_download_manager_task_rename"), 188, this, (currentStatus == 1 || currentStatus == 0) ? 2 : 0));
                    if (this.owner.menu.size() > 0) {
                        this.owner.menu.layout();
                        // width holds the menu's x, 20 pixels in from the right edge. y starts at
                        // the selected row's top on screen: topOffset 30, selected index 5, scroll
                        // offset 2 and row height 40 give 30 + 3 * 40 = 150.
                        int width = (this.canvas.getWidth() - this.owner.menu.getWidth()) - 20;
                        int y = Widgets.topOffset + ((selectedIndex - listView.getScrollOffset()) * listView.itemHeight);
                        // On the first row the menu is pushed down by half a row.
                        if (selectedIndex == 0) {
                            y += listView.itemHeight / 2;
                        }
                        // A menu that would run past the bottom margin is lifted so that it ends
                        // there: clip height 320, margin 40 and menu height 200 turn y = 150 into
                        // 280 - 200 = 80.
                        if (y + this.owner.menu.getHeight() > (this.canvas.getClipRect().height - Widgets.bottomMargin)) {
                            y = (this.canvas.getClipRect().height - Widgets.bottomMargin) - this.owner.menu.getHeight();
                        }
                        this.owner.menu.setPosition(width, y);
                        this.canvas.refresh();
                    }
                    return;
                }
            // Reached both for unknown commands and when the menu conditions above fail.
            default:
                super.onCommand(command, data);
                return;
            case 171:
                listView.stop();
                return;
            case 172:
                // With no selection or a placeholder (-1 or -2), the command is dropped. Otherwise
                // the confirmation is attached only when the current screen is a DialogScreen.
                if (!(getCurrentStatus() == -2 || getCurrentStatus() == -1)) {
                    currentTask = listView.getSelected();
                    Screen current = this.canvas.getCurrent();
                    if (current instanceof DialogScreen) {
                        ((DialogScreen) current).dialog = new MessageBox(this.canvas, ResourceText.get("otj_download_manager_delete_info"), 6, Dialogs.deleteConfirm, true, ResourceText.get("otj_download_manager_task_delete_tip"));
                        this.canvas.refresh();
                    }
                    return;
                }
                break;
            case 173:
                // currentTask is set before the confirmation, so retryTask later restarts this
                // task even if the selection has moved.
                currentTask = listView.getSelected();
                Screen currentScreen = this.canvas.getCurrent();
                if (currentScreen instanceof DialogScreen) {
                    ((DialogScreen) currentScreen).dialog = new MessageBox(this.canvas, ResourceText.get("otj_download_manager_download_again"), 1, Dialogs.restartConfirm, true);
                    return;
                }
                break;
            case 174:
                DownloadTask selectedTask = listView.getSelected();
                Form form = new Form(ResourceText.get("otj_download_manager_des"));
                // Each line is a ResourceText label followed by a value. Only a complete task (3)
                // gets the complete state text; every other status shows the continue text.
                String nameLine = new StringBuffer().append(ResourceText.get("qtj_download_filename")).append(selectedTask.fileName).toString();
                String urlLine = new StringBuffer().append(ResourceText.get("qtj_download_file_url")).append(":").append(selectedTask.url).toString();
                String pathLine = new StringBuffer().append(ResourceText.get("qtj_download_local_url")).append(":").append(selectedTask.localPath).toString();
                String stateText = ResourceText.get("qtj_download_file_state_continue");
                if (selectedTask.status == 3) {
                    stateText = ResourceText.get("qtj_download_file_state_complete");
                }
                String stateLine = new StringBuffer().append(ResourceText.get("qtj_download_file_state")).append(":").append(stateText).toString();
                String totalLine = new StringBuffer().append(ResourceText.get("qtj_download_total_size")).append(":").append(selectedTask.totalSize).append(" B").toString();
                // The downloaded count is capped at the total: 1200 bytes received of a 1000-byte
                // total show as 1000.
                String downloadedLine = new StringBuffer().append(ResourceText.get("qtj_download_downloaded_size")).append(":").append(selectedTask.totalSize < selectedTask.downloaded ? selectedTask.totalSize : selectedTask.downloaded).append(" B").toString();
                String resumeLine = new StringBuffer().append(ResourceText.get("qtj_download_supprort_last_download")).append(ResourceText.get("qtj_download_supprort_server_support")).toString();
                form.append(nameLine);
                form.append(urlLine);
                form.append(pathLine);
                form.append(stateLine);
                form.append(totalLine);
                form.append(downloadedLine);
                form.append(resumeLine);
                form.addCommand(this.backCommand);
                form.addCommand(this.copyUrlCommand);
                // This screen handles the form's back and copy-URL commands in commandAction.
                form.setCommandListener(this);
                this.canvas.show(form);
                return;
            case 181:
                resumeCurrentTask();
                return;
            case 183:
                return;
            case 184:
                return;
            case 185:
                return;
            case 186:
                return;
            case 188:
                DownloadTask downloadTask = listView.getSelected();
                // The box limit is the name's length plus 100 (just 100 with no name), so the
                // current name fits as the initial text with room to grow; a TextBox rejects
                // initial text longer than its limit.
                int maxSize = 100;
                if (downloadTask.fileName != null) {
                    maxSize = 100 + downloadTask.fileName.length();
                }
                this.renameBox = null;
                this.renameBox = new TextBox(ResourceText.get("otj_download_manager_task_rename"), downloadTask.fileName, maxSize, 0);
                this.renameBox.addCommand(this.okCommand);
                this.renameBox.addCommand(this.backCommand);
                this.renameBox.addCommand(this.pasteCommand);
                this.renameBox.setCommandListener(this);
                // The ok, back and paste commands come back through commandAction.
                this.canvas.show(this.renameBox);
                return;
            case 191:
                this.canvas.goBack();
                return;
            case 212:
                // Index 0 jumps to the top; any other index jumps to the bottom.
                if (listView.getSelectedIndex() == 0) {
                    listView.scrollToTop();
                    return;
                } else {
                    listView.scrollToBottom();
                    return;
                }
        }
    }

    /**
     * Each entry builds a new list view over the loaded tasks and takes HttpClient channel 3, so
     * download replies reach this screen. The list starts at this screen's y, but at x 0.
     */
    public final void onEnter(EnterParams enterParams) {
        ensureLoaded();
        listView = new TaskListView(this);
        Rect bounds = new Rect(0, this.bounds.y, this.bounds.width, this.bounds.height);
        listView.setBounds(bounds);
        HttpClient.getInstance().registerListener((byte) 3, this);
        super.onEnter(enterParams);
        Platform.theme().setBusy(false);
        super.header.setFlag(true);
    }

    /**
     * Returns true when the event was consumed; anything not consumed goes to the superclass.
     */
    public final boolean onEvent(InputEvent event) {
        int relativeY = event.y - this.bounds.y;
        // Pointer events (type 260 and up) are always consumed. Only those above the list's bottom
        // edge reach the list, with y made relative to this screen; relativeY is taken before y is
        // overwritten.
        if (event.getType() >= 260) {
            if (event.y < listView.height + Widgets.topOffset) {
                event.y = relativeY;
                listView.handlePointer(event);
            }
            return true;
        }
        boolean handleKey;
        InputEvent inputEvent = event;
        DownloadManagerScreen screen = this;
        handling: {
            // Only type 257 is treated as a key here; other types go to the superclass.
            if (inputEvent.getType() != 257) {
                handleKey = false;
                break handling;
            }
            // A command key with tasks listed and an idle owner asks to delete the selection
            // (172), and while the owner is busy it sends 53 to the owner instead. With an empty
            // list and an idle owner it carries on like any other key.
            if (screen.canvas.isCommandKey(inputEvent.x)) {
                if (!((ScreenManager) screen.owner).busy && listView.size() > 0) {
                    screen.onCommand(172, -1);
                    handleKey = true;
                    break handling;
                }
                if (((ScreenManager) screen.owner).busy) {
                    screen.owner.onCommand(53, -1);
                    handleKey = true;
                    break handling;
                }
            }
            // The action comes from x, or from y when x maps to nothing (-1).
            int keyAction = UiStyle.keyAction(inputEvent.x);
            if (keyAction == -1) {
                keyAction = UiStyle.keyAction(inputEvent.y);
            }
            // navigation keys at the top of the list (or on an empty list) leave the list
            boolean resetSelection = false;
            boolean checkBusy = false;
            switch (keyAction) {
                // Actions 2 and 10 are swallowed.
                case 2:
                case 10:
                    handleKey = true;
                    break handling;
                // checkBusy sends these keys to the superclass while the owner is busy, instead of
                // moving the list.
                case 19:
                case 21:
                    checkBusy = true;
                    break;
                case 20:
                case 23:
                case 25:
                    if (listView.size() != 0 && listView.getSelectedIndex() > 0) {
                        checkBusy = true;
                    } else {
                        resetSelection = true;
                    }
                    break;
                case 22:
                    if (listView.size() == 0 || listView.getSelectedIndex() == 0) {
                        resetSelection = true;
                    } else {
                        checkBusy = true;
                    }
                    break;
                default:
                    break;
            }
            // Leaving the list puts the selection back on the first row and makes the owner busy,
            // so isIdle now returns false and the menu key no longer opens the menu.
            if (resetSelection) {
                listView.setSelectedIndex(0);
                screen.enterBusyState(true);
                screen.hideScreen();
                handleKey = true;
                break handling;
            }
            if (checkBusy && ((ScreenManager) screen.owner).busy) {
                handleKey = false;
                break handling;
            }
            // The menu key opens the menu only when no menu is open and the owner is idle;
            // otherwise the key goes to the superclass.
            if (UiStyle.keyAction(inputEvent.x) == 144) {
                if (screen.owner.menu == null && screen.isIdle()) {
                    screen.onCommand(144, -1);
                    handleKey = true;
                } else {
                    handleKey = false;
                }
            } else {
                // Every other key goes to the list, and the superclass gets it if the list
                // declines.
                handleKey = listView.handleKey(inputEvent);
            }
        }
        return handleKey ? true : super.onEvent(event);
    }

    /**
     * Acts only while this screen is the top of its ScreenManager, so download callbacks that
     * arrive while another screen is shown stop here.
     */
    public final void hideScreen() {
        if (((ScreenManager) super.owner).getTop() == this) {
            super.hideScreen();
        }
    }

    /**
     * May be called before the screen was ever opened, so attach loads the list first. At 50 tasks
     * the last, oldest one is dropped before the new task goes in at index 0; canAddTask tells
     * callers whether that oldest task is finished. The new task is selected, and
     * startNextDownload starts the oldest queued task if none is running.
     */
    public final void addTask(DownloadTask downloadTask) {
        attach();
        if (tasks.size() == 50) {
            tasks.removeElementAt(tasks.size() - 1);
        }
        tasks.insertElementAt(downloadTask, 0);
        saveTasks();
        TaskListView.dirty = true;
        listView.setTasks(tasks);
        listView.setSelectedIndex(0);
        startNextDownload();
    }

    /**
     * Loads the list and takes the download channel, so a task added before the screen was ever
     * opened runs too.
     */
    private void attach() {
        ensureLoaded();
        if (listView == null) {
            listView = new TaskListView(this);
        }
        HttpClient.getInstance().registerListener((byte) 3, this);
    }

    /**
     * Full at 50 or more, the same limit that addTask and canAddTask use; tasks must already be
     * loaded.
     */
    public static boolean isTaskListFull() {
        return tasks.size() >= 50;
    }

    /**
     * Sends another request for a task that is not complete; handleReply and onRequestFailed call
     * it to continue or to retry. Tasks with a total of 307200 bytes or less, or an unknown total,
     * get no range header.
     */
    private void startDownload(DownloadTask downloadTask) {
        if (!downloadTask.isComplete()) {
            HttpRequest request = new HttpRequest(56, downloadTask.url, null);
            // large files are fetched in chunks of 307200 bytes
            if (downloadTask.totalSize > 307200) {
                String range;
                // With a 1000000-byte total, 0 downloaded gives bytes=0-307200. At 921600
                // downloaded it gives bytes=921600-1000000, because 921600 + 307200 is not below
                // the total.
                if (downloadTask.downloaded + 307200 < downloadTask.totalSize) {
                    range = new StringBuffer().append("bytes=").append(downloadTask.downloaded).append("-").append(downloadTask.downloaded + 307200).toString();
                } else {
                    range = new StringBuffer().append("bytes=").append(downloadTask.downloaded).append("-").append(downloadTask.totalSize).toString();
                }
                request.putHeader("range", range);
            }
            request.method = downloadTask.method;
            request.secure = true;
            request.retries = 1;
            // A fresh serial goes into contentType, so handleReply can tell this request's replies
            // from older ones.
            requestSerial++;
            request.contentType = new StringBuffer().append(requestSerial).append("").toString();
            request.putHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
            // Referer is sent only when it holds non-blank text.
            if (!(downloadTask.referer == null || downloadTask.referer.trim().equals(""))) {
                request.putHeader("Referer", downloadTask.referer);
            }
            this.currentRequest = request;
            this.downloadingTask = downloadTask;
            HttpClient.getInstance().execute(request);
        }
    }

    /**
     * Only saves while a task is running (1). Otherwise it takes the oldest queued task (0), marks
     * it running, cancels the previous downloadingTask if that is a different task and sends the
     * first request. The task's file is opened fresh in mode 0 and resumed in any other mode;
     * saveTasks runs on every path.
     */
    public final void startNextDownload() {
        DownloadTask nextTask = findTaskByStatus(1);
        if (nextTask == null) {
            nextTask = findTaskByStatus(0);
            if (nextTask != null) {
                nextTask.status = 1;
                if (!(this.downloadingTask == nextTask || this.downloadingTask == null)) {
                    this.downloadingTask.cancel();
                }
                HttpRequest request = new HttpRequest(56, nextTask.url, null);
                // Ranges are sent only for resumable tasks. Above 307200 bytes the chunk rule of
                // startDownload applies; a smaller file already part done gets an open range such
                // as bytes=5000- for the rest.
                if (nextTask.resumable) {
                    String range;
                    if (nextTask.totalSize > 307200) {
                        if (nextTask.downloaded + 307200 < nextTask.totalSize) {
                            range = new StringBuffer().append("bytes=").append(nextTask.downloaded).append("-").append(nextTask.downloaded + 307200).toString();
                        } else {
                            range = new StringBuffer().append("bytes=").append(nextTask.downloaded).append("-").append(nextTask.totalSize).toString();
                        }
                        request.putHeader("range", range);
                    } else if (nextTask.downloaded > 0) {
                        request.putHeader("range", new StringBuffer().append("bytes=").append(nextTask.downloaded).append("-").toString());
                    }
                }
                request.method = nextTask.method;
                request.secure = true;
                request.retries = 1;
                requestSerial++;
                request.contentType = new StringBuffer().append(requestSerial).append("").toString();
                request.putHeader("Content-Length", "0");
                request.putHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
                if (!(nextTask.referer == null || nextTask.referer.trim().equals(""))) {
                    request.putHeader("Referer", nextTask.referer);
                }
                this.currentRequest = request;
                this.downloadingTask = nextTask;
                if (nextTask.mode == 0) {
                    nextTask.open(null);
                } else {
                    nextTask.resume();
                }
                HttpClient.getInstance().execute(request);
            }
        }
        saveTasks();
    }

    /**
     * Scans from the end, where the oldest tasks sit, so queued tasks run first in, first out.
     * Placeholders (-1, -2) never match, and null means nothing matched.
     */
    private static DownloadTask findTaskByStatus(int status) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            DownloadTask downloadTask = (DownloadTask) tasks.elementAt(i);
            if (!(downloadTask.status == -1 || downloadTask.status == -2 || downloadTask.status != status)) {
                return downloadTask;
            }
        }
        return null;
    }

    /**
     * A running task is first marked paused (2) and its request aborted. Then any task that is not
     * complete is cancelled; its file is removed when deleteFile is set.
     */
    public final void removeCurrentTask(boolean deleteFile) {
        if (currentTask.status == 1) {
            currentTask.status = 2;
            cancelRequest();
        }
        if (currentTask.status != 3) {
            currentTask.cancel();
        }
        if (deleteFile) {
            FileOps.removeFile(currentTask.fileName, currentTask.localPath);
        }
        // isAnimating is sampled before removeSelected; when it was true, the selection moves to
        // the last remaining row.
        boolean isAnimating = listView.isAnimating();
        listView.removeSelected();
        saveTasks();
        if (isAnimating) {
            listView.setSelectedIndex(listView.size() - 1);
        }
        // The queue moves on only when no task is still running; a deleted running task was set to
        // paused above, so its slot passes to the next queued task.
        if (findTaskByStatus(1) == null) {
            startNextDownload();
        }
        // The rebuilt list keeps the current selection index.
        reloadTaskList(2, listView.getSelectedIndex());
        hideScreen();
    }

    /**
     * Sets the owner busy and puts it in state 3; isIdle, the menu and the command-key checks in
     * onEvent all read this flag.
     */
    private void enterBusyState(boolean busy) {
        ((ScreenManager) super.owner).busy = true;
        ((ScreenManager) super.owner).setState(3);
    }

    /**
     * Returns -1 when nothing is selected, the same value a placeholder task has, so callers test
     * both with one check. listView must exist.
     */
    public static int getCurrentStatus() {
        return listView.getSelected() == null ? -1 : listView.getSelected().status;
    }

    /**
     * Restarts currentTask. A complete or failed task loses its file and byte count and starts
     * again from byte 0; a task in any other status keeps its downloaded count. The retry count is
     * reset, so onRequestFailed allows 3 more tries, and the task is queued: it starts now only if
     * no other task is running.
     */
    public final void retryTask() {
        DownloadTask downloadTask = this.currentTask;
        switch (downloadTask.status) {
            case 3:
            case 4:
                FileOps.removeFile(downloadTask.fileName, downloadTask.localPath);
                downloadTask.downloaded = 0;
                break;
        }
        downloadTask.retryCount = 0;
        downloadTask.status = 0;
        startNextDownload();
        reloadTaskList(1, 0);
    }

    /**
     * Aborts only the latest request, and does nothing before the first one.
     */
    public final void cancelRequest() {
        if (this.currentRequest != null) {
            this.currentRequest.abort();
        }
    }

    /**
     * Drops the icon images, which loadIcons builds again on the next onShow, and releases the
     * manager.
     */
    public final void release() {
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                icons[i] = null;
            }
            icons = null;
        }
        this.manager.release();
    }

    public final void onShow() {
        loadIcons();
        Platform.theme().setBusy(false);
    }

    /**
     * Queues the selected task again (status 0). It starts at once only if no task is running;
     * otherwise it waits its turn.
     */
    public final void resumeCurrentTask() {
        DownloadTask downloadTask = listView.getSelected();
        if (downloadTask != null) {
            downloadTask.status = 0;
            startNextDownload();
        }
    }

    /**
     * Below 50 tasks there is always room. At 50, addTask would drop the last, oldest task, so
     * adding is refused while that task is queued, running or paused; a task in any other status
     * may be dropped.
     */
    public static boolean canAddTask() {
        if (tasks.size() < 50) {
            return true;
        }
        DownloadTask downloadTask = (DownloadTask) tasks.lastElement();
        if (downloadTask.status == 2 || downloadTask.status == 1 || downloadTask.status == 0) {
            return false;
        }
        return true;
    }

    /**
     * Handles the commands of the rename TextBox and the details Form, reading the task from the
     * list's selection at this moment.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(this.okCommand)) {
            DownloadTask downloadTask = listView.getSelected();
            String string = this.renameBox.getString();
            // A name equal to the current one after trimming just closes the box.
            if (string.trim().equals(downloadTask.fileName)) {
                this.canvas.goBack();
                return;
            }
            // An invalid name shows one of two errors, one for blank names and one for other bad
            // names, and the box closes without any rename.
            if (!FileOps.isValidName(string.trim())) {
                if (string.trim().equals("")) {
                    super.owner.dialog = new MessageBox(this.canvas, ResourceText.get("otj_download_filename_invaild"), 1, Dialogs.errorNotice, true);
                } else {
                    super.owner.dialog = new MessageBox(this.canvas, ResourceText.get("otj_download_filename_error"), 1, Dialogs.errorNotice, true);
                }
                this.canvas.goBack();
                return;
            }
            // The file on disk is renamed first; the task record changes only when that succeeds.
            boolean rename = FileOps.rename(downloadTask.fileName, downloadTask.localPath, this.renameBox.getString().trim());
            if (rename) {
                // The record updated is the first one in tasks whose fileName equals the selected
                // task's, and its note is cleared.
                for (int i = 0; i < tasks.size(); i++) {
                    DownloadTask storedTask = (DownloadTask) tasks.elementAt(i);
                    if (storedTask.fileName.equals(downloadTask.fileName)) {
                        storedTask.fileName = this.renameBox.getString().trim();
                        storedTask.note = "";
                        tasks.setElementAt(storedTask, i);
                        break;
                    }
                }
                saveTasks();
                TaskListView.needsRefresh = true;
                // A new list view is built so the rows show the new name.
                listView = new TaskListView(this);
                Rect bounds = new Rect(0, Widgets.topOffset, this.bounds.width, this.bounds.height);
                listView.setBounds(bounds);
                listView.layoutItems();
            } else {
                super.owner.dialog = new MessageBox(this.canvas, ResourceText.get("otj_download_rename_error"), 1, Dialogs.errorNotice, true);
            }
            this.canvas.goBack();
        } else if (command.equals(this.backCommand)) {
            this.canvas.goBack();
        } else if (command.equals(this.copyUrlCommand)) {
            DownloadTask downloadTask = listView.getSelected();
            Clipboard.getInstance().copy(downloadTask.url);
            this.showMessage(ResourceText.get("qtj_copy_success"), false);
            this.canvas.goBack();
        } else if (command.equals(this.pasteCommand) && Clipboard.getInstance().hasContent()) {
            Clipboard.getInstance().paste(this.renameBox, this.controller);
        }
    }

    /**
     * Replaces listView with a fresh one placed below the top offset, then selects a row by mode;
     * unknown modes select the first row.
     */
    private void reloadTaskList(int mode, int index) {
        listView = new TaskListView(this);
        Rect bounds = new Rect(0, Widgets.topOffset, this.bounds.width, this.bounds.height);
        listView.setBounds(bounds);
        // only mode 2 keeps the given selection
        int selected = 0;
        switch (mode) {
            case 0:
                selected = 0;
                break;
            case 1:
                selected = 0;
                break;
            case 2:
                selected = index;
                break;
            default:
                break;
        }
        listView.setSelectedIndex(selected);
        listView.layoutItems();
        // the new list is painted at once (a task that just completed shows its new state)
        hideScreen();
    }

    /**
     * Retries the same task at most 3 times, counted on the task. After that the task is marked
     * failed (4), cancelled and the next queued task starts. An error after every byte of a known
     * total has arrived (isComplete) is ignored.
     */
    public final void onRequestFailed(int code, HttpRequest httpRequest, String message) {
        if (!this.downloadingTask.isComplete()) {
            if (this.downloadingTask.retryCount < 3) {
                this.downloadingTask.retryCount++;
                startDownload(this.downloadingTask);
                return;
            }
            this.downloadingTask.status = 4;
            this.downloadingTask.cancel();
            startNextDownload();
            hideScreen();
        }
    }

    /**
     * Code 6009 makes the task non-resumable. The request is sent again with the failed request's
     * headers, minus "range", under a new serial, so the response to the old request is ignored,
     * and the file starts again from its first byte.
     */
    public final void onResponseData(int code, HttpRequest httpRequest, Vector vector) {
        // Codes other than 6009 are ignored here.
        if (code == 6009) {
            this.downloadingTask.resumable = false;
            HttpRequest retryRequest = new HttpRequest(56, this.downloadingTask.url, null);
            Hashtable headers = httpRequest.headers;
            // Without stored headers, the new request's own headers are cleared. Otherwise the old
            // table itself, minus range, is reused with whatever else it holds.
            if (headers == null) {
                retryRequest.headers.clear();
            } else {
                headers.remove("range");
                retryRequest.headers = headers;
            }
            // the whole file comes again, so the part written so far is dropped
            this.downloadingTask.downloaded = 0;
            this.downloadingTask.open(this.downloadingTask.fileName);
            retryRequest.method = this.downloadingTask.method;
            retryRequest.secure = true;
            retryRequest.retries = 1;
            requestSerial++;
            retryRequest.contentType = new StringBuffer().append(requestSerial).append("").toString();
            retryRequest.putHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
            this.currentRequest = retryRequest;
            HttpClient.getInstance().execute(retryRequest);
        }
    }

    /**
     * Runs for each reply on channel 3. It acts only on replies whose serial matches the current
     * request, appends their data to the task's output and learns the total size from headers. It
     * then finishes the task, fails it or asks for the next chunk. Any exception is swallowed,
     * leaving the task in whatever state it reached.
     */
    public final void handleReply(HttpRequest httpRequest) {
        try {
            httpRequest.getResponse();
            byte[] data = httpRequest.response;
            // An empty reply to the current request asks again while the request is not ready and
            // the task is not complete, paused or failed.
            if (data == null || data.length == 0) {
                if (!httpRequest.ready && this.downloadingTask.status != 3 && this.downloadingTask.status != 2 && this.downloadingTask.status != 4 && httpRequest.contentType == this.currentRequest.contentType) {
                    startDownload(this.downloadingTask);
                }
                return;
            }
            if (!(this.currentRequest == null || !this.currentRequest.contentType.equals(httpRequest.contentType) || this.downloadingTask == null)) {
                // An unknown total (0) is taken from the current request's Content-Length header
                // when that parses; a missing or bad value leaves 0.
                if (this.downloadingTask.totalSize == 0) {
                    String header = this.currentRequest.getHeader("Content-Length");
                    try {
                        this.downloadingTask.totalSize = Integer.parseInt(header);
                    } catch (Exception e) {
                    }
                }
                String contentLength = this.currentRequest.getHeader("Content-Length");
                String contentRange = httpRequest.getHeader("Content-Range");
                // In mode 0 with a non-blank Content-Length, the number after the slash in
                // Content-Range wins when present: bytes 0-307200/1000000 gives 1000000. Otherwise
                // Content-Length itself is parsed, and a parse failure keeps the old total.
                if (!(contentLength == null || contentLength.trim().equals("") || this.downloadingTask.mode != 0)) {
                    if (contentRange != null) {
                        int indexOf = contentRange.indexOf("/");
                        if (indexOf > 0) {
                            contentLength = contentRange.substring(indexOf + 1);
                        }
                    }
                    try {
                        this.downloadingTask.totalSize = Integer.parseInt(contentLength);
                    } catch (Exception e) {
                    }
                }
                // Data is written only while the task is running, so replies for a paused task are
                // dropped. A missing output stream or a write error marks the task failed (4),
                // which the checks below act on.
                if (data.length > 0 && this.downloadingTask.status == 1) {
                    DownloadTask downloadTask = this.downloadingTask;
                    byte[] chunk = data;
                    try {
                        if (downloadTask.output == null) {
                            throw new IOException("dos == null,can't write");
                        }
                        downloadTask.output.write(chunk, 0, chunk.length);
                        downloadTask.downloaded += chunk.length;
                    } catch (Exception e) {
                        downloadTask.status = 4;
                    }
                    hideScreen();
                }
                // Once a task ends, startNextDownload hands downloadingTask to the next queued
                // task, which already has its request: the checks below are not for it.
                if (this.downloadingTask.isComplete()) {
                    this.downloadingTask.cancel();
                    this.downloadingTask.status = 3;
                    startNextDownload();
                    reloadTaskList(0, 0);
                    return;
                }
                if (this.downloadingTask.status == 4) {
                    this.downloadingTask.cancel();
                    this.currentRequest.abort();
                    startNextDownload();
                    return;
                }
                // A request no longer ready with no known total means no length was ever given, so
                // the bytes received become the total and the task counts as complete.
                if (!httpRequest.ready && this.downloadingTask.totalSize == 0) {
                    this.downloadingTask.cancel();
                    this.downloadingTask.totalSize = this.downloadingTask.downloaded;
                    this.downloadingTask.status = 3;
                    startNextDownload();
                    reloadTaskList(0, 0);
                    return;
                }
                // Otherwise, while the request is not ready and the task is still active, the next
                // chunk is requested.
                if (!httpRequest.ready && this.downloadingTask.status != 3 && this.downloadingTask.status != 2 && this.downloadingTask.status != 4) {
                    startDownload(this.downloadingTask);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the layout that saveTasks writes: a 4-byte count, then for each task a 4-byte record
     * length and the record. A record holds a length-prefixed name and URL, four ints (downloaded,
     * total, status, mode) and a length-prefixed local path. Each record is skipped by its stated
     * length, and fields not stored, such as resumable, method and referer, keep the values a new
     * DownloadTask has.
     */
    private static void loadTasks(byte[] data) {
        int offset = 0;
        int count = ByteUtils.readInt(data, 0);
        offset += 4;
        for (int index = 0; index < count; index++) {
            DownloadTask downloadTask = new DownloadTask();
            int recordLength = ByteUtils.readInt(data, offset);
            offset += 4;
            int position = offset;
            int nameLength = ByteUtils.readInt(data, position);
            position += 4;
            downloadTask.fileName = DownloadTask.readString(position, nameLength, data);
            position += nameLength;
            int urlLength = ByteUtils.readInt(data, position);
            position += 4;
            downloadTask.url = DownloadTask.readString(position, urlLength, data);
            position += urlLength;
            downloadTask.downloaded = ByteUtils.readInt(data, position);
            position += 4;
            downloadTask.totalSize = ByteUtils.readInt(data, position);
            position += 4;
            downloadTask.status = ByteUtils.readInt(data, position);
            position += 4;
            downloadTask.mode = ByteUtils.readInt(data, position);
            position += 4;
            int pathLength = ByteUtils.readInt(data, position);
            position += 4;
            downloadTask.localPath = DownloadTask.readString(position, pathLength, data);
            offset += recordLength;
            tasks.addElement(downloadTask);
        }
    }

    /**
     * Writes every task except placeholders (-1, -2) under preference key 65558. The first 4 bytes
     * are reserved and then overwritten with the number of records actually written, which can be
     * less than tasks.size(). Each record is preceded by its 4-byte length, and any exception is
     * swallowed, so a failed save leaves no trace.
     */
    public static void saveTasks() {
        try {
            if (tasks != null) {
                ElementList elementList = new ElementList((byte) 1);
                elementList.append(new byte[4], 0, 4);
                int saved = 0;
                for (int i = 0; i < tasks.size(); i++) {
                    DownloadTask downloadTask = (DownloadTask) tasks.elementAt(i);
                    if (!(downloadTask.status == -1 || downloadTask.status == -2)) {
                        ElementList record = new ElementList((byte) 1);
                        DownloadTask.writeValue(downloadTask.fileName, record);
                        DownloadTask.writeValue(downloadTask.url, record);
                        DownloadTask.writeValue(downloadTask.downloaded, record);
                        DownloadTask.writeValue(downloadTask.totalSize, record);
                        // running or queued tasks are stored as paused
                        if (downloadTask.status == 1 || downloadTask.status == 0) {
                            // After a reload no task is 0 or 1, so startNextDownload starts
                            // nothing until a task is continued or restarted.
                            DownloadTask.writeValue(2, record);
                        } else {
                            DownloadTask.writeValue(downloadTask.status, record);
                        }
                        DownloadTask.writeValue(downloadTask.mode, record);
                        DownloadTask.writeValue(downloadTask.localPath, record);
                        byte[] recordBytes = record.toByteArray();
                        elementList.append(ByteUtils.toBytes(recordBytes.length), 0, 4);
                        elementList.append(recordBytes, 0, recordBytes.length);
                        saved++;
                    }
                }
                byte[] allBytes = elementList.toByteArray();
                ByteUtils.writeInt(allBytes, 0, saved);
                Preferences.getInstance().putBytes(65558, allBytes);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Exact, case-sensitive match against every stored URL. It loads the list first, so it works
     * before the screen is opened; str must not be null.
     */
    public static boolean hasUrl(String str) {
        ensureLoaded();
        for (int i = 0; i < tasks.size(); i++) {
            if (str.equals(((DownloadTask) tasks.elementAt(i)).url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the icons once per release from frames 0 to 4 of qb_download.png at 16x16, passing 1
     * as the style argument when UI style 1 is active and 0 otherwise. A frame that fails to load
     * stays null.
     */
    private static void loadIcons() {
        if (icons == null) {
            int style = UiStyle.getStyle() == 1 ? 1 : 0;
            icons = new Image[5];
            for (int i = 0; i < 5; i++) {
                try {
                    icons[i] = Config.loadImage("qb_download.png", i, style != 0 ? 1 : 0, 16, 16);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Builds tasks only once, from the stored bytes when there are any. Later calls do nothing, so
     * icons are also loaded here only the first time.
     */
    private static void ensureLoaded() {
        if (tasks == null) {
            tasks = new Vector();
            byte[] load = Preferences.getInstance().getBytes(65558);
            if (load != null) {
                loadTasks(load);
            }
            loadIcons();
        }
    }
}
