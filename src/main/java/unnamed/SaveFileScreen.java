/*
 * Shows a scrollable form for saving a file or a web page: a file-name field, a folder field with
 * a drop-down of storage roots, install, save and cancel buttons, and numbered tips with a help
 * link. The constructor picks the start folder and name, initRoots builds the root labels, and
 * layoutScreen computes rectangles that paint and onEvent then share. focusIndex (0 name, 1
 * folder, 2 install, 3 save, 4 cancel, 5 link) selects the case that handleCommand runs. Saving
 * either writes bytes directly in saveData (modes 3 and up) or queues a DownloadTask in
 * startDownload. The static currentDir and two folder caches carry the chosen folder across
 * screens, saveData and setHeader also store it in Preferences, and openSaved reads back pages
 * written in mode 4.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * 保存文件路径
 */
public final class SaveFileScreen extends Screen implements HeaderSetter, CommandListener {

    /**
     * Folder last used for a page save (mode 4); empty means none yet. Being static, it outlives
     * this screen and is preferred by the constructor for later mode 4 saves.
     */
    private static String defaultDirCache = "";
    /**
     * Folder last used by the other modes; empty means none yet. Also static, and updated after
     * every handled command outside mode 4.
     */
    private static String lastDirCache = "";
    /**
     * Number of focus stops; moving up wraps focusIndex modulo this value.
     */
    private int buttonCount = 6;
    /**
     * Focused element: 0 name field, 1 folder field, 2 install button, 3 save button, 4 cancel
     * button, 5 help link. These match the cases of handleCommand.
     */
    private int focusIndex = 0;
    /**
     * Element hit by the last pointer press, or -1 so that the matching release runs no command.
     */
    private int savedFocusIndex;
    private String titleText = "";
    /**
     * Chooses title, default name and data source: 2 and 3 add a title suffix, 4 saves the current
     * page, 5 and 6 get their data in saveData, and 3 and above write without a download.
     */
    public byte mode = 1;
    public String fileName;
    /**
     * Set when ByteUtils.fileType reports type 17 for the name; only then is the install button
     * sized, drawn and reachable by keys.
     */
    private boolean isMiFile = false;
    public String sourcePath;
    public long fileSize;
    /**
     * Cleared by refreshScreen, a successful save and the help link; also read and set through
     * isPending and setPending.
     */
    private boolean pending = false;
    /**
     * Chosen folder, shared by all instances: either a root label that is a key of rootPaths or a
     * folder URL. getFullPath, resolveFileName and startDownload map a label to its URL.
     */
    private static String currentDir;
    /**
     * True while the root drop-down is open; key and pointer input then move or pick the list row
     * instead of the form focus.
     */
    public boolean browsingDirs = false;
    /**
     * Root label to folder URL. The other-folder label maps to itself, and choosing it opens a
     * FileBrowser instead of selecting it.
     */
    private Hashtable rootPaths = new Hashtable();
    /**
     * Root labels in list order; the unfilled slots at the end stay null and mark the end for the
     * key wrap-around.
     */
    private String[] rootNames = null;
    /**
     * Screen rectangle of the open drop-down, rebuilt each time the list is painted; null until
     * the list has been drawn once.
     */
    private Rect dirListRect;
    private static int lineHeight = UiStyle.font().getHeight();
    /**
     * Height of one drop-down row, four pixels taller than the UI font, fixed when the class
     * loads.
     */
    private static int rowHeight = lineHeight + 4;
    /**
     * Highlighted drop-down row, an index into rootNames.
     */
    private int selectedRow = 0;
    private static Command backCommand;
    private static Command okCommand;
    private Rect fileNameRect = new Rect();
    private Rect pathRect = new Rect();
    private Rect installButtonRect = new Rect();
    private Rect saveButtonRect = new Rect();
    private Rect cancelButtonRect = new Rect();
    /**
     * Hit and highlight area of the help word inside the tips, in layout coordinates.
     */
    private Rect hereLinkRect = new Rect();
    /**
     * Open message box; while set it receives all input and its keys replace the soft-key labels.
     */
    public MessageBox dialog;
    /**
     * Set once a pointer move has travelled a full row, so the release is not taken as a tap.
     */
    private boolean dragged = false;
    private int lastPointerY;
    private int fileNameLabelY;
    private int pathLabelY;
    private int tipsY;
    /**
     * Rows of font height + 3 pixels that fit between header and footer.
     */
    private int visibleRows;
    /**
     * Rows the whole form needs; with visibleRows it bounds scrollOffset to 0..totalRows -
     * visibleRows.
     */
    private int totalRows;
    /**
     * Scroll position in whole rows; paint and the pointer hit tests multiply it by the row step
     * to get pixels.
     */
    private int scrollOffset;
    private Vector tipLines;
    private Dialogs dialogs;
    private byte[] pageBytes = null;
    public Hashtable headers;
    /**
     * Passed to dialogs.getPageData when mode 4 builds the saved page; -1 until a caller sets it.
     */
    public int resourceId;
    private int hereLineIndex;
    private String hereText;
    private String hereLineText;
    private int rowTextHeight;
    /**
     * Holds the extension, dot included, while the base name is edited in the TextBox; emptied
     * again by commandAction.
     */
    private StringBuffer extensionBuffer;

