package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scrolling list of download tasks on the download manager screen: one row per task of
 * DownloadManagerScreen.tasks with its status icon from DownloadManagerScreen.icons (frame =
 * status), the name, the bytes so far and a progress bar. Rows are painted from the top of the
 * bounds; pointer positions come relative to it.
 */
public final class TaskListView {
    /** Written by the download manager; the view reads the tasks afresh on every paint. */
    public static boolean dirty;
    public static boolean needsRefresh;
    public int itemHeight;
    public int height;
    private DownloadManagerScreen screen;
    private Vector tasks;
    private int selectedIndex;
    /** The first row shown. */
    private int scrollOffset;
    private Rect bounds = new Rect();
    private int pressY = -1;
    private boolean dragged;

    public TaskListView(DownloadManagerScreen screen) {
        this.screen = screen;
        this.tasks = DownloadManagerScreen.tasks;
        Font font = UiStyle.font();
        this.itemHeight = Math.max(2 * font.getHeight() + 6, 20);
    }

    public final void setTasks(Vector tasks) {
        this.tasks = tasks;
        layoutItems();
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
        showSelected();
    }

    public final int getScrollOffset() {
        return this.scrollOffset;
    }

    public final void setBounds(Rect bounds) {
        this.bounds = bounds;
        refresh();
    }

    private int visibleRows() {
        return Math.max(1, this.height / this.itemHeight);
    }

    /** Scrolls so the selected row is on screen. */
    private void showSelected() {
        if (this.selectedIndex < this.scrollOffset) {
            this.scrollOffset = Math.max(0, this.selectedIndex);
        } else if (this.selectedIndex >= this.scrollOffset + visibleRows()) {
            this.scrollOffset = this.selectedIndex - visibleRows() + 1;
        }
    }

    public final void paint(Graphics g) {
        Font font = UiStyle.font();
        g.setFont(font);
        int width = this.bounds.width;
        Rect clip = ByteUtils.saveClip(g);
        g.translate(0, this.bounds.y);
        g.clipRect(0, 0, width, this.height);
        int last = Math.min(size(), this.scrollOffset + visibleRows() + 1);
        for (int i = this.scrollOffset; i < last; i++) {
            DownloadTask task = (DownloadTask) this.tasks.elementAt(i);
            int y = (i - this.scrollOffset) * this.itemHeight;
            boolean selected = i == this.selectedIndex;
            if (selected) {
                g.setColor(UiStyle.colors[50]);
                g.fillRect(0, y, width, this.itemHeight);
            }
            Image[] icons = DownloadManagerScreen.icons;
            if (icons != null && task.status >= 0 && task.status < icons.length && icons[task.status] != null) {
                g.drawImage(icons[task.status], 3, y + 3, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(selected ? UiStyle.colors[9] : UiStyle.colors[1]);
            String name = task.fileName == null ? "" : task.fileName;
            g.drawString(GeomUtil.fitText(name, width - 28, font, Config.getTextWidth()), 22, y + 2, Graphics.TOP | Graphics.LEFT);
            String progress = task.downloaded / 1024 + "/" + (task.totalSize > 0 ? task.totalSize / 1024 + " KB" : "? KB");
            g.drawString(progress, 22, y + font.getHeight() + 3, Graphics.TOP | Graphics.LEFT);
            int barX = 28 + font.stringWidth(progress);
            int barWidth = width - barX - 8;
            if (barWidth > 10 && task.totalSize > 0) {
                int barY = y + font.getHeight() + 3 + font.getHeight() / 2 - 2;
                g.setColor(UiStyle.colors[52]);
                g.fillRect(barX, barY, barWidth, 5);
                g.setColor(selected ? UiStyle.colors[9] : UiStyle.colors[49]);
                g.fillRect(barX, barY, (int) ((long) barWidth * Math.min(task.downloaded, task.totalSize) / task.totalSize), 5);
            }
            g.setColor(UiStyle.colors[52]);
            g.drawLine(0, y + this.itemHeight - 1, width, y + this.itemHeight - 1);
        }
        Widgets.drawScrollBar(this.scrollOffset * this.itemHeight, size() * this.itemHeight, width, 0, this.height, g);
        g.translate(0, -this.bounds.y);
        ByteUtils.restoreClip(clip, g);
    }

    public final void refresh() {
        this.height = this.bounds.height;
        if (this.height < this.itemHeight) {
            this.height = this.itemHeight;
        }
        layoutItems();
    }

    /**
     * Keeps the selection and the scroll inside the list.
     */
    public final void layoutItems() {
        if (this.selectedIndex >= size()) {
            this.selectedIndex = size() - 1;
        }
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }
        int maxOffset = Math.max(0, size() - visibleRows());
        if (this.scrollOffset > maxOffset) {
            this.scrollOffset = maxOffset;
        }
        showSelected();
    }

    public final void scrollToTop() {
        this.scrollOffset = 0;
        this.selectedIndex = 0;
    }

    public final void scrollToBottom() {
        this.selectedIndex = size() - 1;
        layoutItems();
    }

    /**
     * A tap selects the row under it; a tap on the selected row opens the task menu. A drag
     * scrolls by whole rows.
     */
    public final void handlePointer(InputEvent event) {
        int type = event.getType();
        if (type == 260) {
            this.pressY = event.y;
            this.dragged = false;
        } else if (type == 261 && this.pressY >= 0) {
            int rows = (this.pressY - event.y) / this.itemHeight;
            if (rows != 0) {
                this.dragged = true;
                this.pressY = event.y;
                this.scrollOffset = Math.max(0, Math.min(this.scrollOffset + rows, size() - visibleRows()));
            }
        } else if (type == 262 && this.pressY >= 0) {
            int row = this.scrollOffset + event.y / this.itemHeight;
            if (!this.dragged && event.y >= 0 && row < size()) {
                if (row == this.selectedIndex) {
                    this.screen.onCommand(144, -1);
                } else {
                    this.selectedIndex = row;
                }
            }
            this.pressY = -1;
        }
        this.screen.canvas.refresh();
    }

    /**
     * Up and down move the selection, fire opens the task menu.
     */
    public final boolean handleKey(InputEvent event) {
        int action = this.screen.canvas.getGameAction(event.x);
        if (action == Canvas.UP && this.selectedIndex > 0) {
            setSelectedIndex(this.selectedIndex - 1);
        } else if (action == Canvas.DOWN && this.selectedIndex < size() - 1) {
            setSelectedIndex(this.selectedIndex + 1);
        } else if (action == Canvas.FIRE && size() > 0) {
            this.screen.onCommand(144, -1);
        } else {
            return false;
        }
        this.screen.canvas.refresh();
        return true;
    }

    /** The list moves only on input, so nothing is ever in motion. */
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
        layoutItems();
    }

    /**
     * Pauses the selected task: status 2; a running one has its request aborted and the next
     * queued task starts; the list saved.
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
            // the next queued task starts, as after a finished one
            this.screen.startNextDownload();
        }
        DownloadManagerScreen.saveTasks();
        this.screen.canvas.refresh();
    }
}
