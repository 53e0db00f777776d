/*
 * Draws a numbered, scrollable menu on a DisplayCanvas and chains popup submenus through child and
 * parent links, the deepest open submenu taking input first. addItem relayouts, and layout sizes
 * the box from the item count and widest label. handleEvent sends pointer press, drag and release
 * (260 to 262) to hit-testing and key presses (257, code in ev.x) to navigation and digit
 * shortcuts. Activating an item without submenu closes its menu and all parents, then calls
 * onCommand on the item's target Screen. paint walks the chain and draws each menu; a static
 * deflate helper compresses byte arrays.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuList {

	
	public static final int MODE_STATIC = 0;
	public static final int MODE_POPUP = 1;
	public static final int MODE_RADIO = 2;

	private Rect bounds;
	private Vector items;
	private DisplayCanvas screen;
	/**
	 * Index of the highlighted row; a press outside the box sets it to -1, which makes the next
	 * release close the menu.
	 */
	private int selected;
	private int scrollOffset;
	
	private String separator;
	
	private int mode;
	private boolean active;
	private int padding;
	private int lineHeight;
	private int arrowSize;
	/**
	 * Rows shown at once, set by layout; scrolling applies when items.size() exceeds it.
	 */
	private byte visibleCount;
	
	/**
	 * Links of the open submenu chain; close clears both sides of the parent link.
	 */
	private MenuList child, parent;
	private boolean dragging;
	
	
	public MenuList(DisplayCanvas screen) {
		this(screen, MODE_STATIC);
	}
	
	public MenuList(DisplayCanvas screen, int mode) {
		
		this.mode = MODE_STATIC;
		active = true;
		padding = 6;
		lineHeight = 2 + AppState.fontSize;
		this.separator = ".";
		this.screen = screen;
		this.mode = mode;
		bounds = new Rect();
		
		items = new Vector();
		// Half the font height minus 2, rounded up to even: height 16 gives 6, height 18 gives 7,
		// then 8.
		arrowSize = AppState.getFont(AppState.fontSize).getHeight() / 2 - 2;
		if (arrowSize % 2 == 1) arrowSize++;
	}
	
	public final boolean addItem(MenuItem item) {
		items.addElement(item);
		layout();
		return true;
	}
	
	public final boolean handleEvent(InputEvent ev) {
		
		// Pointer events return handlePointer's result; key presses and other types always return
		// true, handled or not.
		switch (ev.getType()) {
			
			// pointer pressed, dragged, released
			case 260:
			case 261:
			case 262:
				
				return handlePointer(ev);
			
			// key pressed
			case 257:
			
				handleKey(ev.x);
				break;
		}
		return true;
	}
	
	private boolean handlePointer(InputEvent ev) {
		
		if (child != null) {
			// The child gets the event first; if it returns false or has closed itself meanwhile,
			// this menu handles the event too.
			if (child.handlePointer(ev) && child != null) return true;
		}
		
		// With scrolling, 12 pixels of arrow area are taken from the height before dividing it
		// into rows, and row hit-tests skip the top 6.
		int scrollPadding = items.size() > visibleCount ? 12 : 0;
		int lineHeight = (bounds.height - scrollPadding) / visibleCount;
		int row;
		
		if (260 == ev.getType()) {
			
			if ( ! bounds.contains(ev.x, ev.y)) {
				selected = -1;
				return false;
			}
			dragging = true;
			
			screen.repaintRegion(bounds.x, bounds.y, bounds.width, bounds.height);
			
			row = (ev.y - bounds.y - (scrollPadding > 0 ? 6 : 0)) / lineHeight;
			selected = row + scrollOffset;
			
			// A press below the last full row clamps to the last visible row.
			if (selected > scrollOffset + visibleCount - 1) selected = scrollOffset + visibleCount - 1;
			
		} else if (262 == ev.getType()) {
			
			if (selected < 0) {
				close(false);
				screen.repaintRegion(bounds.x, bounds.y, bounds.width, bounds.height);
			}
			// A release selects only if it lands on the row pressed; the deepest open menu's item
			// is then activated.
			if (dragging && bounds.contains(ev.x, ev.y)) {
				row = (ev.y - bounds.y - (scrollPadding > 0 ? 6 : 0)) / lineHeight;
				if (row + scrollOffset == selected) {
					// item selected
					selectCurrent();
					screen.repaintRegion(bounds.x, bounds.y, bounds.width, bounds.height);
				}
			}
			dragging = false;
		}
		
		return true;
	}
	
	private boolean handleKey(int key) {
		if ( ! active || items.size() == 0) return false;
		
		// Keys go to the open child only; this menu reports them unprocessed and does not repaint.
		if (child != null) {
			child.handleKey(key);
			return false;
		}
		
		boolean processed = false;
		
		if (screen.isBackKey(key)) {
			close(false);
			processed = true;
			
		} else if (DisplayCanvas.isDialKey(key)) {

			int i;
			switch (key) {
			
				case '#':
					// '#' and '*' activate the 10th and 11th items, matching the labels paint
					// draws for rows 9 and 10.
					if (items.size() >= 10) {
						MenuItem item = (MenuItem) items.elementAt(9);
						activateItem(item);
						processed = true;
					}
					break;
					
				case '*':
					if (items.size() >= 11) {
						MenuItem item = (MenuItem) items.elementAt(10);
						activateItem(item);
						processed = true;
					}
					break;
					
				case '1': case '2': case '3': case '4': case '5':
				case '6': case '7': case '8': case '9': case '0':
					
					// Maps '1' to index 0 through '9' to 8, and '0' to 9: k = 0 gives (0 - 1 + 10)
					// % 10 = 9.
					int k = key - '1' + 1;
					i = ((k - 1) + 10) % 10;
					
					if (items.size() > i && i >= 0) {
						selected = i;
						// Scrolls just enough to show row i: with 5 visible rows, i = 8 sets
						// scrollOffset to 8 - 5 + 1 = 4.
						if (i >= visibleCount + scrollOffset) {
							scrollOffset += i - visibleCount + 1 - scrollOffset;
						}
						if (i < scrollOffset) {
							scrollOffset -= scrollOffset - i;
						}
						MenuItem item = (MenuItem) items.elementAt(i);
						activateItem(item);
						processed = true;
					}
					break;
			}
			
		} else {
			
			int action = screen.getGameAction(key);
			
			if (active) {
				
				switch (action) {
				
					case DisplayCanvas.LEFT:
						
						// a popup submenu closes on LEFT
						if (mode == MenuList.MODE_POPUP) {
							close(false);
							processed = true;
						}
						break;
						
					case DisplayCanvas.UP:
						
						// UP from the first item wraps to the last and scrolls to show the last
						// page; DOWN from the last returns to the top.
						if (selected > 0) {
							selected--;
							if (selected < scrollOffset) scrollOffset--;
						} else {
							selected = items.size() - 1;
							scrollOffset = Math.max(0, items.size() - visibleCount);
						}
						processed = true;
						break;
						
					case DisplayCanvas.DOWN:
						
						if (selected < items.size() - 1) {
							selected++;
							if (selected > scrollOffset + visibleCount - 1) scrollOffset++;
						} else {
							selected = 0;
							scrollOffset = 0;
						}
						
						processed = true;
						break;
						
					case DisplayCanvas.RIGHT:
					
						MenuItem item;
						item = (MenuItem) items.elementAt(selected);
						
						// RIGHT acts only on items with a submenu; others ignore it.
						if (item.hasSubmenu()) {
							activateItem(item);
							processed = true;
						}
						break;
					
					case DisplayCanvas.FIRE:
						
						// handle command
						item = (MenuItem) items.elementAt(selected);
						activateItem(item);
						processed = true;
						break;
				}
			}
		}

		if (processed) screen.repaintRegion(bounds.x, bounds.y, bounds.width, bounds.height);
		return processed;
	}
	
	public final void selectCurrent() {
		
		MenuList menu = this;
		// Selection acts on the deepest open submenu.
		while (menu.child != null) {
			menu = menu.child;
		}
		
		MenuItem item = (MenuItem) menu.items.elementAt (menu.selected) ;
		menu.activateItem (item) ;
	}
	
	private void activateItem(MenuItem item) {
		
		if (item.isDisabled()) return;
		
		// Leaf items close the whole chain upward; items with a submenu leave it open.
		if ( ! item.hasSubmenu ()) {
			
			// close menu hierarchy
			MenuList m = this;
			while (m != null) {
				// parent is read before close, which sets it to null.
				MenuList next = m.parent;
				m.close(false);
				m = next;
			}
		}
		
		Screen target;
		
		// Radio items pass their value and other items -1; items with a submenu reach onCommand as
		// well.
		if (null != (target = item.target)) {
			if (item.isRadio()) {
				target.onCommand(item.id, item.value);
			} else {
				target.onCommand(item.id, -1);
			}
		}
	}
	
	public final void paint(Graphics g) {
		
		// draw this menu and every open submenu
		MenuList menu = this;
		
		// One pass per menu, from this one down the child chain.
		do {
			int bg = UiStyle.colors[8];
			int cur = UiStyle.colors[9];
			int dis = UiStyle.colors[10];
			int brd = UiStyle.colors[48];
			int selbrd = UiStyle.colors[49];
			int selbg = UiStyle.colors[50];
			int selsh = UiStyle.colors[7];
			
			g.setFont(UiStyle.font());
			
			int x = menu.bounds.x;
			int y = menu.bounds.y;
			
			// Clips the stored width to the canvas, so the change stays after painting.
			if (menu.bounds.width + x > menu.screen.getClipRect().width) {
				menu.bounds.width = menu.screen.getClipRect().width - x;
			}
			
			g.setColor(selsh);
			g.fillRect(menu.bounds.x, menu.bounds.y, menu.bounds.width, menu.bounds.height);
			
			Widgets.drawPanel(UiStyle.images[3], menu.bounds.x, menu.bounds.y, menu.bounds.width, menu.bounds.height, false, false, g);
			
			g.setColor(brd);
			Widgets.drawBorder(menu.bounds.x, menu.bounds.y, menu.bounds.width, menu.bounds.height, g);
			
			// Row pitch, the same itemHeight that layout uses.
			int ly = UiStyle.font().getHeight() + menu.lineHeight;
			
			if (menu.items.size() > menu.visibleCount) {
				
				g.setColor(UiStyle.colors[52]);
				g.drawLine(menu.bounds.x + 1, menu.bounds.y + 8, menu.bounds.x + menu.bounds.width - 2, menu.bounds.y + 8);
				g.drawLine(menu.bounds.x + 1, menu.bounds.y + menu.bounds.height - 9, menu.bounds.x + menu.bounds.width - 2, menu.bounds.y + menu.bounds.height - 9);
				
				menu.paintArrow(true, g);
				menu.paintArrow(false, g);
			}
			
			// Only rows from scrollOffset to scrollOffset + visibleCount - 1 are drawn.
			int to = Math.min(menu.scrollOffset + menu.visibleCount, menu.items.size());
			
			for (int i = menu.scrollOffset; i < to; i++) {
				
				int iy = y + menu.lineHeight + (i - menu.scrollOffset) * ly + (menu.items.size() > menu.visibleCount ? 6 : 0);
				
				if (i == menu.selected) {
					
					Widgets.drawHighlight(x + 3, iy + menu.lineHeight, menu.bounds.width - 6, ly - menu.lineHeight, selbrd, selbg, 1, false, g);
					Widgets.drawPanel(UiStyle.images[4], x + 3, iy + menu.lineHeight, menu.bounds.width - 6, ly - menu.lineHeight, true, false, g);
				}
				
				MenuItem item = (MenuItem) menu.items.elementAt(i);
				StringBuffer sb = new StringBuffer();

				if (item.isDisabled()) {
					g.setColor(dis);
				} else if (i == menu.selected) {
					g.setColor(cur);
				} else {
					g.setColor(bg);
				}
				
				// Prefixes mirror the key shortcuts: rows 0 to 8 get 1 to 9, row 9 '#', row 10
				// '*', later rows none; radio items in a radio menu get none.
				if (menu.mode != MODE_RADIO || ! item.isRadio()) {

					if (i < 9) {
						sb.append((i + 1) % 10).append(menu.separator);
					} else if (i == 9) {
						sb.append("#").append(menu.separator);
					} else if (i == 10) {
						sb.append("*").append(menu.separator);
					}
				}
				
				int maxWidth = menu.bounds.width - (2 * menu.padding);
				if (item.hasSubmenu()) maxWidth -= menu.arrowSize;
				String text = GeomUtil.fitText(sb.append(item.text).toString(), maxWidth, UiStyle.font(), Config.getTextWidth());
				
				// draw text
				UiStyle.drawText(text, menu.padding + x, iy + menu.lineHeight, Graphics.TOP | Graphics.LEFT, g);
				
				if (item.hasSubmenu()) {
					
					int ax = x + menu.bounds.width - menu.arrowSize - 1;
					int ay = iy + (ly - menu.arrowSize) / 2 - 1 + menu.lineHeight;
					// Right-pointing triangle arrowSize high and half as wide, its tip at
					// mid-height.
					g.fillTriangle(ax, ay, ax, ay + menu.arrowSize, ax + menu.arrowSize / 2, ay + (ay + menu.arrowSize - ay) / 2);
				}
				
				// line below items flagged with bit 4
				if ((item.flags & 4) != 0) {
					g.setColor(brd);
					g.drawLine(x + 3, iy + ly, x + menu.bounds.width - 4, iy + ly);
				}
			}
			
		} while ((menu = menu.child) != null) ;
	}
	
	private void paintArrow(boolean up, Graphics g) {
		
		int x = bounds.x + (bounds.width / 2);
		int x1 = x - 4;
		int x2 = x + 4;
		int y, y1, y2;
		
		if (up) {
			
			y = bounds.y + 2;
			y1 = y + 4;
			y2 = y + 4;
			
			// Color 53 when rows are hidden in that direction, color 54 otherwise.
			if (scrollOffset > 0) {
				g.setColor(UiStyle.colors[53]);
			} else {
				g.setColor(UiStyle.colors[54]);
			}
			
			g.fillTriangle(x, y, x1, y1, x2, y2);
			
		} else {
			
			if (scrollOffset + visibleCount < items.size()) {
				g.setColor(UiStyle.colors[53]);
			} else {
				g.setColor(UiStyle.colors[54]);
			}
			
			y = bounds.y + bounds.height - 3;
			y1 = y2 = y - 4;
			
			g.fillTriangle(x, y, x1, y1, x2, y2);
		}
	}
	
	public final void setPosition(int x, int y) {
		this.bounds.x = x;
		this.bounds.y = y;
	}
	
	public final boolean isActive() {
		return active;
	}
	
	private void close(boolean showMenu) {
		
		// Does nothing once inactive; otherwise resets selection and scroll, unlinks from the
		// parent and notifies the canvas.
		if ( ! active) return;
		
		selected = 0;
		scrollOffset = 0;
		
		if (parent != null) {
			parent.child = null;
			parent = null;
		}
		
		screen.onMenuClosed();
		active = false;
	}

	public final int size() {
		return items.size();
	}

	public final int getWidth() {
		return bounds.width;
	}

	public final int getHeight() {
		return bounds.height;
	}
	
	/**
	 * Sizes the menu from its items. If every row cannot fit above Widgets.bottomMargin, it drops rows
	 * one at a time from size - 1 and adds room for arrows. Width is capped at 15 text widths or
	 * the screen width minus 10.
	 */
	public final void layout() {
		
		Font font = UiStyle.font();

		int itemHeight = font.getHeight() + lineHeight;
		int ch = items.size() * itemHeight + 4 * lineHeight;
		
		if (ch > screen.getClipRect().height - Widgets.bottomMargin) {
			
			// Example: itemHeight 20, lineHeight 6, arrowSize 6, 12 items and 200 pixels free: 264
			// does not fit, so counts drop from 11 until 8 gives 160 + 24 + 12 = 196.
			visibleCount = (byte) (items.size() - 1);
			
			while (visibleCount > 0) {
				bounds.height = visibleCount * itemHeight + 4 * lineHeight + 2 * arrowSize;
				if (bounds.height <= screen.getClipRect().height - Widgets.bottomMargin) {
					break;
				}
				visibleCount--;
			}
			
		} else {
			bounds.height = ch;
			visibleCount = (byte) items.size();
		}

		bounds.width = padding << 1;
		
		for (int i = 0; i < items.size(); i++) {
			
			MenuItem item = (MenuItem) items.elementAt(i);
			String text = item.text;
			
			// Width is measured with a digit prefix (i + 1) % 10 on each non-radio row, while
			// paint draws '#', '*' or nothing from row 9 on.
			if (mode != MODE_RADIO || ! item.isRadio()) {
				text = new StringBuffer().append((i + 1) % 10).append(separator).append(text).toString();
			}
			
			int tw = font.stringWidth(text) + 2 * padding + 2;
			
			if (item.hasSubmenu()) tw += arrowSize;

			if (tw > bounds.width) bounds.width = tw;
		}
		
		// Example: Config.getTextWidth() of 8 and a 240-pixel canvas cap the width at min(120,
		// 230) = 120.
		int maxWidth = Math.min(15 * Config.getTextWidth(), screen.getClipRect().width - 10);
		if (bounds.width > maxWidth) bounds.width = maxWidth;
	}

	public final void openSubmenu(MenuList sub, int id) {
		
		MenuList menu = this;
		
		// go to last submenu
		while (menu.child != null) {
			menu = menu.child;
		}
		
		// find the item with this id (the last item if none matches)
		MenuItem item = null;
		for (int i = 0; i < menu.items.size(); i++) {
			item = (MenuItem) menu.items.elementAt(i);
			
			if (item.id == id) {
				break;
			}
		}
		
		// Only popup menus open as submenus, and a parent with no items opens none.
		if (sub.mode != MenuList.MODE_POPUP) return;
		if (item == null) return;
		
		menu.child = sub;
		menu.child.layout();
		sub.parent = menu;
		
		// The submenu overlaps the parent's right edge by 4 pixels and starts level with the
		// item's row, then is pulled up above the bottom margin and left inside the screen, but no
		// further left than x = 4.
		int x = menu.bounds.x + menu.bounds.width - 4;
		int y = menu.bounds.y + (menu.items.indexOf(item) - menu.scrollOffset) * (UiStyle.font().getHeight() + menu.lineHeight) + (menu.items.size() > menu.visibleCount ? 6 : 0);
		
		if (y + sub.bounds.height > menu.screen.getClipRect().height - Widgets.bottomMargin) {
			y = menu.screen.getClipRect().height - Widgets.bottomMargin - sub.bounds.height;
		}
		
		if (x + sub.bounds.width > menu.screen.getClipRect().width - 2) x = menu.screen.getClipRect().width - 2 - sub.bounds.width;
		if (x < 4) x = 4;
		
		sub.setPosition(x, y);
		
		menu.screen.repaintRegion(sub.bounds.x, sub.bounds.y, sub.bounds.width, sub.bounds.height);
	}


	public final boolean intersects(Rect bounds) {
		
		MenuList menu = this;
		
		while (menu != null) {
			// True if this menu or any open submenu overlaps the given bounds.
			if (menu.bounds.intersects(bounds)) {
				return true;
			}
			menu = menu.child;
		}
		return false;
	}

	public final void closeAll() {
		// Closes only the deepest open menu, which unlinks it, so the next call closes its parent.
		if (child != null) {
			child.closeAll();
			return;
		}
		close(false);
	}

	public MenuList() {}

	/**
	 * Compresses b through DeflateOutputStream; returns null for null input or when any exception
	 * is thrown.
	 */
	public static byte[] deflate(byte[] b) {
	    byte[] deflateData = null;
	    ByteArrayOutputStream baos = null;
	    try {
	      if (b != null) {
	        baos = new ByteArrayOutputStream();
	        DeflateOutputStream def = new DeflateOutputStream(baos, 1);
	        DataOutputStream out = new DataOutputStream(def);
	        out.write(b);
	        out.flush();
	        def.close();
	        deflateData = baos.toByteArray();
	        baos.close();
	      }
	    } catch (Exception e) {}
	    return deflateData;
	  }
}
