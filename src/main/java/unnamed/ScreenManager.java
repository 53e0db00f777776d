/*
 * Hosts one Browser and puts everything the user sees around it: the options menu, message boxes,
 * the symbol picker and a stack of child screens whose last element is on top. Input goes in a
 * fixed order, the first taker winning: the open dialog, then the menu, the picker, the top child,
 * and only then the browser through browserKey. Type 257 events carry a key code in x, and 260,
 * 261 and other pointer types are a press, a drag and a release. The menu and dialog fields come
 * from DialogScreen, and paint reads them to choose the soft key labels. Menu choices, message box
 * answers and the text editor's commands all come back through onCommand and commandAction.
 */
package unnamed;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The browser screen: it shows a Browser, routes keys and pointer to it, carries the options menu
 * and the soft key bar, and hosts child screens above the page (the download manager with a title
 * bar, the save-as screen over the whole canvas) and the symbol picker.
 */
public class ScreenManager extends DialogScreen implements View, PickerListener, HeaderSetter, CommandListener {

    /** Menu commands; the MessageBox kinds (Dialogs) stay below 20. */
    private static final int OPEN_URL = 21, BACK = 22, FORWARD = 23, RELOAD = 24, DOWNLOADS = 25, SAVE_PAGE = 26,
            TOOLS = 27, FONT_SIZE = 28, CHECK_UPDATE = 29, EXIT = 30, SELECT_TEXT = 31, ELEMENT_INFO = 32,
            SYMBOLS = 33, FONT_CHOICE = 34, SAVE_IMAGE = 35, EXPORT = 36, QUICK_LINKS = 37, LINKS = 38, OPEN_LINK = 39;
    /** Preferences key of the saved logins: host, user, password, ... */
    private static final int LOGINS = (9 << 16) | 1;
    /** A child screen asks to be left (the clear key while its title bar has the focus). */
    private static final int CLOSE_CHILD = 53;

    /** The title bar of the child screen has the focus, not the screen itself. */
    public boolean busy;
    /**
     * Receives the actions that leave this screen: opening a typed or chosen address, installing
     * an update, exiting and handing tel: and sms: addresses to the platform.
     */
    private Dialogs controller;
    /**
     * Built in the constructor with this screen as its View, so page events come back to the View
     * methods further down.
     */
    public Browser browser;
    /**
     * Child screens in opening order; getTop takes the last element, and openChild moves an
     * already open screen to the end instead of adding it twice.
     */
    private Vector children = new Vector();
    /**
     * Made on the first openDownloads call and reused after that, so the deleteConfirm and
     * restartConfirm answers reach the same instance.
     */
    private DownloadManagerScreen downloads;
    /**
     * Kept out of children: closeChild recognises it by reference and only clears this field, and
     * a non-null value gives it all input before any child.
     */
    private CharPicker picker;
    /** Text selection with the keys is running. */
    private boolean selecting;
    /** The last pointer press was on the soft key bar. */
    private boolean barPressed;
    /**
     * The TextBox now shown; commandAction acts on OK only when the event comes from this box.
     */
    private TextBox editor;
    /**
     * Decides what OK does in the editor: true opens the text as an address, false submits it into
     * the focused page field.
     */
    private boolean editingUrl;
    /**
     * These three commands are shared by every editor TextBox and the element info Form, so
     * commandAction tells them apart by reference.
     */
    private Command okCommand = new Command(ResourceText.get("qtj_game_ok"), Command.OK, 1);
    private Command backCommand = new Command(ResourceText.get("qtj_game_back"), Command.BACK, 2);
    private Command pasteCommand = new Command(ResourceText.get("qtj_mi_paste"), Command.SCREEN, 3);
    /** The addresses of the open Quick links or Links submenu, by item value. */
    private Vector linkMenu = new Vector();

    /**
     * The Browser is made after the controller is stored; it gets this screen as its View.
     */
    public ScreenManager(Dialogs controller) {
        this.controller = controller;
        browser = new Browser(this);
    }

    public Screen getTop() {
        // Null when no child is open, in which case input and painting go to the browser.
        return children.size() == 0 ? null : (Screen) children.lastElement();
    }

    /**
     * A child screen changed its state (the download manager going busy); the screen redraws.
     */
    public void setState(int state) {
        // Only redraws; the state value is not kept.
        canvas.refresh();
    }