    public SaveFileScreen(byte mode, DisplayCanvas mainCanvas, String suggestedName, String url, Dialogs dialogs) {
        new Rect();
        fileNameLabelY = 0;
        pathLabelY = 0;
        tipsY = 0;
        hereLineIndex = 0;
        resourceId = -1;
        hereText = ResourceText.get("qtj_here");
        // Fallback line for placing the help link when no wrapped tip line contains the link text.
        hereLineText = new StringBuffer().append("2.").append(ResourceText.get("qtj_phone_limit")).toString();
        rowTextHeight = AppState.getFont(AppState.fontSize).getHeight();
        extensionBuffer = new StringBuffer();
        this.mode = mode;
        this.dialogs = dialogs;
        sourcePath = url;
        // initRoots fills rootPaths and rootNames and sets a first currentDir from the default
        // directory, which the next steps may replace.
        initRoots();

        char[] savedDir;
        // A folder stored in preference slot 524316, which saveData outside mode 4 and setHeader
        // write, wins over the default one.
        if ((savedDir = Preferences.getInstance().getChars(524316)) != null && savedDir.length > 0) {
            try {
                currentDir = new String(savedDir);
            } catch (Exception e) {
            }
        }
        if (currentDir == null) {
            currentDir = ByteUtils.defaultDirectory();
        }
        if (currentDir == null) {
            currentDir = "";
        }
        // Caches from earlier saves in this run take priority: mode 4 uses its own cache when set;
        // otherwise, and in every other mode, the last-folder cache is used if set.
        if (mode == 4 && !defaultDirCache.equals("")) {
            currentDir = defaultDirCache;
        } else if (!lastDirCache.equals("")) {
            currentDir = lastDirCache;
        }
        String fileFromPath = ByteUtils.extractFileName(PathUtils.cleanPath(url, true));
        // A page save names the file suggestedName, an underscore and the name taken from the
        // cleaned URL, or just suggestedName when the URL yields none.
        if (this.mode == 4) {
            String fileName;
            if (fileFromPath != null && fileFromPath.length() > 0) {
                fileName = new StringBuffer().append(suggestedName).append("_").append(fileFromPath).toString();
            } else {
                fileName = suggestedName;
            }
            this.fileName = fileName;
        } else {
            // Other modes keep a non-empty suggested name, else use the name from the URL, and
            // then check whether it is a type-17 file that can be installed.
            if (suggestedName != null && suggestedName.length() > 0) {
                this.fileName = suggestedName;
            } else {
                this.fileName = fileFromPath;
            }
            int fileType;
            if ((fileType = ByteUtils.fileType(this.fileName)) == 17) {
                this.isMiFile = true;
            } else {
                this.isMiFile = false;
            }
        }
        titleText = ResourceText.get("qtj_save");
        // Modes 2 and 3 add a suffix to the save title; mode 4 replaces it with the page-save
        // text.
        if (mode == 2) {
            titleText = new StringBuffer().append(titleText).append(" ").append(ResourceText.get("qtj_ibg_file")).toString();
        } else if (mode == 3) {
            titleText = new StringBuffer().append(titleText).append(" ").append(ResourceText.get("qtj_ibg_full_image")).toString();
        } else if (mode == 4) {
            titleText = new StringBuffer().append(" ").append(ResourceText.get("qtj_save_page")).toString();
        }
        buttonCount = 6;
        // The screen takes the clip rectangle's width but the full canvas height, which makes the
        // y set below come out as 0.
        super.bounds = new Rect(super.canvas.getClipRect());
        super.bounds.height = super.canvas.getHeight();
        // Example: a 320-pixel screen with 30-pixel header and footer and a 17-pixel font fits 260
        // / 20 = 13 rows.
        visibleRows = (super.bounds.height - Widgets.footerHeight - Widgets.headerHeight) / (AppState.getFont(AppState.fontSize).getHeight() + 3);
        // Initial focus is the install button for installable files, otherwise the save button.
        if (isMiFile) {
            focusIndex = 2;
        } else {
            focusIndex = 3;
        }
        super.bounds.x = 0;
        super.bounds.y = super.canvas.getHeight() - super.bounds.height;
        layoutScreen();
    }

    private void initRoots() {
        // Starts from the platform default directory, or an empty string if there is none.
        currentDir = ByteUtils.defaultDirectory();
        if (currentDir == null) {
            currentDir = "";
        }
        String fileConnDir;
        // Each fileconn.dir system property that is set adds a root; if the current folder equals
        // one, it is replaced by that root's label. matched keeps only the first match, in the
        // order music, photos, videos, tones.
        boolean matched = false;
        if ((fileConnDir = System.getProperty("fileconn.dir.music")) != null && !fileConnDir.trim().equals("")) {
            rootPaths.put(ResourceText.get("qtj_download_music"), new String(fileConnDir));
            if (currentDir.equals(fileConnDir)) {
                currentDir = ResourceText.get("qtj_download_music");
                matched = true;
            }
        }
        if ((fileConnDir = System.getProperty("fileconn.dir.photos")) != null && !fileConnDir.trim().equals("")) {
            rootPaths.put(ResourceText.get("qtj_download_photos"), new String(fileConnDir));
            if (!matched && currentDir.equals(fileConnDir)) {
                currentDir = ResourceText.get("qtj_download_photos");
                matched = true;
            }
        }
        if ((fileConnDir = System.getProperty("fileconn.dir.videos")) != null && !fileConnDir.trim().equals("")) {
            rootPaths.put(ResourceText.get("qtj_download_videos"), new String(fileConnDir));
            if (!matched && currentDir.equals(fileConnDir)) {
                currentDir = ResourceText.get("qtj_download_videos");
                matched = true;
            }
        }
        if ((fileConnDir = System.getProperty("fileconn.dir.tones")) != null && !fileConnDir.trim().equals("")) {
            rootPaths.put(ResourceText.get("qtj_download_tones"), new String(fileConnDir));
            if (!matched && currentDir.equals(fileConnDir)) {
                currentDir = ResourceText.get("qtj_download_tones");
            }
        }
        // The other-folder entry and the phone root are always added, so rootPaths has at least
        // two entries.
        rootPaths.put(ResourceText.get("qtj_other"), ResourceText.get("qtj_other"));
        rootPaths.put(ResourceText.get("qtj_phone_path"), "file:///C:/");
        // Two spare slots beyond the map size; the trailing ones stay null and serve as the end
        // marker for the key navigation in onEvent.
        this.rootNames = new String[rootPaths.size() + 2];
        int count = 0;
        // Order: phone root first, then the memory-card label if the map has it, then the
        // remaining labels in Hashtable order, and the other-folder entry last.
        this.rootNames[count++] = ResourceText.get("qtj_phone_path");
        if (rootPaths.containsKey(ResourceText.get("qtj_memorycard_path"))) {
            this.rootNames[count++] = ResourceText.get("qtj_memorycard_path");
        }
        Enumeration keys = rootPaths.keys();

        while (keys.hasMoreElements()) {
            if (!(fileConnDir = (String) keys.nextElement()).equals(ResourceText.get("qtj_other")) && !fileConnDir.equals(ResourceText.get("qtj_phone_path")) && !fileConnDir.equals(ResourceText.get("qtj_memorycard_path"))) {
                this.rootNames[count++] = fileConnDir;
            }
        }
        this.rootNames[count] = ResourceText.get("qtj_other");
    }

