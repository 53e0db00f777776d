package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File access through JSR-75 FileConnection. A file is named by a name and the URL of its folder
 * ("file:///C:/other/"); the path is the folder followed by the name, so a folder of "" takes a
 * full URL as the name. Open files are held in a table and passed around as int handles; -1 is no
 * file.
 */
public final class FileOps {
    private static final Hashtable openFiles = new Hashtable();
    private static int nextHandle = 0;

    /**
     * One open file: its connection, the stream written to it, and for a file opened by
     * open(name, dir) the path it gets on commit.
     */
    private static final class OpenFile {
        FileConnection connection;
        DataOutputStream output;
        String target;
    }

    private static String pathOf(String name, String dir) {
        if (dir == null) {
            dir = "";
        }
        return dir + name;
    }

    private static synchronized int register(OpenFile file) {
        int handle = nextHandle++;
        if (nextHandle < 0) {
            nextHandle = 0;
        }
        openFiles.put(new Integer(handle), file);
        return handle;
    }

    private static synchronized OpenFile lookup(int handle) {
        if (handle < 0) {
            return null;
        }
        return (OpenFile) openFiles.get(new Integer(handle));
    }

    private static synchronized OpenFile unregister(int handle) {
        if (handle < 0) {
            return null;
        }
        return (OpenFile) openFiles.remove(new Integer(handle));
    }

    private static void closeQuietly(OpenFile file) {
        if (file.output != null) {
            try {
                file.output.close();
            } catch (IOException e) {
            }
            file.output = null;
        }
        closeQuietly(file.connection);
    }

    /**
     * Closes connection, ignoring failures; null is nothing to close.
     */
    static void closeQuietly(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Starts writing a new file. The bytes go to the name with ".part" appended, and commit puts
     * the finished file in place under the name; discard drops it. Returns -1 on failure.
     */
    public static int open(String name, String dir) {
        String path = pathOf(name, dir);
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(path + ".part", Connector.READ_WRITE);
            if (connection.exists()) {
                connection.truncate(0L);
            } else {
                connection.create();
            }
            OpenFile file = new OpenFile();
            file.connection = connection;
            file.target = path;
            return register(file);
        } catch (Exception e) {
            closeQuietly(connection);
            return -1;
        }
    }