    private int contentHeight() {
        // Height of the page area above the soft key bar: with a bounds height of 320 and a footer
        // height of 30 it is 290.
        return bounds.height - Widgets.footerHeight;
    }

    public void layout(int x, int y, int width, int height) {
        bounds.setBounds(x, y, width, height);
        // The browser gets the content height, not the full height, so the page never lies under
        // the soft key bar.
        browser.setViewportRange(width, contentHeight(), 0);
        for (int i = 0; i < children.size(); i++) {
            layoutChild((Screen) children.elementAt(i));
        }
    }

    private void layoutChild(Screen s) {
        // A child with a title bar fills the band between Widgets.topOffset and the soft key bar;
        // one without fills the whole canvas. With width 240, height 320, footer 30 and top offset
        // 20, a titled child gets (0, 20, 240, 270).
        if (s.header != null) {
            s.layout(0, Widgets.topOffset, bounds.width, contentHeight() - Widgets.topOffset);
        } else {
            s.layout(0, 0, bounds.width, bounds.height);
        }
    }

    /**
     * Puts s above the page and gives it the input.
     */
    public void openChild(Screen s) {
        // The owner is set first so that close and showMessage called from the child's onEnter
        // already reach this screen.
        s.owner = this;
        // A newly opened child gets the input in its body, not in its title bar.
        busy = false;
        if (s.header != null) {
            // Bounds are set before onEnter because onEnter runs before the child's first layout;
            // layoutChild then sets the same band again.
            s.bounds.setBounds(0, Widgets.topOffset, bounds.width, contentHeight() - Widgets.topOffset);
        }
        s.onEnter(new EnterParams());
        // Removing before adding puts a reopened child on top without a second copy in the stack.
        children.removeElement(s);
        children.addElement(s);
        layoutChild(s);
        s.onShow();
        canvas.refresh();
    }

    public void closeChild(Screen s) {
        // Closing the picker drops it without onHide and without calling onClose, so no character
        // is inserted.
        if (s == picker) {
            picker = null;
        } else if (children.removeElement(s)) {
            s.onHide();
            busy = false;
        }
        canvas.refresh();
    }

    public void closeTop() {
        Screen top = getTop();
        if (top != null) {
            closeChild(top);
        }
    }

    public void onShow() {
        // The browser is attached to the platform each time this screen becomes visible.
        Platform.attach(browser);
    }

    /**
     * Opens url in the browser; a saved page (a file: URL ending in .rob) is reopened with its state.
     */
    public void load(String url) {
        // openSaved is tried only for file: addresses ending in .rob; when it returns false the
        // address is loaded like any other.
        if (url.startsWith("file:") && url.endsWith(".rob") && SaveFileScreen.openSaved(url, browser)) {
            return;
        }
        browser.loadUrl(url);
    }

    public DownloadManagerScreen openDownloads() {
        if (downloads == null) {
            downloads = new DownloadManagerScreen(controller, ResourceText.get("qtj_mi_downloads"), this);
        }
        openChild(downloads);
        return downloads;
    }

    protected void paint(Graphics g) {
        Screen top = getTop();
        int width = bounds.width;
        // A child with a title bar covers the page: its area is filled with the first UI colour,
        // the child paints clipped to that area, and the title bar is drawn with the clip widened
        // to the full height and the busy flag showing where the focus is.
        if (top != null && top.header != null) {
            g.setClip(0, 0, width, contentHeight());
            g.setColor(UiStyle.colors[0]);
            g.fillRect(0, 0, width, contentHeight());
            top.paint(g);
            g.setClip(0, 0, width, bounds.height);
            top.header.paint(width, busy, g);
        } else {
            // Without a titled child the page is painted clipped to the area above the bar, then
            // the picker over it; a full-canvas child is painted last and the method returns, so
            // no soft key bar is drawn under it.
            g.setClip(0, 0, width, contentHeight());
            browser.paint(g);
            g.setClip(0, 0, width, bounds.height);
            if (picker != null) {
                picker.paint(g);
            }
            if (top != null) {
                top.paint(g);
                return;
            }
        }
        // Default labels are Options and Back; the chain below overrides them in priority order:
        // dialog, menu, picker, text selection, and last any browser state other than 101.
        String left = ResourceText.get("qtj_mi_options");
        String right = ResourceText.get("qtj_game_back");
        if (dialog != null) {
            left = ResourceText.get("qtj_game_ok");
            // A message box that asks no question shows no right label.
            right = dialog.isQuestion() ? ResourceText.get("qtj_game_cancel") : null;
        } else if (menu != null) {
            left = ResourceText.get("qtj_mi_choose");
        } else if (picker != null) {
            left = ResourceText.get("qtj_mi_insert");
        } else if (selecting) {
            left = ResourceText.get("qtj_mi_copy");
            right = ResourceText.get("qtj_game_cancel");
        } else if (top == null && browser.state != 101) {
            left = ResourceText.get("qtj_game_ok");
        }
        Widgets.drawSoftKeys(bounds, left, right, g);
    }