    private void layoutScreen() {
        Font font = UiStyle.font();
        // Lays the form out top to bottom in steps of font height + 3. Example with bounds.y 0,
        // header 24 and a 16-pixel font: name label at 26, name field at 45, path label at 64,
        // path field at 83, buttons at 105.
        int y = super.bounds.y + 2 + Widgets.headerHeight;
        fileNameLabelY = y;
        y += font.getHeight() + 3;
        fileNameRect.x = 3;
        fileNameRect.width = super.bounds.width - 9;
        fileNameRect.y = y;
        fileNameRect.height = font.getHeight() + 3;
        y += font.getHeight() + 3;
        pathLabelY = y;
        y += font.getHeight() + 3;
        pathRect.x = 3;
        pathRect.width = super.bounds.width - 9;
        pathRect.y = y;
        pathRect.height = font.getHeight() + 3;
        y += 3;
        y += font.getHeight() + 3;
        int buttonRows = 1;
        installButtonRect.x = 3;
        installButtonRect.y = y;
        String saveText;
        // Only installable files give the install button a size; otherwise its width stays 0 and
        // placeNextButton starts the save button at x 3 on the same row.
        if (!isMiFile) {
            saveText = ResourceText.get("qtj_save");
        } else {
            saveText = ResourceText.get("qtj_save");
            installButtonRect.width = font.stringWidth(ResourceText.get("qtj_mi_install")) + 6;
            installButtonRect.height = font.getHeight() + 3;
        }
        saveButtonRect.width = font.stringWidth(saveText) + 6;
        saveButtonRect.height = font.getHeight() + 3;
        placeNextButton(installButtonRect, saveButtonRect);
        cancelButtonRect.width = font.stringWidth(ResourceText.get("qtj_game_cancel")) + 6;
        cancelButtonRect.height = font.getHeight() + 3;
        // Only a wrap of the cancel button moves y down and counts a second button row.
        if (placeNextButton(saveButtonRect, cancelButtonRect)) {
            y += cancelButtonRect.height + 3;
            buttonRows++;
        }

        // Tips start one row below the last button row.
        tipsY = y + font.getHeight() + 3;
        StringBuffer tips = new StringBuffer();
        if (isMiFile) {
            ResourceText.get("qtj_install");
        } else {
            ResourceText.get("qtj_mi_open");
        }
        tips.append(ResourceText.get("qtj_tips"));
        // Tip numbering starts at 1; installable files get an extra first item and the rest shift
        // by one. Example: a normal file gets items 1 to 3, an installable one 1 to 4.
        int number = 1;
        if (isMiFile) {
            tips.append(1).append(".").append(ResourceText.get("qtj_download_and"));
            ++number;
        }

        tips.append(number).append(".").append(ResourceText.get("qtj_download_and_save"));
        ++number;
        tips.append(number).append(".").append(ResourceText.get("qtj_phone_limit"));
        ++number;
        tips.append(number).append(".").append(ResourceText.get("qtj_sure_notroot"));
        // Wraps the tips to the screen width less a 3-pixel margin on each side; each element of
        // tipLines is a char array.
        tipLines = ByteUtils.wrapText(tips.toString(), font, super.bounds.width - 6, -1);
        // Uses the first wrapped line containing hereText after its first character, where the
        // link's x offset is measured, or the start of line 0 if none does.
        this.hereLineIndex = 0;
        int hereIndex = 0;

        for (int line = 0; line < tipLines.size(); ++line) {
            if (String.valueOf((char[]) this.tipLines.elementAt(line)).indexOf(hereText) > 0) {
                this.hereLineIndex = line;
                hereLineText = String.valueOf((char[]) this.tipLines.elementAt(line));
                hereIndex = hereLineText.indexOf(hereText);
                break;
            }
        }

        // The link sits on its wrapped line; x is the pixel width of the text before it plus the
        // 3-pixel left margin.
        this.hereLinkRect.y = tipsY + hereLineIndex * (rowTextHeight + 3);
        this.hereLinkRect.x = UiStyle.font().stringWidth(hereLineText.substring(0, hereIndex)) + 3;
        this.hereLinkRect.width = UiStyle.font().stringWidth(hereText);
        this.hereLinkRect.height = rowTextHeight;
        // Two label rows and two field rows, plus the button rows and tip lines. Example: one
        // button row and 6 tip lines give 11 rows.
        totalRows = buttonRows + 4 + tipLines.size();
    }

