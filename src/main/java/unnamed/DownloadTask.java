package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * One file download of the download manager: where it comes from, the file it goes to (localPath
 * is the folder URL, ending with '/'), and how far it got. The file is written while the task
 * runs, through output.
 */
public final class DownloadTask {
    public String fileName;
    public String url;
    public String localPath;
    public String referer;
    public String note;
    /** -2 and -1 placeholder rows, 0 queued, 1 running, 2 paused, 3 complete, 4 failed. */
    public int status;
    public int totalSize;
    public int downloaded;
    /** 0 for a task that takes its total size from the response headers. */
    public int mode;
    public int retryCount;
    /** Whether the server may be asked for a byte range; not stored. */
    public boolean resumable = true;
    /** The HTTP method the download is requested with; not stored. */
    public String method = "GET";
    public OutputStream output;
    private FileConnection connection;
    private SaveFileScreen listener;

    /**
     * The save screen that created the task. It picks the final file name when the file is first
     * created. Sets Dialogs.downloadStatus from the task's folder: 3 when its free space is below
     * the size, 6 when access is refused, 4 when it can't be written, else 0.
     */
    public final void setListener(SaveFileScreen listener) {
        this.listener = listener;
        FileConnection folder = null;
        try {
            folder = (FileConnection) Connector.open(this.localPath, Connector.READ);
            Dialogs.downloadStatus = !folder.canWrite() ? 4 : folder.availableSize() < this.totalSize ? 3 : 0;
        } catch (SecurityException e) {
            Dialogs.downloadStatus = 6;
        } catch (Exception e) {
            Dialogs.downloadStatus = 4;
        }
        FileOps.closeQuietly(folder);
    }

    /**
     * Opens the task's file for writing at the downloaded offset, creating it when it is missing.
     * A task with nothing downloaded starts an empty file, under the name the listener gives it
     * (or name, when not null). On failure output stays null.
     */
    public final void open(String name) {
        if (this.downloaded <= 0) {
            if (name != null) {
                this.fileName = name;
            } else if (this.listener != null) {
                this.listener.resolveFileName(this.totalSize);
                this.fileName = this.listener.fileName;
            }
            this.listener = null;
        }
        resume();
    }

    /**
     * Opens the existing file again to continue after downloaded bytes. A file that is missing or
     * shorter than that continues from its real length.
     */
    public final void resume() {
        cancel();
        try {
            this.connection = (FileConnection) Connector.open(this.localPath + this.fileName, Connector.READ_WRITE);
            if (!this.connection.exists()) {
                this.connection.create();
                this.downloaded = 0;
            }
            long length = this.connection.fileSize();
            if (this.downloaded < 0) {
                this.downloaded = 0;
            }
            if (length < this.downloaded) {
                this.downloaded = (int) length;
            } else if (length > this.downloaded) {
                this.connection.truncate(this.downloaded);
            }
            this.output = this.connection.openOutputStream(this.downloaded);
        } catch (Exception e) {
            cancel();
        }
    }

    public final boolean isComplete() {
        return this.totalSize > 0 && this.downloaded >= this.totalSize;
    }

    /**
     * Closes the file; the bytes written so far stay.
     */
    public final void cancel() {
        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException e) {
            }
            this.output = null;
        }
        FileOps.closeQuietly(this.connection);
        this.connection = null;
    }

    /**
     * The string stored in length bytes of UTF-8 at offset; "" for a length of 0.
     */
    public static String readString(int offset, int length, byte[] data) {
        return length <= 0 ? "" : ByteUtils.bytesToString(data, offset, length);
    }

    /**
     * Appends the value as 4 bytes, big-endian.
     */
    public static void writeValue(int value, ElementList list) {
        list.append(ByteUtils.toBytes(value), 0, 4);
    }

    /**
     * Appends the string as its UTF-8 length (4 bytes) and bytes; null is stored as "".
     */
    public static void writeValue(String value, ElementList list) {
        byte[] bytes = value == null ? new byte[0] : ByteUtils.toUtf8Bytes(value);
        writeValue(bytes.length, list);
        list.append(bytes, 0, bytes.length);
    }
}