    public boolean onEvent(InputEvent event) {
        int type = event.getType();
        // The dialog sees every event first; when it does not use it the event goes on through the
        // rest of the chain.
        if (dialog != null && dialog.handleInput(event)) {
            return true;
        }
        if (type == 260) {
            // Only a press records whether the gesture began on the soft key bar; later drags and
            // releases use this flag.
            barPressed = event.y >= contentHeight();
        }
        // While the menu or picker is open, pointer events of a gesture that began on the bar are
        // swallowed, and a release on the bar becomes a key: with width 240 a release at x 50
        // sends -6 (left), one at x 200 sends -7 (right).
        if ((menu != null || picker != null) && type != 257 && barPressed) {
            // a tap that starts on the soft key bar acts as the soft key under it
            if (type == 262 && event.y >= contentHeight()) {
                onEvent(new InputEvent(257, event.x < bounds.width / 2 ? -6 : -7, 0));
            }
            return true;
        }
        if (menu != null) {
            MenuList open = menu;
            // The left soft key chooses the highlighted item, as Fire does; other events go to the
            // list itself.
            if (type == 257 && DisplayCanvas.isMenuKey(event.x)) {
                // the left soft key chooses, as Fire does
                open.selectCurrent();
            } else {
                open.handleEvent(event);
            }
            // The field is cleared only if it still holds the same list, so a menu set while the
            // choice was handled is kept.
            if (menu == open && !open.isActive()) {
                menu = null;
            }
            canvas.refresh();
            return true;
        }
        if (picker != null) {
            // Back drops the picker without inserting; the menu key is turned into the Fire key
            // code so the picker needs to know only one choose key.
            if (type == 257 && canvas.isBackKey(event.x)) {
                picker = null;
            } else if (type == 257) {
                picker.handleKey(DisplayCanvas.isMenuKey(event.x) ? canvas.getKeyCode(DisplayCanvas.FIRE) : event.x);
            } else {
                picker.handlePointer(event);
            }
            canvas.refresh();
            return true;
        }
        Screen top = getTop();
        if (top != null) {
            // While the title bar has the focus, Down moves it into the child's body, and Fire,
            // Back or a command key close the child.
            if (type == 257 && busy) {
                int action = canvas.gameAction(event.x);
                if (action == DisplayCanvas.DOWN) {
                    busy = false;
                } else if (action == DisplayCanvas.FIRE || canvas.isBackKey(event.x) || canvas.isCommandKey(event.x)) {
                    closeTop();
                }
                canvas.refresh();
                return true;
            }
            // The child gets the event first; a Back key it leaves unused closes it.
            if (!top.onEvent(event) && type == 257 && canvas.isBackKey(event.x)) {
                closeTop();
            }
            return true;
        }
        // With no child open, keys go to browserKey and pointer events below the content area are
        // only acted on at release, as a soft key tap.
        if (type == 257) {
            browserKey(event.x);
        } else if (event.y >= contentHeight()) {
            if (type == 262) {
                softKey(event.x < bounds.width / 2);
            }
        } else if (type == 260) {
            browser.onPointerPressed(event.x, event.y);
        } else if (type == 261) {
            browser.onPointerDragged(event.x, event.y);
        } else {
            browser.onPointerReleased(event.x, event.y);
        }
        return true;
    }

    /**
     * A tap on the soft key bar, or a soft key in a state without its own keys.
     */
    private void softKey(boolean left) {
        // A tap turns into the same -6 or -7 code that browserKey then tests with isMenuKey and
        // isBackKey.
        browserKey(left ? -6 : -7);
    }

