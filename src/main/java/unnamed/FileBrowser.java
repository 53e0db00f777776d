package unnamed;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lets the user pick a folder through the file system and reports it to a HeaderSetter as
 * (parent, folder name). Selecting a folder opens it; Choose takes the highlighted folder (or the
 * open one when it has none); Back goes up, and from the roots closes the browser. With files set
 * it lists files too, Choose opens a folder, and selecting or choosing a file reports it as
 * (folder, file name).
 */
public final class FileBrowser implements CommandListener {

    private DisplayCanvas canvas;
    private HeaderSetter listener;
    private List list;
    /** The open folder's URL; "" lists the file system roots. */
    private String dir = "";
    /** Files are listed and picked, not folders (a file field or the upload action). */
    public boolean files;
    private Command chooseCommand = new Command(ResourceText.get("qtj_mi_choose"), Command.OK, 1);
    private Command backCommand = new Command(ResourceText.get("qtj_game_back"), Command.BACK, 1);

    public FileBrowser(DisplayCanvas canvas) {
        this.canvas = canvas;
    }

    public final void open(HeaderSetter listener, String title) {
        this.listener = listener;
        this.list = new List(title, List.IMPLICIT);
        this.list.addCommand(this.chooseCommand);
        this.list.addCommand(this.backCommand);
        this.list.setCommandListener(this);
        fill();
        this.canvas.show(this.list);
    }

    /** Lists the roots, or the folders (and with files set the files) inside dir. */
    private void fill() {
        this.list.deleteAll();
        FileConnection connection = null;
        try {
            Enumeration names;
            if (this.dir.length() == 0) {
                names = FileSystemRegistry.listRoots();
            } else {
                connection = (FileConnection) Connector.open(this.dir, Connector.READ);
                names = connection.list();
            }
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                if (this.files || name.endsWith("/")) {
                    this.list.append(name, null);
                }
            }
        } catch (Exception e) {
            // an unreadable folder shows empty
        } finally {
            FileOps.closeQuietly(connection);
        }
    }

    private String base() {
        return this.dir.length() == 0 ? "file:///" : this.dir;
    }

    public final void commandAction(Command command, Displayable displayable) {
        int index = this.list.getSelectedIndex();
        if (command == List.SELECT_COMMAND || this.files && command == this.chooseCommand) {
            if (index >= 0) {
                String name = this.list.getString(index);
                if (!name.endsWith("/")) {
                    this.listener.setHeader(base(), name);
                    this.canvas.goBack();
                    return;
                }
                this.dir = base() + name;
                fill();
            }
        } else if (command == this.chooseCommand) {
            if (index >= 0) {
                this.listener.setHeader(base(), this.list.getString(index));
            } else if (this.dir.length() > 0) {
                this.listener.setHeader(this.dir, "");
            } else {
                return;
            }
            this.canvas.goBack();
        } else if (command == this.backCommand) {
            if (this.dir.length() == 0) {
                this.canvas.goBack();
                return;
            }
            String path = this.dir.substring(0, this.dir.length() - 1);
            path = path.substring(0, path.lastIndexOf('/') + 1);
            this.dir = path.equals("file:///") ? "" : path;
            fill();
        }
    }
}
