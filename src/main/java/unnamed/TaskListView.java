package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The scrolling list of download tasks on the download manager screen: one row per task of
 * DownloadManagerScreen.tasks with its status icon from DownloadManagerScreen.icons, the name and
 * the progress. Painting, layout, scrolling and input are still to be written.
 */
public final class TaskListView {
    /** Set when the task list changed and the rows must be built again. */
    public static boolean dirty;
    /** Set when a task's text changed and the rows must be measured again. */
    public static boolean needsRefresh;
    public int itemHeight;
    public int height;
    private DownloadManagerScreen screen;
    private Vector tasks;
    private int selectedIndex;
    private int scrollOffset;
    private Rect bounds = new Rect();

    public TaskListView(DownloadManagerScreen screen) {
        this.screen = screen;
        this.tasks = DownloadManagerScreen.tasks;
    }

    public final void setTasks(Vector tasks) {
        this.tasks = tasks;
    }

    public final int size() {
        return this.tasks == null ? 0 : this.tasks.size();
    }

    /**
     * The selected task, or null when the list is empty.
     */
    public final DownloadTask getSelected() {
        if (this.selectedIndex < 0 || this.selectedIndex >= size()) {
            return null;
        }
        return (DownloadTask) this.tasks.elementAt(this.selectedIndex);
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public final int getScrollOffset() {
        return this.scrollOffset;
    }

    public final void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

    public final void paint(Graphics g) {
    }

    public final void refresh() {
    }

    public final void layoutItems() {
    }

    public final void scrollToTop() {
    }

    public final void scrollToBottom() {
    }

    public final void handlePointer(InputEvent event) {
    }

    public final boolean handleKey(InputEvent event) {
        return false;
    }

    public final boolean isAnimating() {
        return false;
    }

    /**
     * Removes the selected task from the list, which is the shared task Vector, and keeps the
     * selection inside the list.
     */
    public final void removeSelected() {
        if (this.selectedIndex < 0 || this.selectedIndex >= size()) {
            return;
        }
        this.tasks.removeElementAt(this.selectedIndex);
        if (this.selectedIndex >= size() && this.selectedIndex > 0) {
            this.selectedIndex--;
        }
        dirty = true;
    }

    /**
     * Pauses the selected task: status 2, its request aborted, the list saved.
     */
    public final void stop() {
        DownloadTask task = getSelected();
        if (task == null || (task.status != 0 && task.status != 1)) {
            return;
        }
        boolean running = task.status == 1;
        task.status = 2;
        if (running) {
            this.screen.cancelRequest();
            task.cancel();
        }
        DownloadManagerScreen.saveTasks();
    }
}