    private void browserKey(int key) {
        // The key is read in one of four modes in this order: browser state 102 with a list, state
        // 103 with a field, text selection, and page navigation.
        int action = canvas.gameAction(key);
        boolean menuKey = DisplayCanvas.isMenuKey(key);
        boolean backKey = canvas.isBackKey(key);
        if (browser.state == 102) {
            // The focused element is checked for a multiple-choice list, which changes what Fire,
            // the menu key and Back do below.
            SelectElement select = browser.currentPage.focus instanceof SelectElement
                    ? (SelectElement) browser.currentPage.focus : null;
            if (action == DisplayCanvas.UP || action == DisplayCanvas.DOWN) {
                browser.handleKey(action);
            } else if (action == DisplayCanvas.FIRE && select != null && select.multiple) {
                browser.toggleCheck();
            } else if ((menuKey || backKey) && select != null && select.multiple) {
                browser.commitSelect();
            } else if (action == DisplayCanvas.FIRE || menuKey) {
                browser.selectOption();
            } else if (backKey) {
                browser.toggleCheck();
            }
        } else if (browser.state == 103) {
            // The cancel key deletes a character, while the menu key, Back and Fire call
            // clearField.
            if (canvas.isCancelKey(key)) {
                browser.deleteChar();
            } else if (menuKey || backKey || action == DisplayCanvas.FIRE) {
                browser.clearField();
            } else {
                // A dial key is passed with action 0 so a digit that shares a key with a direction
                // is typed, not taken as a move.
                browser.onKey(key, DisplayCanvas.isDialKey(key) ? 0 : action);
            }
        } else if (selecting) {
            // Fire or the menu key copy the selected content, leave selection mode and confirm
            // with a short message; Back leaves without copying.
            if (menuKey || action == DisplayCanvas.FIRE) {
                Clipboard.getInstance().copy(browser.getSelectedContent());
                selecting = false;
                browser.clearSelection();
                showMessage(ResourceText.get("qtj_copy_success"), false);
            } else if (backKey) {
                selecting = false;
                browser.clearSelection();
            } else if (action == DisplayCanvas.DOWN) {
                browser.moveCursorToNextText();
            } else if (action == DisplayCanvas.UP) {
                browser.moveCursorToPrevText();
            } else if (action == DisplayCanvas.RIGHT) {
                browser.moveCursorNextChar();
            } else if (action == DisplayCanvas.LEFT) {
                browser.repaintCursor();
            }
        } else if (menuKey) {
            openMenu();
        } else if (backKey) {
            browser.goBack();
        } else if (key == '*') {
            browser.scrollToTop();
        } else if (key == '#') {
            browser.scrollToBottom();
        } else if (action == DisplayCanvas.UP) {
            browser.scrollUp();
        } else if (action == DisplayCanvas.DOWN) {
            browser.scrollPageUp();
        } else if (action == DisplayCanvas.LEFT) {
            browser.scrollToPrevLink(false);
        } else if (action == DisplayCanvas.RIGHT) {
            browser.scrollPageEnd();
        } else if (action == DisplayCanvas.FIRE) {
            browser.activateCurrent();
        }
        // Every key ends with a redraw, whichever mode handled it.
        canvas.refresh();
    }

    private boolean fieldFocused() {
        // A non-null input value is taken to mean that a text field has the focus; the symbol
        // picker item depends on it.
        return browser.getInputValue() != null;
    }

    private void openMenu() {
        MenuList m = new MenuList(canvas);
        // Each item's last argument is chosen from the current state, for example 0 for Back when
        // there is history and 2 when there is none, and 3 or 1 for the link lists depending on
        // whether they exist.
        m.addItem(new MenuItem(ResourceText.get("qtj_mi_goto"), OPEN_URL, this, 0));
        m.addItem(new MenuItem(ResourceText.get("qtj_game_back"), BACK, this, browser.canGoBack() ? 0 : 2));
        m.addItem(new MenuItem(ResourceText.get("qtj_mi_forward"), FORWARD, this, browser.canGoForward() ? 0 : 2));
        m.addItem(new MenuItem(ResourceText.get("qtj_mi_reload"), RELOAD, this, browser.hasPage() ? 0 : 2));
        m.addItem(new MenuItem(ResourceText.get("qtj_mi_downloads"), DOWNLOADS, this, 0));
        m.addItem(new MenuItem(ResourceText.get("qtj_save_page"), SAVE_PAGE, this, browser.hasPage() ? 4 : 6));
        m.addItem(new MenuItem(ResourceText.get("qtj_mi_tools"), TOOLS, this, 1));
        m.addItem(new MenuItem(ResourceText.get("qtj_mi_font_size"), FONT_SIZE, this, 1));
        m.addItem(new MenuItem(ResourceText.get("qtj_mi_check_update"), CHECK_UPDATE, this, 4));
        m.addItem(new MenuItem(ResourceText.get("qtj_mi_quick_links"), QUICK_LINKS, this, AppState.getQuickLinks() == null ? 3 : 1));
        m.addItem(new MenuItem(ResourceText.get("qtj_mi_links"), LINKS, this, AppState.linkUrls == null ? 3 : 1));
        m.addItem(new MenuItem(ResourceText.get("qtj_mi_exit"), EXIT, this, 0));
        // The menu is placed at x 2 with its bottom on the top edge of the soft key bar: with
        // content height 290 and a menu 120 high it starts at y 170.
        m.setPosition(2, contentHeight() - m.getHeight());
        // Setting the field hands all following input to the menu until it closes.
        menu = m;
        canvas.refresh();
    }

