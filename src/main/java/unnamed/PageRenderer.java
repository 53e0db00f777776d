package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a FormPage: text, links with the focus highlight, images from the image store, form
 * fields, the open select popup, and the text selection with its caret and handles. Elements are
 * in page coordinates; the page's scrollX and scrollY (zero or below) shift them onto the screen.
 * Each paint redraws everything inside the Graphics clip from the page as it stands, so a
 * scroll or a changed area needs no bookkeeping here: the caller asks the display to repaint it.
 */
public final class PageRenderer {

	private static final int VISITED = 0x800080;
	/** A link to the page fetched ahead (the page's next page). */
	private static final int PRELOADED = 0x008040;
	private static final int SELECTION = 0xB4D5FF;

	/** The view size: the popup stays inside it, and nothing below it is drawn. */
	private int width;
	private int height;
	/** The clip paint was given; drawing a field cuts it and puts it back. */
	private final Rect clip = new Rect();

	public final void resize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * r is in screen coordinates. The next paint redraws it from the page; nothing is cached.
	 */
	public final void invalidate(Rect r) {
	}

	/**
	 * The page's scrollY already holds the new position; the next paint draws from it.
	 */
	public final void scroll(int dy) {
	}

	public final void paint(Graphics g, FormPage page) {
		if (page == null || page.page == null || page.page.outBuffer == null) {
			return;
		}
		Font font = AppState.getFont(page.fontSize);
		g.setFont(font);
		clip.setBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		int top = clip.y - page.scrollY;
		int bottom = Math.min(clip.y + clip.height, height) - page.scrollY;
		int[] sel = selection(page);
		ElementList list = page.page.outBuffer;
		for (int i = 0, n = list.size(); i < n; i++) {
			Element e = (Element) list.elementAt(i);
			if (e.hidden || e.y > bottom || e.y + e.height < top && e.parts == null) {
				continue;
			}
			boolean focused = e == page.focus && Platform.theme().isHighlight();
			if (e instanceof InputElement && ((InputElement) e).inputType != 6) {
				paintInput(g, page, (InputElement) e, font, focused);
			} else if (e instanceof SelectElement) {
				paintSelect(g, page, (SelectElement) e, font, focused);
			} else if (e.type == 36 || e instanceof InputElement) {
				paintImage(g, page, e, focused);
			} else {
				paintText(g, page, e, i, font, focused, sel);
			}
		}
		if (page.cursorElement >= 0 && page.cursorElement < list.size()) {
			paintCaret(g, page, page.cursorElement, page.cursorPart, page.cursorChar, page.anchorElement >= 0);
			if (page.anchorElement >= 0) {
				paintCaret(g, page, page.anchorElement, page.anchorPart, page.anchorChar, true);
			}
		}
		if (page.state == 102 && page.focus instanceof SelectElement) {
			paintPopup(g, page, (SelectElement) page.focus, font);
		}
		page.dirty = false;
	}

	/**
	 * The selection ends ordered as {row, part, char} twice, or null when nothing is selected.
	 */
	private static int[] selection(FormPage page) {
		if (page.anchorElement < 0 || page.cursorElement < 0) {
			return null;
		}
		int[] s = page.getSelection();
		if (s[3] < s[0] || s[3] == s[0] && (s[4] < s[1] || s[4] == s[1] && s[5] < s[2])) {
			return new int[] {s[3], s[4], s[5], s[0], s[1], s[2]};
		}
		return s;
	}

	private void paintText(Graphics g, FormPage page, Element e, int row, Font font, boolean focused, int[] sel) {
		String href = e.getAttribute((short) 110);
		int kind = e.getIntAttribute((short) 12);
		boolean link = e.type == 3 || e.type == 49 || kind == 2 || kind == 93;
		int color = UiStyle.colors[1];
		if (link) {
			color = page.containsMatch(e) ? PRELOADED
					: page.lookup != null && href != null && page.lookup.containsKey(href) ? VISITED : UiStyle.colors[49];
		}
		int parts = e.parts == null ? 1 : e.parts.length;
		for (int p = 0; p < parts; p++) {
			Element part = FormPage.getSubItem(e, p);
			String text = part.getAttribute((short) 155);
			int x = part.x + page.scrollX;
			int y = part.y + page.scrollY;
			if (focused) {
				g.setColor(Platform.theme().highlightColor(true, false, link, true));
				g.fillRect(x - 1, y, part.width + 2, part.height);
			}
			if (text == null) {
				continue;
			}
			if (sel != null && (row > sel[0] || row == sel[0] && p >= sel[1]) && (row < sel[3] || row == sel[3] && p <= sel[4])) {
				int from = row == sel[0] && p == sel[1] ? Math.min(sel[2], text.length()) : 0;
				int to = row == sel[3] && p == sel[4] ? Math.min(sel[5], text.length()) : text.length();
				if (to > from) {
					g.setColor(SELECTION);
					g.fillRect(x + font.substringWidth(text, 0, from), y, font.substringWidth(text, from, to - from), part.height);
				}
			}
			g.setColor(focused ? UiStyle.colors[9] : color);
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
			if (link) {
				int w = font.stringWidth(text);
				g.drawLine(x, y + font.getHeight() - 1, x + w - 1, y + font.getHeight() - 1);
			}
		}
	}