    /**
     * Opens an existing file with a Connector access mode (1 read, 2 write, 3 both). Returns -1
     * when the file is missing or cannot be opened.
     */
    public static int open(String name, String dir, int access) {
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(pathOf(name, dir), access);
            if (!connection.exists() || connection.isDirectory()) {
                connection.close();
                return -1;
            }
            OpenFile file = new OpenFile();
            file.connection = connection;
            return register(file);
        } catch (Exception e) {
            closeQuietly(connection);
            return -1;
        }
    }

    /**
     * The stream that writes to the file, opened on the first call; null when there is none.
     */
    public static DataOutputStream output(int handle) {
        OpenFile file = lookup(handle);
        if (file == null) {
            return null;
        }
        if (file.output == null) {
            try {
                file.output = file.connection.openDataOutputStream();
            } catch (Exception e) {
                return null;
            }
        }
        return file.output;
    }

    /**
     * Free bytes on the file's volume; -1 when unknown.
     */
    public static long available(int handle) {
        return measure(handle, true);
    }

    /**
     * Size of the file in bytes; -1 when unknown.
     */
    public static long size(int handle) {
        return measure(handle, false);
    }

    private static long measure(int handle, boolean free) {
        OpenFile file = lookup(handle);
        if (file == null) {
            return -1L;
        }
        try {
            return free ? file.connection.availableSize() : file.connection.fileSize();
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Finishes a file started by open(name, dir): closes it and gives it its name, replacing any
     * file of that name.
     */
    public static void commit(int handle) {
        OpenFile file = unregister(handle);
        if (file == null) {
            return;
        }
        try {
            if (file.output != null) {
                file.output.close();
                file.output = null;
            }
            if (file.target != null) {
                FileConnection old = (FileConnection) Connector.open(file.target, Connector.READ_WRITE);
                try {
                    if (old.exists()) {
                        old.delete();
                    }
                } finally {
                    old.close();
                }
                file.connection.rename(ByteUtils.extractFileName(file.target));
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(file);
        }
    }

    /**
     * Closes the file and deletes it.
     */
    public static void discard(int handle) {
        OpenFile file = unregister(handle);
        if (file == null) {
            return;
        }
        try {
            if (file.output != null) {
                file.output.close();
                file.output = null;
            }
            if (file.connection.exists()) {
                file.connection.delete();
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(file);
        }
    }

    /**
     * All bytes of the file at url; null when it cannot be read.
     */
    public static byte[] read(String url) {
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(url, Connector.READ);
            byte[] data = new byte[(int) connection.fileSize()];
            DataInputStream in = connection.openDataInputStream();
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(connection);
        }
    }

    /**
     * Closes the file and frees the handle; the file stays as it is.
     */
    public static void close(int handle) {
        OpenFile file = unregister(handle);
        if (file != null) {
            closeQuietly(file);
        }
    }

    /**
     * A name that can be used for a file: not blank, no folder separators or characters that file
     * systems refuse, not only dots, at most 255 characters.
     */
    public static boolean isValidName(String name) {
        if (name == null) {
            return false;
        }
        String trimmed = name.trim();
        if (trimmed.length() == 0 || trimmed.length() > 255) {
            return false;
        }
        boolean onlyDots = true;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0) {
                return false;
            }
            if (c != '.') {
                onlyDots = false;
            }
        }
        return !onlyDots;
    }

    private static boolean exists(String path) {
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(path, Connector.READ);
            return connection.exists();
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(connection);
        }
    }

    /**
     * The name itself when no file in the folder has it, otherwise the first free name with a
     * number before the extension: "a.jar", "a(1).jar", "a(2).jar". The size is not used.
     */
    public static String uniqueName(String name, String dir, long size) {
        if (name == null || !exists(pathOf(name, dir))) {
            return name;
        }
        String stem = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            stem = name.substring(0, dot);
            extension = name.substring(dot);
        }
        for (int i = 1; i < 1000; i++) {
            String candidate = new StringBuffer().append(stem).append('(').append(i).append(')').append(extension).toString();
            if (!exists(pathOf(candidate, dir))) {
                return candidate;
            }
        }
        return name;
    }

    /**
     * The URL of folder sub inside folder dir, ending with '/'. A sub that is already a URL stands
     * alone; an empty sub gives dir.
     */
    public static String joinPath(String dir, String sub) {
        if (dir == null) {
            dir = "";
        }
        if (sub == null || sub.length() == 0) {
            return dir;
        }
        String path;
        if (sub.startsWith("file:")) {
            path = sub;
        } else if (dir.length() == 0 || dir.endsWith("/")) {
            path = dir + (sub.startsWith("/") ? sub.substring(1) : sub);
        } else {
            path = dir + "/" + (sub.startsWith("/") ? sub.substring(1) : sub);
        }
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }

    /**
     * Deletes the file if it exists. Returns false when it could not be deleted.
     */
    public static boolean removeFile(String name, String dir) {
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(pathOf(name, dir), Connector.READ_WRITE);
            if (connection.exists()) {
                connection.delete();
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(connection);
        }
    }

    /**
     * Renames a file inside its folder. Returns false when the new name is not valid, the file is
     * missing, the new name is taken, or the file system refuses.
     */
    public static boolean rename(String name, String dir, String newName) {
        if (!isValidName(newName) || exists(pathOf(newName, dir))) {
            return false;
        }
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(pathOf(name, dir), Connector.READ_WRITE);
            if (!connection.exists()) {
                return false;
            }
            connection.rename(newName);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(connection);
        }
    }
}