    private void openSubmenu(int id) {
        // One popup serves three choices: the tools, the two link lists, and by default the font
        // sizes.
        MenuList sub = new MenuList(canvas, MenuList.MODE_POPUP);
        if (id == TOOLS) {
            sub.addItem(new MenuItem(ResourceText.get("qtj_mi_select_text"), SELECT_TEXT, this, browser.hasPage() ? 0 : 2));
            sub.addItem(new MenuItem(ResourceText.get("qtj_mi_element_info"), ELEMENT_INFO, this,
                    browser.getCurrentCursor() != null ? 0 : 2));
            sub.addItem(new MenuItem(ResourceText.get("qtj_mi_symbols"), SYMBOLS, this, fieldFocused() ? 0 : 2));
            ElementInfo focus = browser.getCurrentCursor();
            sub.addItem(new MenuItem(ResourceText.get("qtj_mi_save_image"), SAVE_IMAGE, this,
                    focus != null && focus.kind == 2 && focus.link != null ? 0 : 2));
            sub.addItem(new MenuItem(ResourceText.get("qtj_mi_export"), EXPORT, this, 0));
        } else if (id == QUICK_LINKS || id == LINKS) {
            // Cleared so that the item values, which index this list, start from 0 for the submenu
            // being built.
            linkMenu.removeAllElements();
            Vector links = AppState.getQuickLinks();
            // Quick links are stored as title and address pairs; i + 1 < size skips an odd last
            // element, so a size of 5 gives two items. The id test comes first, so for LINKS the
            // quick links list is never touched.
            for (int i = 0; id == QUICK_LINKS && i + 1 < links.size(); i += 2) {
                addLink(sub, (String) links.elementAt(i), (String) links.elementAt(i + 1));
            }
            // linkTitles and linkUrls are read in parallel by the same index.
            for (int i = 0; id == LINKS && i < AppState.linkUrls.length; i++) {
                addLink(sub, AppState.linkTitles[i], AppState.linkUrls[i]);
            }
        } else {
            // Three sizes, 0 to 2; the current one is marked with "> " and the item value holds
            // its number, which the FONT_CHOICE case reads as data.
            for (int size = 0; size < 3; size++) {
                MenuItem item = new MenuItem((AppState.fontSize == size ? "> " : "") + ResourceText.get("qtj_mi_font_" + size),
                        FONT_CHOICE, this, 8);
                item.value = size;
                sub.addItem(item);
            }
        }
        menu.openSubmenu(sub, id);
    }

    /** An item of the open links submenu: choosing it opens url. */
    private void addLink(MenuList sub, String title, String url) {
        MenuItem item = new MenuItem(title, OPEN_LINK, this, 8);
        item.value = linkMenu.size();
        linkMenu.addElement(url);
        sub.addItem(item);
    }