    /**
     * 控制按钮位置
     */
    private boolean placeNextButton(Rect prev, Rect next) {
        // Places next right of prev with a 15-pixel gap, or at x 3 when prev has no width. If that
        // would pass the right margin, next wraps to x 3 one row below prev and true is returned.
        // Example: width 240 and save at x 3, 40 wide, give x 58; a 60-wide cancel ends at 118,
        // within 237, so it stays on the row.
        boolean wrapped = false;
        int x;
        if (prev.width != 0) {
            x = prev.x + prev.width + 15;
        } else {
            x = 3;
        }
        if (x + next.width > super.bounds.width - 3) {
            wrapped = true;
            next.x = 3;
            next.y = prev.y + prev.height + 3;
        } else {
            next.y = prev.y;
            next.x = x;
        }
        return wrapped;
    }

    /**
     * 绘制保存文件页面
     */
    protected final void paint(Graphics g) {
        g.setColor(Platform.theme().backgroundColor());
        g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
        Font font = UiStyle.font();
        g.setFont(UiStyle.font());
        Widgets.drawTitle(titleText, super.bounds.x, super.bounds.y, super.bounds.width, Widgets.titleStyle, g);
        // Scroll offset in pixels: scrollOffset whole rows of rowTextHeight + 3. Example: 2 rows
        // with a 16-pixel row text give 38.
        int scrollY = scrollOffset * (rowTextHeight + 3);
        Rect oldClip = ByteUtils.saveClip(g);
        // Content is clipped to the area between header and footer and shifted up by scrollY, so
        // everything drawn until the shift is undone uses layout coordinates.
        g.clipRect(super.bounds.x, super.bounds.y + Widgets.headerHeight, super.bounds.width, (super.bounds.height - Widgets.headerHeight) - Widgets.footerHeight);
        g.translate(0, -scrollY);
        // Visible band in layout coordinates; each element below is drawn only when its vertical
        // extent overlaps it.
        int top = scrollY + super.bounds.y;
        int bottom = scrollY + super.bounds.y + super.bounds.height - Widgets.footerHeight;
        if (fileNameLabelY + rowTextHeight > top && fileNameLabelY < bottom) {
            g.setColor(UiStyle.colors[1]);
            // Anchor 20 is TOP | LEFT.
            g.drawString(ResourceText.get("qtj_download_filename"), 3, fileNameLabelY, 20);
        }

        if (fileNameRect.y + fileNameRect.height > top && fileNameRect.y < bottom) {
            Widgets.drawTextField(fileName, null, font, 3, fileNameRect.y, fileNameRect.width, fileNameRect.height, 0, false, true, true, false, g);
            if (focusIndex == 0) {
                Widgets.drawFocus(3, fileNameRect.y, fileNameRect.width, fileNameRect.height, g);
            }
        }

        if (pathLabelY + rowTextHeight > top && pathLabelY < bottom) {
            g.setColor(UiStyle.colors[1]);
            g.drawString(ResourceText.get("qtj_download_path"), 3, pathLabelY, 20);
        }

        if (pathRect.y + pathRect.height > top && pathRect.y < bottom) {
            String path = currentDir;
            if (currentDir.startsWith("file://")) {
                path = currentDir.substring(7);
            }

            Widgets.drawTextField(path, null, font, 3, pathRect.y, pathRect.width, pathRect.height, 0, false, true, true, false, g);
            if (focusIndex == 1) {
                Widgets.drawFocus(3, pathRect.y, pathRect.width, fileNameRect.height, g);
            }
        }

        // Small downward triangle at the right end of the folder field, marking it as a drop-down.
        int arrowX = pathRect.x + pathRect.width - 18;
        int arrowY = pathRect.y + 9;
        g.fillTriangle(arrowX, arrowY, arrowX + 8, arrowY, arrowX + 4, arrowY + 4);
        if (installButtonRect.y + installButtonRect.height > top && installButtonRect.y < bottom) {
            String saveText;
            // The install button is drawn only outside mode 4 and for installable files.
            if (mode != 4) {
                if (isMiFile) {
                    String installText = ResourceText.get("qtj_mi_install");
                    Widgets.drawButton(focusIndex == 2, installButtonRect.x, installButtonRect.y, installButtonRect.width, installButtonRect.height, installText, g);
                }

                saveText = ResourceText.get("qtj_save");
            } else {
                saveText = ResourceText.get("qtj_save");
            }

            Widgets.drawButton(focusIndex == 3, saveButtonRect.x, saveButtonRect.y, saveButtonRect.width, saveButtonRect.height, saveText, g);
            Widgets.drawButton(focusIndex == 4, cancelButtonRect.x, cancelButtonRect.y, cancelButtonRect.width, cancelButtonRect.height, ResourceText.get("qtj_game_cancel"), g);
        }

        // Highlight behind the help word when the link has focus.
        if (focusIndex == 5) {
            Platform.theme().setHighlight(true);
            g.setColor(Platform.theme().highlightColor(true, false, true, true));
            g.fillRect(hereLinkRect.x, hereLinkRect.y + 1, hereLinkRect.width, hereLinkRect.height - 3);
        }

        g.setColor(UiStyle.colors[1]);

        for (int line = 0; line < tipLines.size(); ++line) {
            char[] chars = (char[]) tipLines.elementAt(line);
            int lineY;
            if ((lineY = tipsY + line * (rowTextHeight + 3)) + rowTextHeight > top && lineY < bottom) {
                g.drawChars(chars, 0, chars.length, 3, lineY, 20);
            }
        }

        g.setColor(15799830);
        // The help word is drawn again in its own colour over the tip text and underlined.
        g.drawString(hereText, hereLinkRect.x, tipsY + hereLineIndex * (rowTextHeight + 3), 20);
        g.drawLine(hereLinkRect.x, hereLinkRect.y + hereLinkRect.height - 3, hereLinkRect.x + hereLinkRect.width - 1, hereLinkRect.y + hereLinkRect.height - 3);
        g.setColor(UiStyle.colors[1]);
        // Soft-key labels depend on the list state; an open dialog overrides them below.
        String leftKey = browsingDirs ? ResourceText.get("qtj_mi_choose") : "";
        String rightKey = browsingDirs ? ResourceText.get("qtj_game_cancel") : ResourceText.get("qtj_game_back");

        // Undoing the scroll shift and clip keeps the scroll bar, dialog and soft keys fixed on
        // screen.
        g.translate(0, scrollY);
        ByteUtils.restoreClip(oldClip, g);
        Widgets.drawScrollBar(scrollY, totalRows * (rowTextHeight + 3), super.bounds.width, super.bounds.y + Widgets.headerHeight, super.bounds.height - Widgets.headerHeight - Widgets.footerHeight, g);
        if (dialog != null) {
            this.dialog.setFocused(false);
            this.dialog.paintAt(super.canvas.getClipRect().height - Widgets.footerHeight, g);
            leftKey = ResourceText.get("qtj_game_ok");
            // Only a confirm dialog offers a cancel key.
            if (this.dialog.getType() == Dialogs.TYPE_CONFIRM) {
                rightKey = ResourceText.get("qtj_game_cancel");
            } else {
                rightKey = "";
            }
        }

        Widgets.drawSoftKeys(super.bounds, leftKey, rightKey, g);
        // The drop-down is painted last so it covers the form below the folder field.
        if (browsingDirs) {
            paintDirList(g);
        }

    }