	private void paintInput(Graphics g, FormPage page, InputElement input, Font font, boolean focused) {
		int x = input.x + page.scrollX;
		int y = input.y + page.scrollY;
		int w = input.width;
		int h = input.height;
		switch (input.inputType) {
			case 2:
				return;
			case 3:
			case 4: {
				int s = Math.min(h, font.getHeight()) - 4;
				int by = y + (h - s) / 2;
				g.setColor(UiStyle.colors[0]);
				g.fillRect(x + 1, by, s, s);
				g.setColor(focused ? UiStyle.colors[50] : UiStyle.colors[48]);
				if (input.inputType == 3) {
					g.drawRect(x + 1, by, s, s);
				} else {
					g.drawArc(x + 1, by, s, s, 0, 360);
				}
				if (input.checked) {
					g.setColor(UiStyle.colors[1]);
					if (input.inputType == 3) {
						g.fillRect(x + 4, by + 3, s - 5, s - 5);
					} else {
						g.fillArc(x + 4, by + 3, s - 5, s - 5, 0, 360);
					}
				}
				return;
			}
			case 7:
			case 8: {
				String label = input.value != null ? input.value : input.getAttribute((short) 155);
				g.setColor(focused ? UiStyle.colors[50] : UiStyle.colors[7]);
				g.fillRoundRect(x, y, w - 1, h - 1, 6, 6);
				g.setColor(UiStyle.colors[48]);
				g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
				if (label != null) {
					g.setColor(focused ? UiStyle.colors[9] : UiStyle.colors[8]);
					g.drawString(label, x + w / 2, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
				}
				return;
			}
			default: {
				String value = input.value == null ? "" : input.value;
				if (input.inputType == 1) {
					StringBuffer stars = new StringBuffer();
					for (int i = value.length(); i > 0; i--) {
						stars.append('*');
					}
					value = stars.toString();
				}
				g.setColor(UiStyle.colors[0]);
				g.fillRect(x, y, w - 1, h - 1);
				g.setColor(focused ? UiStyle.colors[50] : UiStyle.colors[48]);
				g.drawRect(x, y, w - 1, h - 1);
				if (focused) {
					g.drawRect(x + 1, y + 1, w - 3, h - 3);
				}
				int ty = y + (h - font.getHeight()) / 2;
				g.clipRect(x + 2, y, w - 4, h);
				g.setColor(UiStyle.colors[8]);
				g.drawString(value, x + 3, ty, Graphics.TOP | Graphics.LEFT);
				if (input.editing && page.state == 103) {
					int cx = x + 3 + font.substringWidth(value, 0, Math.min(input.caret, value.length()));
					g.drawLine(cx, ty, cx, ty + font.getHeight() - 1);
				}
				g.setClip(clip.x, clip.y, clip.width, clip.height);
			}
		}
	}

	private void paintSelect(Graphics g, FormPage page, SelectElement select, Font font, boolean focused) {
		int x = select.x + page.scrollX;
		int y = select.y + page.scrollY;
		int w = select.width;
		int h = select.height;
		g.setColor(UiStyle.colors[0]);
		g.fillRect(x, y, w - 1, h - 1);
		g.setColor(focused ? UiStyle.colors[50] : UiStyle.colors[48]);
		g.drawRect(x, y, w - 1, h - 1);
		// the arrow box at the right end
		int a = h - 1;
		g.fillRect(x + w - a, y, a, h);
		g.setColor(UiStyle.colors[9]);
		int cx = x + w - a / 2 - 1;
		int cy = y + h / 2 - 2;
		g.fillTriangle(cx - 4, cy, cx + 4, cy, cx, cy + 4);
		StringBuffer shown = new StringBuffer();
		for (int i = 0, n = select.options.size(); i < n; i++) {
			Object o = select.options.elementAt(i);
			if (o instanceof SelectOption && (select.multiple ? ((SelectOption) o).selected : i == select.selectedIndex)) {
				if (shown.length() > 0) {
					shown.append(", ");
				}
				shown.append(label(o));
			}
		}
		g.clipRect(x + 2, y, w - a - 4, h);
		g.setColor(UiStyle.colors[8]);
		g.drawString(shown.toString(), x + 3, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		g.setClip(clip.x, clip.y, clip.width, clip.height);
	}

	private static String label(Object option) {
		if (option instanceof TextItem) {
			return ((TextItem) option).text == null ? "" : ((TextItem) option).text;
		}
		SelectOption o = (SelectOption) option;
		return o.text != null ? o.text : FormAction.optionValue(o);
	}

	/**
	 * The popup opens below the select when there is more room there than above, as
	 * Browser.openSelect sized it. popupBounds gets the rows' area in page coordinates; the rows
	 * start at its top, one rowHeight each.
	 */
	private void paintPopup(Graphics g, FormPage page, SelectElement select, Font font) {
		int rows = select.visibleRows;
		int rowHeight = select.rowHeight;
		int below = page.viewHeight - (select.y + select.height + page.scrollY);
		int above = select.y + page.scrollY;
		int h = rows * rowHeight;
		int w = select.width;
		for (int i = 0, n = select.options.size(); i < n; i++) {
			w = Math.max(w, font.stringWidth(label(select.options.elementAt(i))) + rowHeight + 8);
		}
		w = Math.min(w, width - 4);
		int px = Math.max(2, Math.min(select.x + page.scrollX, width - w - 2)) - page.scrollX;
		int py = below > above ? select.y + select.height + 2 : select.y - h - 2;
		select.popupBounds.setBounds(px, py, w, h);
		int x = px + page.scrollX;
		int y = py + page.scrollY;
		g.setColor(UiStyle.colors[7]);
		g.fillRect(x - 2, y - 2, w + 4, h + 4);
		g.setColor(UiStyle.colors[48]);
		g.drawRect(x - 2, y - 2, w + 3, h + 3);
		for (int r = 0; r < rows && select.top + r < select.options.size(); r++) {
			int index = select.top + r;
			Object o = select.options.elementAt(index);
			int ry = y + r * rowHeight;
			boolean lit = index == select.highlighted;
			if (lit) {
				g.setColor(UiStyle.colors[50]);
				g.fillRect(x, ry, w, rowHeight);
			}
			int tx = x + 4;
			if (o instanceof SelectOption) {
				int s = Math.min(rowHeight, font.getHeight()) - 6;
				SelectOption option = (SelectOption) o;
				boolean on = select.multiple ? option.pending : index == select.selectedIndex;
				g.setColor(lit ? UiStyle.colors[9] : UiStyle.colors[48]);
				if (select.multiple) {
					g.drawRect(tx, ry + 3, s, s);
				} else {
					g.drawArc(tx, ry + 3, s, s, 0, 360);
				}
				if (on) {
					g.fillRect(tx + 2, ry + 5, s - 3, s - 3);
				}
				tx += s + 6;
			}
			g.setColor(lit ? UiStyle.colors[9] : o instanceof TextItem ? UiStyle.colors[10] : UiStyle.colors[8]);
			g.drawString(label(o), tx, ry + (rowHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void paintImage(Graphics g, FormPage page, Element e, boolean focused) {
		int x = e.x + page.scrollX;
		int y = e.y + page.scrollY;
		String key = e.getAttribute((short) 148);
		Image image = key == null ? null : (Image) page.images.get(key);
		if (image == null && key != null) {
			String url = FormPage.urlOf(page);
			image = key.startsWith("/") && WebResources.schemeOf(url) == 9 ? jarImage(key)
					: RequestDispatcher.getInstance().getImage(WebResources.resolveUrl(key, url));
			page.putImage(key, image);
		}
		if (image != null) {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(UiStyle.colors[52]);
			g.drawRect(x, y, e.width - 1, e.height - 1);
			String alt = e.getAttribute((short) 155);
			if (alt != null) {
				g.setColor(UiStyle.colors[10]);
				g.drawString(alt, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (focused) {
			g.setColor(Platform.theme().highlightColor(true, false, true, true));
			g.drawRect(x - 1, y - 1, e.width + 1, e.height + 1);
		}
	}

	/** An image of the app's own pages (such as the HOT block's header), read from the jar. */
	private static Image jarImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The caret is a line at the cursor; with a selection each end also gets a handle below it,
	 * inside the area Browser.handlePointer takes as the handle (15 pixels either side, 16 below).
	 */
	private void paintCaret(Graphics g, FormPage page, int row, int part, int offset, boolean handle) {
		int[] r;
		try {
			r = page.cursorRect(row, part, offset);
		} catch (RuntimeException e) {
			return;
		}
		int x = r[0] + page.scrollX;
		int y = r[1] + page.scrollY;
		g.setColor(UiStyle.colors[49]);
		g.drawLine(x, y, x, y + r[2] - 1);
		if (handle) {
			g.fillTriangle(x, y + r[2], x - 6, y + r[2] + 8, x + 6, y + r[2] + 8);
			g.fillRect(x - 6, y + r[2] + 8, 13, 6);
		}
	}
}