    /**
     * Handles both message box answers (kinds below 20) and menu commands (21 and up); every case
     * ends with one redraw.
     */
    public void onCommand(int command, int data) {
        Screen top = getTop();
        switch (command) {
            case Dialogs.TYPE_ALERT:
            case Dialogs.TYPE_CONFIRM:
            case Dialogs.errorNotice:
            case Dialogs.noAction:
                // A message box over the save-as screen is removed from it; only a confirm
                // answered with a non-negative data starts its download.
                if (top instanceof SaveFileScreen) {
                    SaveFileScreen save = (SaveFileScreen) top;
                    save.dialog = null;
                    if (command == Dialogs.TYPE_CONFIRM && data >= 0) {
                        save.startDownload();
                    }
                }
                break;
            case Dialogs.deleteConfirm:
                if (data >= 0) {
                    // The answer is passed on as a boolean: data 1 gives true, any other
                    // non-negative data false.
                    downloads.removeCurrentTask(data == 1);
                }
                break;
            case Dialogs.restartConfirm:
                if (data >= 0) {
                    downloads.retryTask();
                }
                break;
            case Dialogs.optionalUpdateAction:
            case Dialogs.forcedUpdateAction:
                // A non-negative answer installs from the update's download address; a forced
                // update exits afterwards whatever the answer was.
                if (data >= 0) {
                    controller.install(UpdateManager.instance.downloadUrl);
                }
                if (command == Dialogs.forcedUpdateAction) {
                    controller.exit();
                }
                break;
            case CLOSE_CHILD:
                closeTop();
                break;
            case OPEN_URL:
                editingUrl = true;
                String url = browser.getPageUrl();
                openEditor(ResourceText.get("qtj_mi_goto"), url == null || WebResources.schemeOf(url) == 9 ? "http://" : url,
                        1024, TextField.URL);
                break;
            case BACK:
                browser.goBack();
                break;
            case FORWARD:
                browser.goForward();
                break;
            case RELOAD:
                browser.reload();
                break;
            case DOWNLOADS:
                openDownloads();
                break;
            case SAVE_PAGE:
                openChild(new SaveFileScreen((byte) 4, canvas, browser.getPageTitle(), browser.getPageUrl(), controller));
                break;
            case TOOLS:
            case FONT_SIZE:
            case QUICK_LINKS:
            case LINKS:
                openSubmenu(command);
                break;
            case CHECK_UPDATE:
                UpdateManager.instance.checkUpdate();
                break;
            case OPEN_LINK:
                controller.openUrl((String) linkMenu.elementAt(data), false);
                break;
            case EXIT:
                controller.exit();
                break;
            case SELECT_TEXT:
                browser.resetCursor();
                browser.saveSelection();
                selecting = true;
                break;
            case ELEMENT_INFO:
                showElementInfo();
                break;
            case SYMBOLS:
                openInputPanel();
                break;
            case SAVE_IMAGE:
                openChild(new SaveFileScreen((byte) 3, canvas, null, browser.getCurrentCursor().link, controller));
                break;
            case EXPORT:
                openChild(new SaveFileScreen((byte) 5, canvas, ResourceText.get("qtj_export_name"), null, controller));
                break;
            case FONT_CHOICE:
                // the pages loaded from now on are laid out in the chosen size too
                AppState.fontSize = AppState.defaultFontSize = AppState.firstPageFontSize = (byte) data;
                byte shown = browser.currentPage.fontSize;
                browser.currentPage.fontSize = (byte) data;
                try {
                    browser.reloadCurrentBytes();
                } catch (RuntimeException e) {
                    // a page without stored bytes keeps its layout until it is loaded again
                    browser.currentPage.fontSize = shown;
                }
                break;
            default:
                break;
        }
        canvas.refresh();
    }