    /**
     * 绘制目录列表
     */
    private void paintDirList(Graphics g) {
        g.setColor(UiStyle.colors[0]);
        // drawn after the scroll translation is undone, so placed in screen coordinates
        dirListRect = new Rect(pathRect.x, pathRect.y + pathRect.height + 2 - scrollOffset * (rowTextHeight + 3), pathRect.width, rootPaths.size() * rowHeight);
        g.fillRect(dirListRect.x, dirListRect.y, dirListRect.width, dirListRect.height);
        g.setColor(UiStyle.colors[1]);
        // Draws the labels from the list top with selectedRow highlighted.
        if (rootPaths.size() > 0) {
            Widgets.drawList(rootNames, UiStyle.font(), selectedRow, this.pathRect.x, dirListRect.y, pathRect.width, g);
        }
    }

    /**
     * 视图的事件处理方法
     */
    public final boolean onEvent(InputEvent event) {
        // An open dialog takes every event, so the form does not react behind it.
        if (dialog != null) {
            this.dialog.handleInput(event);
            return true;
        }
        switch (event.getType()) {
            case 257: {
                // Key press: event.x carries the key code.
                int keyCode = event.x;
                int gameAction = super.canvas.getGameAction(keyCode);
                // The cancel key only clears pending and repaints; handling continues below.
                if (super.canvas.isCancelKey(keyCode)) {
                    refreshScreen();
                }

                if (super.canvas.isBackKey(keyCode)) {
                    super.canvas.goBack();
                    break;
                }

                // Game action 8 activates: in the open list it takes the highlighted root (the
                // other-folder entry opens a FileBrowser) and closes the list, otherwise it runs
                // the focused element's command.
                if (gameAction == 8) {
                    if (browsingDirs) {
                        if (rootNames[selectedRow].equalsIgnoreCase(ResourceText.get("qtj_other"))) {
                            new FileBrowser(super.canvas).open(this, ResourceText.get("otj_directory_browsing"));
                        } else {
                            currentDir = rootNames[selectedRow];
                        }

                        browsingDirs = false;
                        requestRepaint();
                        break;
                    }

                    handleCommand(focusIndex);
                    break;
                }

                // Actions 6 and 5 move forward. In the list the row advances and wraps to 0 at the
                // first null slot of rootNames.
                if (gameAction == 6 || gameAction == 5) {
                    if (browsingDirs) {
                        ++selectedRow;
                        if (rootNames[selectedRow] == null) {
                            selectedRow = 0;
                        }
                    } else if (focusIndex == buttonCount - 1) {
                        if (scrollOffset < totalRows - visibleRows) {
                            ++scrollOffset;
                        } else {
                            focusIndex = 0;
                            scrollOffset = 0;
                        }
                    } else {
                        // Without the install button, focus skips index 2: from 1 it goes straight
                        // to 3.
                        if (!isMiFile && focusIndex == 1) {
                            ++focusIndex;
                        }

                        ++focusIndex;
                    }

                    super.canvas.refresh();
                } else if (gameAction == 1 || gameAction == 2) {
                    if (browsingDirs) {
                        --selectedRow;
                        if (selectedRow < 0) {
                            // Wrapping from row 0 starts at the array end and walks back over the
                            // null slots to the last label.
                            selectedRow = rootNames.length - 1;

                            while (rootNames[selectedRow] == null) {
                                --selectedRow;
                            }
                        }
                    } else if (scrollOffset > 0) {
                        --scrollOffset;
                    } else {
                        // Adding buttonCount - 1 keeps the value non-negative: from 0 it gives 5.
                        // Without the install button, 3 moves to 2 and then on to 1.
                        focusIndex = (focusIndex + buttonCount - 1) % buttonCount;
                        if (!isMiFile && focusIndex == 2) {
                            --focusIndex;
                        }
                    }

                    super.canvas.repaintRegion(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
                }
                break;
            }
            // Pointer press, move and release.
            case 260:
            case 261:
            case 262: {
                // Converts the screen y into layout coordinates by adding the scroll in pixels.
                int contentY = event.y + scrollOffset * (AppState.getFont(AppState.fontSize).getHeight() + 3);
                if (260 == event.getType()) {
                    // The press remembers which element was hit. A press on nothing sets -1 so the
                    // release runs no command.
                    // A press on the open folder list picks a row on release and runs no button.
                    if (browsingDirs && dirListRect.contains(event.x, event.y)) {
                        savedFocusIndex = -1;
                        lastPointerY = event.y;
                        break;
                    }
                    // Keeps the old focus for now; if an element is hit, it is replaced by the new
                    // focus below.
                    savedFocusIndex = focusIndex;
                    if (fileNameRect.contains(event.x, contentY)) {
                        focusIndex = 0;
                    } else if (pathRect.contains(event.x, contentY)) {
                        if (browsingDirs) {
                            // the release only closes the list
                            browsingDirs = false;
                            savedFocusIndex = -1;
                        } else {
                            focusIndex = 1;
                            browsingDirs = true;
                        }
                    } else if (installButtonRect.contains(event.x, contentY)) {
                        focusIndex = 2;
                        browsingDirs = false;
                    } else if (saveButtonRect.contains(event.x, contentY)) {
                        focusIndex = 3;
                        browsingDirs = false;
                    } else if (cancelButtonRect.contains(event.x, contentY) && !browsingDirs) {
                        focusIndex = 4;
                        browsingDirs = false;
                    } else if (hereLinkRect.contains(event.x, contentY)) {
                        focusIndex = 5;
                        browsingDirs = false;
                    } else {
                        savedFocusIndex = -1;
                    }

                    if (savedFocusIndex != -1) {
                        savedFocusIndex = focusIndex;
                    }

                    lastPointerY = event.y;
                    super.canvas.repaintRegion(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
                } else if (261 == event.getType()) {
                    int step = AppState.getFont(AppState.fontSize).getHeight() + 3;
                    // A move counts only after travelling at least one row step; it marks the
                    // gesture as a drag even if nothing can scroll, then scrolls by whole rows.
                    // Example: step 20 and a move 45 pixels up give 2 rows, clamped to
                    // 0..totalRows - visibleRows.
                    if (Math.abs(event.y - lastPointerY) >= step) {
                        dragged = true;
                        if (totalRows > visibleRows) {
                            scrollOffset += (lastPointerY - event.y) / step;
                            if (scrollOffset + visibleRows > totalRows) {
                                scrollOffset = totalRows - visibleRows;
                            }

                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }

                            lastPointerY = event.y;
                            super.canvas.repaintRegion(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
                        }
                    }
                } else if (262 == event.getType()) {
                    // Only a tap, not a drag, runs anything.
                    if (!dragged) {
                        if (browsingDirs) {
                            // A list opened by this tap's press is not drawn yet (no dirListRect):
                            // the release opens it through the path field's command.
                            if (dirListRect != null && event.y > dirListRect.y && event.y < dirListRect.y + dirListRect.height && event.x < dirListRect.x + dirListRect.width) {
                                Dialogs.trace("path");
                                // Row from the distance below the list top. Example: rowHeight 20
                                // and a tap 45 pixels down pick row 2.
                                selectedRow = (event.y - dirListRect.y) / rowHeight;
                                selectRoot();
                            }

                            browsingDirs = false;
                            requestRepaint();
                        }

                        // Runs the command of the element hit on press; -1 matches no case.
                        handleCommand(savedFocusIndex);
                    }

                    // Reset so the next gesture starts fresh.
                    savedFocusIndex = -1;
                    dragged = false;
                }
                break;
            }
            default:
                break;
        }

        return true;
    }

    /**
     * 选择Root
     */
    public final void selectRoot() {
        // Same choice as the key path: the other-folder label opens a FileBrowser and leaves
        // currentDir unchanged; any other label becomes currentDir and is mapped to its URL when a
        // path is built.
        if (rootNames[selectedRow].equalsIgnoreCase(ResourceText.get("qtj_other"))) {
            new FileBrowser(super.canvas).open(this, ResourceText.get("otj_directory_browsing"));
            return;
        }
        currentDir = rootNames[selectedRow];
    }

    /**
     * 点击按钮事件处理
     */
    private void handleCommand(int command) {
        switch (command) {
            // Edits the base name in a TextBox. Example: photo.jpg moves g, p and j into the
            // buffer until photo. ends in a dot, then the dot moves too, leaving photo to edit and
            // .jpg held. For a.b.c only .c moves. A name with no dot empties completely, so the
            // else branch restores it whole and clears the buffer.
            case 0: {
                // 把扩展名移到缓冲区，只编辑主文件名
                while (!this.fileName.endsWith(".") && !this.fileName.trim().equals("")) {
                    this.extensionBuffer.insert(0, this.fileName.substring(this.fileName.length() - 1));
                    this.fileName = this.fileName.substring(0, this.fileName.length() - 1);
                }

                if (!this.fileName.trim().equals("")) {
                    this.fileName = this.fileName.substring(0, this.fileName.length() - 1);
                    this.extensionBuffer.insert(0, ".");
                } else {
                    this.fileName = this.extensionBuffer.toString();
                    this.extensionBuffer.delete(0, this.extensionBuffer.length());
                }

                String buttonInfo = ResourceText.get("qtj_download_filename");
                String hereInfo = this.fileName;
                // Room for 100 more characters than the current base name.
                int maxSize = 100;
                if (hereInfo != null) {
                    maxSize = 100 + hereInfo.length();
                }
                // Constraint 0 accepts any text; commandAction receives the OK and back commands.
                TextBox textBox = new TextBox(buttonInfo, hereInfo, maxSize, 0);
                textBox.addCommand(okCommand);
                textBox.addCommand(backCommand);
                textBox.setCommandListener(this);
                super.canvas.show(textBox, true);
                break;
            }
            case 1:
                browsingDirs = true;
                requestRepaint();
                break;
            case 2:
                // Hands the source URL to dialogs.install, then repaints.
                dialogs.install(sourcePath);
                refreshScreen();
                break;
            case 3: {
                boolean valid;
                // An invalid name gets one of two alerts: one for a non-empty name, another for an
                // empty or blank one.
                if (!(valid = FileOps.isValidName(this.fileName))) {
                    if (this.fileName != null && !this.fileName.trim().equals("")) {
                        this.dialog = new MessageBox(super.canvas, ResourceText.get("otj_download_filename_error"), 1, Dialogs.TYPE_ALERT, true);
                    } else {
                        this.dialog = new MessageBox(super.canvas, ResourceText.get("otj_download_filename_invaild"), 1, Dialogs.TYPE_ALERT, true);
                    }
                }

                if (valid) {
                    // Modes 3 and above write the bytes directly and report success or failure;
                    // lower modes go through the download queue, asking first to override when a
                    // download of the same URL exists.
                    if (this.mode >= 3) {
                        if (this.saveData() == 0) {
                            this.pending = false;
                            super.canvas.refresh();
                            this.dialogs.notifier.showMessage(ResourceText.get("qtj_save_page_success"), false);
                        } else {
                            this.dialog = new MessageBox(super.canvas, ResourceText.get("qtj_ibg_image_save_fail"), 1, Dialogs.TYPE_ALERT, true);
                        }
                    } else if (DownloadManagerScreen.hasUrl(sourcePath)) {
                        this.dialog = new MessageBox(super.canvas, ResourceText.get("otj_download_override_info"), 1, Dialogs.TYPE_CONFIRM, true);
                    } else {
                        this.startDownload();
                    }
                }
                // Shows the alert or question set above.
                super.canvas.refresh();
                break;
            }
            case 4:
                super.canvas.goBack();
                break;
            case 5:
                this.dialogs.openUrl(AppState.getHelpUrl(), false);
                this.pending = false;
                break;
            default:
                break;
        }

        // After any command, including none, a non-page save remembers the folder for the next
        // screen.
        if (this.mode != 4) {
            lastDirCache = currentDir;
        }

    }

    /**
     * 刷新页面
     */
    public final void refreshScreen() {
        // Clears pending and repaints the whole screen area.
        pending = false;
        super.canvas.repaintRegion(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
    }

    /**
     * 待更新
     */
    public final boolean isPending() {
        return this.pending;
    }

    public final void setPending(boolean pending) {
        this.pending = pending;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // OK joins the edited base name with the held extension, so holiday and .jpg give
        // holiday.jpg; back rejoins the unchanged base name. Either way the buffer is cleared and
        // the previous screen returns.
        if (command.equals(okCommand)) {
            String text = ((TextBox) displayable).getString();
            this.fileName = this.extensionBuffer.insert(0, text).toString();
        } else if (command.equals(backCommand)) {
            this.fileName = this.extensionBuffer.insert(0, this.fileName).toString();
        }

        this.extensionBuffer.delete(0, this.extensionBuffer.length());
        super.canvas.goBack();
    }

    public final void resolveFileName(long size) {
        // Asks FileOps.uniqueName for a name that fits the target folder and size, using the URL
        // of a root label when currentDir is one.
        if ((String) this.rootPaths.get(currentDir) != null) {
            this.fileName = FileOps.uniqueName(this.fileName, (String) this.rootPaths.get(currentDir), size);
            return;
        }
        this.fileName = FileOps.uniqueName(this.fileName, currentDir, size);
    }

    /**
     * 将数据写入当前目录下的文件
     */
    public final int saveData() {
        byte[] data;
        // Picks the bytes by mode: 5 exported application data, 6 nothing (so no file is written
        // and -1 is returned), 4 the wrapped current page, any other mode the bytes loaded from
        // sourcePath.
        if (this.mode == 5) {
            data = AppState.exportData();
        } else if (6 == this.mode) {
            data = null;
        } else if (4 != this.mode) {
            data = Platform.loadBytes(sourcePath);
        } else {
            byte[] page = dialogs.getPageData(this.resourceId);
            // Page format: a fixed four-byte marker, the page length in four big-endian bytes, the
            // page bytes, then the browser state. openSaved checks the same marker.
            byte[] header = new byte[4];
            header[0] = 1;
            header[1] = 47;
            header[2] = 10;
            header[3] = -4;
            int length = page.length;
            data = new byte[length + 8];
            byte[] lengthBytes = new byte[4];
            // Example: a 300-byte page gives length bytes 0, 0, 1, 44.
            lengthBytes[0] = (byte)(length >> 24);
            lengthBytes[1] = (byte)(length >> 16 & 255);
            lengthBytes[2] = (byte)(length >> 8 & 255);
            lengthBytes[3] = (byte)length;
            System.arraycopy(header, 0, data, 0, 4);
            System.arraycopy(lengthBytes, 0, data, 4, 4);
            System.arraycopy(page, 0, data, 8, page.length);
            // The page's state (URL, scroll, focus, form values) follows the page; openSaved
            // hands both to the browser again.
            byte[] state = dialogs.notifier.browser.serialize(false);
            if (state != null) {
                byte[] all = new byte[data.length + state.length];
                System.arraycopy(data, 0, all, 0, data.length);
                System.arraycopy(state, 0, all, data.length, state.length);
                data = all;
            }
        }

        // result records the step reached: -1 before the file is opened or when there is no data,
        // -5 while removing an old file, -6 create, -7 opening the stream, -8 writing, -9 flushing
        // and closing, 0 once all succeeded.
        int result = -1;
        FileConnection connection = null;
        DataOutputStream stream = null;
        if (data != null && data.length > 0) {
            try {
                // Page saves always end in .rob.
                if (this.mode == 4 && !this.fileName.endsWith(".rob")) {
                    this.fileName = new StringBuffer().append(this.fileName).append(".rob").toString();
                }

                // The name is made unique in the target folder before the file is opened; -1
                // passes no size.
                if ((String)this.rootPaths.get(currentDir) != null) {
                    this.fileName = FileOps.uniqueName(this.fileName, (String)this.rootPaths.get(currentDir), -1L);
                } else {
                    this.fileName = FileOps.uniqueName(this.fileName, currentDir, -1L);
                }

                // Mode 3 is Connector.READ_WRITE.
                connection = (FileConnection)Connector.open(getFullPath(), 3);
                result = -5;
                if (connection.exists()) {
                    connection.delete();
                }

                result = -6;
                connection.create();
                result = -7;
                stream = connection.openDataOutputStream();
                result = -8;
                stream.write(data);
                result = -9;
                stream.flush();
                stream.close();
                connection.close();
                result = 0;
            } catch (SecurityException e) {
                // 返回出错时所在步骤的错误码
            } catch (Exception e) {
                // 返回出错时所在步骤的错误码
            } finally {
                // a failed step leaves the file closed too
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e) {
                }
                FileOps.closeQuietly(connection);
            }
        }

        // The folder is remembered whether or not the write succeeded: page saves in their own
        // cache and preference slot 524310, others in the shared cache and slot 524316, which the
        // constructor reads.
        if (this.mode == 4) {
            defaultDirCache = currentDir;
            Preferences.getInstance().putChars(524310, defaultDirCache.toCharArray());
        } else {
            lastDirCache = currentDir;
            Preferences.getInstance().putChars(524316, lastDirCache.toCharArray());
        }

        return result;
    }

    /**
     * Opens a page saved in mode 4 (the file at url) in browser, with the state saved after it.
     * False when the file is not a saved page.
     */
    public static boolean openSaved(String url, Browser browser) {
        byte[] data = FileOps.read(url);
        // Rejects files shorter than the 8-byte head or without the marker that saveData writes in
        // mode 4.
        if (data == null || data.length < 8 || data[0] != 1 || data[1] != 47 || data[2] != 10 || data[3] != -4) {
            return false;
        }
        int length = ByteUtils.readInt(data, 4);
        // The stored page length must fit inside what follows the head.
        if (length < 0 || length > data.length - 8) {
            return false;
        }
        byte[] page = new byte[length];
        System.arraycopy(data, 8, page, 0, length);
        // Everything after the page is the browser state, possibly empty. Example: a 1000-byte
        // file with length 300 gives page bytes 8 to 307 and 692 state bytes.
        byte[] state = new byte[data.length - 8 - length];
        System.arraycopy(data, 8 + length, state, 0, state.length);
        browser.restoreState(page, state);
        return true;
    }

    /**
     * 隐藏当前视图
     */
    protected final void onHide() {
    }

    /**
     * 获取文件绝对路径
     */
    public final String getFullPath() {
        // A root label is mapped to its URL.
        String dir = (String) this.rootPaths.get(currentDir);
        return new StringBuffer().append(dir != null ? dir : currentDir).append(fileName).toString();
    }

    /**
     * 设置路径
     */
    public final void setHeader(String key, String value) {
        String dir;
        // Joins key and value into a folder path with FileOps.joinPath; only a change, compared
        // ignoring case, is stored, persisted to slot 524316 and laid out again.
        if (!(dir = FileOps.joinPath(key, value)).equalsIgnoreCase(currentDir)) {
            currentDir = dir;
            Preferences.getInstance().putChars(524316, currentDir.toCharArray());
            layoutScreen();
        }

    }

    /**
     * 开始下载
     */
    public final boolean startDownload() {
        DownloadTask task;
        // Page downloads get a .txt suffix unless the name already ends with one in any case.
        if (this.mode == 4 && this.fileName != null && !this.fileName.equals("") && !this.fileName.toLowerCase().endsWith(".txt")) {
            this.fileName = new StringBuffer().append(this.fileName).append(".txt").toString();
        }

        (task = new DownloadTask()).url = this.sourcePath;
        // Target folder: the URL of a root label, or currentDir itself.
        task.localPath = (String)this.rootPaths.get(currentDir);
        if (task.localPath == null) {
            task.localPath = currentDir;
        }

        task.fileName = this.fileName;
        task.totalSize = (int)this.fileSize;
        if (this.headers != null) {
            // Sends the Referer from the page headers when they are known.
            task.referer = (String)this.headers.get("Referer");
        }

        task.setListener(this);
        task.fileName = this.fileName;
        // Dialogs.downloadStatus values 5, 3, 6 and 4 each show an alert and stop with false; the
        // no-space text differs for page saves. Any other value lets the task be queued.
        int status = Dialogs.downloadStatus;
        boolean failed = true;
        if (status == 5) {
            this.dialog = new MessageBox(super.canvas, ResourceText.get("otj_download_no_support_file"), 1, Dialogs.TYPE_ALERT, true);
        } else if (status == 3) {
            String message;
            if (this.mode == 4) {
                message = ResourceText.get("otj_save_page_no_space");
            } else {
                message = ResourceText.get("otj_download_manager_download_can_not_save");
            }

            this.dialog = new MessageBox(super.canvas, message, 1, Dialogs.TYPE_ALERT, true);
        } else if (status == 6) {
            this.dialog = new MessageBox(super.canvas, ResourceText.get("otj_download_manager_download_error_securityexception"), 1, Dialogs.TYPE_ALERT, true);
        } else if (status == 4) {
            this.dialog = new MessageBox(super.canvas, ResourceText.get("otj_download_manager_download_error"), 1, Dialogs.TYPE_ALERT, true);
        } else {
            failed = false;
        }

        if (failed) {
            return false;
        }
        // Queued under 6, with this screen set as the task's listener above.
        dialogs.addTask(6, task);
        this.refreshScreen();
        return true;
    }

    static {
        // Back uses Command.BACK and OK uses Command.OK; both are attached to the file-name
        // TextBox and compared in commandAction.
        backCommand = new Command(ResourceText.get("qtj_game_back"), 2, 2);
        okCommand = new Command(ResourceText.get("qtj_game_ok"), 4, 1);
    }
}