    private void showElementInfo() {
        Form form = new Form(ResourceText.get("qtj_mi_element_info"));
        // Current, previous and next element, headed by the texts qtj_info_0 to qtj_info_2 by
        // index; a missing element is skipped.
        ElementInfo[] infos = { browser.getCurrentCursor(), browser.getPrevElementInfo(), browser.getNextElementInfo() };
        for (int i = 0; i < infos.length; i++) {
            ElementInfo info = infos[i];
            if (info == null) {
                continue;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(ResourceText.get("qtj_info_" + i)).append('\n');
            sb.append(ResourceText.get("qtj_info_kind")).append(ResourceText.get("qtj_info_kind_" + info.kind)).append('\n');
            if (info.link != null) {
                sb.append(ResourceText.get("qtj_info_link")).append(info.link).append('\n');
            }
            if (info.label != null) {
                sb.append(ResourceText.get("qtj_info_label")).append(info.label).append('\n');
            }
            if (info.text != null) {
                sb.append(ResourceText.get("qtj_info_text")).append(info.text).append('\n');
            }
            sb.append(ResourceText.get("qtj_info_size")).append(info.itemWidth).append('x').append(info.itemHeight).append('\n');
            // A time is shown only when the timestamp is positive.
            if (info.timestamp > 0) {
                sb.append(ResourceText.get("qtj_info_time")).append(new Date(info.timestamp)).append('\n');
            }
            form.append(sb.toString());
        }
        form.addCommand(backCommand);
        form.setCommandListener(this);
        // The form's only command is Back, which commandAction answers by going back to the
        // canvas.
        canvas.show(form);
    }

    private void openEditor(String title, String value, int maxLength, int constraints) {
        // Null becomes an empty string and longer text is cut to maxLength, since a MIDP TextBox
        // rejects initial text longer than its maximum: 1100 characters with a limit of 1024 keep
        // the first 1024.
        if (value == null) {
            value = "";
        }
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
        editor = new TextBox(title, value, maxLength, constraints);
        editor.addCommand(okCommand);
        editor.addCommand(backCommand);
        editor.addCommand(pasteCommand);
        editor.setCommandListener(this);
        canvas.show(editor);
    }

    public void commandAction(Command c, Displayable d) {
        // Paste keeps the editor open; every other command closes the editor or the info form
        // below.
        if (c == pasteCommand) {
            Clipboard.getInstance().paste(editor, controller);
            return;
        }
        // Only OK from the editor acts; Back, and any command from the info form, just leave.
        if (c == okCommand && d == editor) {
            String text = editor.getString();
            if (editingUrl) {
                controller.openUrl(text.trim(), false);
            } else {
                browser.setFieldsAndSubmit(text);
            }
        }
        // Editor state is reset before going back so the next opening starts as a field edit
        // unless OPEN_URL sets editingUrl again.
        editor = null;
        editingUrl = false;
        canvas.goBack();
    }

    public void showMessage(String message, boolean modal) {
        showBox(message, Dialogs.TYPE_ALERT, modal);
    }

    private void showBox(String message, int kind, boolean modal) {
        // Setting the dialog field makes it take input first and changes the soft key labels in
        // paint.
        dialog = new MessageBox(canvas, message, 1, kind, modal);
        canvas.refresh();
    }

    // PickerListener: the picker closes with its chosen character, which goes into the focused field.
    public void onClose() {
        String value = browser.getInputValue();
        // The picked character is appended to the end of the field's current text, only while a
        // field has the focus.
        if (value != null) {
            browser.setFieldText(value + picker.currentChar());
        }
    }

    // HeaderSetter: the file chosen for a file field or the upload action.
    public void setHeader(String folder, String name) {
        // The chosen path is stored in Upload.file and also shown as the field's text.
        Upload.file = folder + name;
        browser.setFieldText(Upload.file);
    }

    // View

    public void onPageCommitted() {
        canvas.refresh();
    }

    public void paintOverlay() {
    }

    public void onScrollEnd() {
    }

    public void repaintArea(int x, int y, int width, int height) {
        canvas.repaintRegion(x, y, width, height);
    }

    public void repaint() {
        canvas.refresh();
    }

    public void showAlert(String message, boolean modal) {
        showMessage(message, modal);
    }

    public void showWarning(String message) {
        showBox(message, Dialogs.noAction, true);
    }

    public void showError(String message) {
        showBox(message, Dialogs.errorNotice, true);
    }

    public boolean confirmOpen(String url) {
        return true;
    }

    public void activateObject() {
    }

    /**
     * On a login field with both fields empty, fills in what was saved for the page's host; the
     * next activation edits the field.
     */
    public boolean handleLoginInput() {
        String[] values = browser.getLoginValues();
        // Returns false as soon as either login field holds text, so values the user typed are
        // never overwritten.
        if (values[0] != null && values[0].length() > 0 || values[1] != null && values[1].length() > 0) {
            return false;
        }
        // Saved logins are one flat list of host, user, password triples.
        Vector logins = Preferences.getInstance().getVector(LOGINS, 1);
        int at = loginIndex(logins);
        return at >= 0 && browser.commitInput((String) logins.elementAt(at + 1), (String) logins.elementAt(at + 2));
    }

    /** Index of the page host's entry in logins, or -1. */
    private int loginIndex(Vector logins) {
        String host = WebResources.getHost(browser.getPageUrl());
        // i + 2 < size needs a whole triple; a null list gives -1. For [a.com, u1, p1, b.org, u2,
        // p2] and host b.org the result is 3, so the user is at 4 and the password at 5.
        for (int i = 0; logins != null && i + 2 < logins.size(); i += 3) {
            if (logins.elementAt(i).equals(host)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps the submitted login for the page's host; the submit goes on.
     */
    public boolean login(String user, String password) {
        // A host already saved gets its user and password replaced; a new host is appended as a
        // triple; the list is then written back to the preferences.
        Vector logins = Preferences.getInstance().getVector(LOGINS, 1);
        if (logins == null) {
            logins = new Vector();
        }
        int at = loginIndex(logins);
        if (at < 0) {
            at = logins.size();
            logins.addElement(WebResources.getHost(browser.getPageUrl()));
            logins.addElement(user);
            logins.addElement(password);
        }
        logins.setElementAt(user, at + 1);
        logins.setElementAt(password, at + 2);
        Preferences.getInstance().putVector(LOGINS, logins);
        // Always false, so the submit goes on after the login is stored.
        return false;
    }

    public void dial(String number) {
        controller.callPlatform("tel:" + number);
    }

    public void sendSms(String address, String body) {
        // The body is added as a query only when it is not empty: address 123 and body hi give
        // sms:123?body=hi.
        controller.callPlatform("sms:" + address + (body == null || body.length() == 0 ? "" : "?body=" + body));
    }

    public void editText(String title, String value, boolean password, String format, int maxLength) {
        editingUrl = false;
        // A format of digits, '*' and 'N' only (such as "*N" or "4N") takes digits only.
        boolean digits = format != null && format.indexOf('N') >= 0;
        for (int i = 0; digits && i < format.length(); i++) {
            digits = "*N0123456789".indexOf(format.charAt(i)) >= 0;
        }
        // The numeric or free-text constraint is combined with PASSWORD for password fields.
        openEditor(title, value, maxLength, (digits ? TextField.NUMERIC : TextField.ANY) | (password ? TextField.PASSWORD : 0));
    }

    /** The symbol picker for the focused field. */
    public void openInputPanel() {
        // The picker gets this screen as its listener and owner; its chosen character arrives
        // through onClose.
        picker = new CharPicker(this);
        picker.owner = this;
        picker.open = true;
        canvas.refresh();
    }

    public void openFileSelector() {
        // The chosen file comes back through setHeader, which puts the path into the focused
        // field.
        FileBrowser files = new FileBrowser(canvas);
        files.files = true;
        files.open(this, ResourceText.get("qtj_file_browsing"));
    }

    /**
     * 1004, a download offer [url, file name, size, referer], opens the save-as screen.
     */
    public void onStateChange(int event, Vector items) {
        // Only event 1004 with at least four items opens the save-as screen; an unparseable size
        // leaves fileSize at 0 and a Referer header is set only when the fourth item is non-null.
        if (event == 1004 && items != null && items.size() >= 4) {
            SaveFileScreen save = new SaveFileScreen((byte) 1, canvas, (String) items.elementAt(1),
                    (String) items.elementAt(0), controller);
            try {
                save.fileSize = Long.parseLong((String) items.elementAt(2));
            } catch (RuntimeException e) {
                // an unknown size stays 0
            }
            if (items.elementAt(3) != null) {
                save.headers = new Hashtable();
                save.headers.put("Referer", items.elementAt(3));
            }
            openChild(save);
        }
        canvas.refresh();
    }

    public void onLoadError(int event, String message) {
        canvas.refresh();
    }

    public void onDownloadFinished(int code, String name) {
        showMessage(code == 0 ? ResourceText.get("qtj_save_page_success") : ResourceText.get("qtj_ibg_image_save_fail"), false);
    }

    public void onPageInfo(int code, String message) {
    }

    public void onSelectionStart() {
        selecting = true;
        canvas.refresh();
    }

    /**
     * Content that is not a page goes to the save-as screen.
     */
    public void onDownload(String uri, String url, String mimeType, Hashtable extra) {
        // The save-as screen gets no file name, and the extra table is used as its request
        // headers.
        SaveFileScreen save = new SaveFileScreen((byte) 1, canvas, null, url, controller);
        save.headers = extra;
        openChild(save);
    }

    public void onMessage(String key, String message) {
        // Null and empty messages are not shown.
        if (message != null && message.length() > 0) {
            showMessage(message, false);
        }
    }
}
