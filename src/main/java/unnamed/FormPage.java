/*
 * Keeps the state of one displayed page: the element list of its DataRecord, the focusable items
 * built from it, the focused item, the vertical scroll offset and a text selection given by an
 * anchor and a cursor. applyResponse installs a page and its addresses, and attach then rebuilds
 * items through filterItems and loadImages, indexes named fields and picks a starting focus, so
 * applyResponse must come first because attach reads page.flags without a null check. focusNext
 * and focusPrevious move focus one visual line at a time and report how far they scrolled, with
 * clampScroll holding scrollY in range. The cursor methods move a character position across text
 * elements and scroll it into view. loginFields, substitute and parseVariable find password-style
 * inputs and fill variable references from field values.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class FormPage {
	/**
	 * Compared with "1" in the constructor to choose the starting font size.
	 */
	public String name = "";
	/**
	 * Filled by loadImages with the elements of type 36. attach and clear leave it as is, so it
	 * grows across pages, and the contains check keeps out duplicates.
	 */
	public Vector selectableItems = new Vector(5);
	/**
	 * Focusable elements in outBuffer order. focusIndex indexes this Vector, filterItems rebuilds
	 * it, and clear sets it to null.
	 */
	public Vector items = new Vector();
	public Hashtable lookup = null;
	private Vector pendingItems = new Vector();
	/**
	 * Maps field names to InputElement or SelectElement objects. It is rebuilt only when
	 * page.flags is 1, and a later field with the same name replaces an earlier one.
	 */
	public Hashtable fieldsByName = null;
	/**
	 * -1 means no focus has been chosen yet. attach picks a default only in that case, and
	 * applyResponse resets it to -1 when the final URL changes.
	 */
	public int focusIndex = -1;
	/**
	 * GlobalGeom.hotIndex when the HOT block now on the page was laid.
	 */
	public int hotStart = 2;
	public int viewWidth;
	public int viewHeight;
	public int contentHeight;
	public int scrollX;
	/**
	 * Zero or negative: the content is drawn shifted up by -scrollY pixels.
	 */
	public int scrollY;
	public String charset = "UTF-8";
	public HistoryEntry entry;
	public boolean dirty = true;
	boolean complete;
	protected String baseUrl;
	public String requestUrl;
	public String url;
	public String nextUrl;
	/**
	 * Elements whose attribute 110 resolves to the address last given to preload. It stays null
	 * until the first preload.
	 */
	private Vector matches;
	/**
	 * Cache for loginFields. applyResponse and clear drop it.
	 */
	private InputElement[] inputFields;
	public Hashtable variables = new Hashtable(1);
	public Hashtable images = new Hashtable(1);
	public int state = 101;
	public DataRecord page;
	public Element focus;
	public Element lastElement;
	public int passwordIndex = -1;
	public byte fontSize;
	public int anchorElement = -1;
	public int anchorPart = -1;
	public int anchorChar = -1;
	/**
	 * Each triplet (element, part, char) indexes page.outBuffer, then parts (0 when an element has
	 * no parts), then characters of that part's text. -1 means unset.
	 */
	public int cursorElement = -1;
	public int cursorPart = -1;
	public int cursorChar = -1;
	public boolean hasFocus = false;
	/**
	 * Read by focusPrevious as its index step. itemBefore resets it to 1.
	 */
	int step = 1;

	public FormPage(String paramString) {
		this.name = paramString;
		byte b;
		// Page name "1" takes AppState.firstPageFontSize and any other name takes defaultFontSize.
		// A response can override either later.
		if ("1".equals(paramString)) {
			b = AppState.firstPageFontSize;
		} else {
			b = AppState.defaultFontSize;
		}

		this.fontSize = b;
	}

	public final void attach(String paramString) {
		if (this.pendingItems != null) {
			this.pendingItems.removeAllElements();
		}

		if (this.items != null) {
			this.items.removeAllElements();
		}

		if (this.fieldsByName != null) {
			this.fieldsByName.clear();
		}

		// Only this block checks page for null. The flags test below dereferences it, so a page
		// must already be applied.
		if (this.page != null) {
			this.contentHeight = this.page.height;
		}
		// filterItems may set focusIndex from an element that requests focus, so it runs before
		// the default choice further down.
		this.filterItems(paramString);
		this.loadImages(paramString);
		int m;

		// When flags is not 1, fieldsByName keeps its earlier object, emptied above, or stays
		// null.
		if (this.page.flags == 1) {
			this.fieldsByName = new Hashtable();
			m = this.page.outBuffer.size();

			for (int i = 0; i < m; ++i) {
				Element element;
				if ((element = (Element) this.page.outBuffer.elementAt(i)) instanceof InputElement && ((InputElement) element).name != null) {
					this.fieldsByName.put(((InputElement) element).name, element);
				} else if (element instanceof SelectElement && ((SelectElement) element).name != null) {
					this.fieldsByName.put(((SelectElement) element).name, element);
				}
			}
		}

		// Default focus is the first item whose type is not 36, or index 0 if every item is type
		// 36. For example, item types [36, 36, 5] give focusIndex 2.
		if (this.items != null &&
				this.items.size() > 0 &&
				this.focusIndex == -1) {
			this.focusIndex = 0;

			for (m = 0; m < this.items.size(); ++m) {
				if (((Element) this.items.elementAt(m)).type != 36) {
					this.focusIndex = m;
					break;
				}
			}
		}

		// focusIndex can be left over from an earlier, longer item list. When it is out of range,
		// focus keeps its previous element.
		if (this.focusIndex >= 0 && this.focusIndex < this.items.size()) {
			this.focus = (Element) this.items.elementAt(this.focusIndex);
		}
	}

	/**
	 * Adds the page's images (type 36) not yet known to selectableItems, e.g. after the HOT block
	 * or an expanded group added some.
	 */
	public final void loadImages(String paramString) {
		int m = this.page.outBuffer.size();
		for (int i = 0; i < m; ++i) {
			Element element;
			if ((element = (Element) this.page.outBuffer.elementAt(i)).type == 36 &&
					!this.selectableItems.contains(element)) {
				this.selectableItems.addElement(element);
			}
		}
	}

	public final void preload(String paramString) {
		if (this.matches == null) {
			this.matches = new Vector(1);
		} else {
			this.matches.removeAllElements();
		}

		// With a null address or no items, matches is left empty.
		if (paramString != null && this.items != null) {
			int size = this.items.size();

			for (int i = 0; i < size; ++i) {
				Element element = (Element) this.items.elementAt(i);
				// attribute 110 is resolved against the current page address before comparing
				if (element.getAttribute((short) 110) != null &&
						paramString.equals(WebResources.resolveUrl(element.getAttribute((short) 110), this.url))) {
					this.matches.addElement(element);
				}
			}
		}
	}

	public final void filterItems(String paramString) {
		// hasFocus records whether any element set attribute 216 to 1. If several do, the last one
		// sets focusIndex because the loop does not stop.
		this.hasFocus = false;
		if (this.items != null) {
			this.items.removeAllElements();
		} else {
			this.items = new Vector();
		}

		int i;

		if (this.page != null && this.page.outBuffer != null) {
			i = this.page.outBuffer.size();

			Element element;
			for (int j = 0; j < i; ++j) {
				if ((element = (Element) this.page.outBuffer.elementAt(j)).isFocusable() &&
						(!ByteUtils.isFlagSet(element.getAttribute((short) 148)) || !paramString.equals("1"))) {
					this.items.addElement(element);
					if (element.getIntAttribute((short) 216) == 1) {
						// The index is within items, not within outBuffer.
						this.focusIndex = this.items.indexOf(element);
						this.hasFocus = true;
					}
				}
			}
		}
	}

	public final void applyResponse(Response response) {
		if (response != null) {
			// A fontSize of -1 in the response keeps the current size.
			if (response.fontSize != -1) {
				this.fontSize = response.fontSize;
			}

			this.page = response.page;
			// the login fields are found again on the page applied
			this.inputFields = null;
			if (this.page != null &&
					this.page.outBuffer != null &&
					this.page.outBuffer.size() > 0) {
				this.lastElement = (Element) this.page.outBuffer.elementAt(this.page.outBuffer.size() - 1);
			} else {
				this.lastElement = null;
			}

			String finalUrl;
			// The URL comparison ignores case. A changed final URL resets focus and scroll, while
			// the same URL keeps the reader's place. A null finalUrl leaves url unchanged.
			if ((finalUrl = response.finalUrl) != null) {
				if (!finalUrl.equalsIgnoreCase(this.url)) {
					this.focusIndex = -1;
					this.focus = null;
					this.scrollY = 0;
					this.scrollX = 0;
				}

				this.url = finalUrl;
			}

			// requestUrl and baseUrl are overwritten even with null, but charset keeps its old
			// value when the response has none.
			this.requestUrl = response.requestUrl;
			String str = response.charset;
			this.baseUrl = response.baseUrl;
			if (str != null) {
				this.charset = str;
			}

		}
	}

	public final boolean isSelectOpen() {
		if (this.focus == null) {
			return false;
		}

		// True whenever the focused element is a SelectElement. instanceof already yields false
		// for null.
		return this.focus instanceof SelectElement;
	}

	public final Element nextFocusable() {
		Element element = null;
		if (this.focus != null) {
			element = this.itemAfter(this.focusIndex);
		}

		return element;
	}

	/**
	 * Returns the item at paramInt + 1, or null past the end. For example, with 3 items, 1 gives
	 * item 2, 2 gives null, and -1 gives item 0.
	 */
	Element itemAfter(int paramInt) {
		if (this.items != null && this.items.size() != 0) {
			if (paramInt >= this.items.size() - 1) {
				return null;
			} else {
				return (Element) this.items.elementAt(paramInt + 1);
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns how many pixels the content scrolled up, or 0 when only the focus moved. k is one
	 * line: font height plus line spacing.
	 */
	public final int focusNext() {
		int i = this.scrollY;
		Element element = this.nextFocusable();
		int j = 1;
		int k = AppState.getFontHeight(this.fontSize) + Platform.theme().lineSpacing();
		// With no next item, the view scrolls one line down instead, so the last part of a long
		// page can still be reached.
		if (element == null) {
			this.scrollY -= k;
			this.clampScroll();
			return Math.abs(this.scrollY - i);
		}

		Rect rect1 = this.focus.getBounds();
		Rect rect2;
		// A next item without bounds stops the move, leaving focus and scroll unchanged.
		if ((rect2 = element.getBounds()) == null) {
			return 0;
		}

		int l = this.focusIndex;

		// skip items that sit on the same line as the focused one
		while (rect2.y < rect1.y + rect1.height - 1) {
			element = this.itemAfter(l + j);
			++j;
			if (element == null) {
				this.scrollY -= k;
				this.clampScroll();
				return Math.abs(this.scrollY - i);
			}

			if ((rect2 = element.getBounds()) == null) {
				break;
			}
		}

		// The first item of the next line starts inside the view, so focus moves to it. Otherwise
		// the else branch scrolls two lines without moving focus.
		if (rect2.y + this.scrollY <= this.viewHeight) {
			// i1 and j1 are the bottom and top of the first item on the next line. z is its
			// height, capped at one line.
			int i1 = rect2.y + rect2.height;
			int j1 = rect2.y;
			int z;
			if ((z = rect2.height) > k) {
				z = k;
			}
			int l1 = rect1.x;
			int cc;
			if ((cc = rect2.x - l1) < 0) {
				cc = -cc;
			}

			// pick the item on the next line that is horizontally closest to the focused one
			Element candidate;
			// Walks right along the next line while the horizontal gap to the old focus keeps
			// shrinking. For example, with the focus at x=50 and items at x=10, 40 and 90, the
			// gaps are 40, 10 and 40, so x=40 is chosen. The loop also ends when an item drops
			// below that line. For example, with the first item at y=100, height 20 and k=16, an
			// item at y=130 ends it.
			do {
				candidate = element;
				element = this.itemAfter(l + j);
				++j;
				if (element == null || (rect2 = element.getBounds()) == null) {
					break;
				}

				int i2;
				if ((i2 = rect2.x - l1) < 0) {
					i2 = -i2;
				}

				if (cc <= i2) {
					break;
				}

				cc = i2;
			} while (rect2.y + rect2.height - i1 < z || j1 + z > rect2.y);

			this.focusItem(candidate);
			// rect2 is now the item after the chosen one, or null. The view scrolls one line when
			// that item or the old focus reaches the bottom edge.
			if (rect2 != null && rect2.y + rect2.height + this.scrollY >= this.viewHeight) {
				this.scrollY -= k;
				this.clampScroll();
			} else if (rect1.y + rect1.height + this.scrollY >= this.viewHeight - k) {
				this.scrollY -= k;
				this.clampScroll();
			}
		} else {
			this.scrollY -= k << 1;
			this.clampScroll();
		}

		if (this.scrollY > 0) {
			this.scrollY = 0;
		}

		if (this.scrollY != i) {
			return Math.abs(this.scrollY - i);
		} else {
			return 0;
		}
	}

	/**
	 * True when there is nothing above to move to: scrollY is 0 and either no item is focused, the
	 * first item is focused, or (with paramBoolean) the first item overlaps the focused item's
	 * line. With no items, a zero content height or zero scroll counts as the top.
	 */
	boolean atTop(boolean paramBoolean) {
		if (this.items != null && this.items.size() > 0) {
			Rect focusBounds = null;
			if (this.focus != null) {
				focusBounds = this.focus.getBounds();
			}

			Element element = (Element) this.items.elementAt(0);
			Rect firstBounds = null;
			if (element != null) {
				firstBounds = element.getBounds();
			}

			if ((this.focus == null ||
					this.focus == element ||
					paramBoolean &&
							firstBounds != null &&
							focusBounds != null &&
							firstBounds.y + firstBounds.height > focusBounds.y + 1) &&
					this.scrollY == 0) {
				return true;
			}
		} else if (this.contentHeight == 0 || this.scrollY == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Mirror of focusNext. It returns -1 at the top, otherwise minus the pixels scrolled, or 0
	 * when only the focus moved.
	 */
	public final int focusPrevious() {
		if (this.atTop(true)) {
			return -1;
		}

		int i = AppState.getFontHeight(this.fontSize) + Platform.theme().lineSpacing();
		int j = this.scrollY;
		Element element = this.previousFocusable();
		// previousFocusable has just called itemBefore, which sets step to 1, so k starts at 1.
		int k = this.step;
		if (element == null) {
			if (this.scrollY < 0) {
				this.scrollY += i;
				if (this.scrollY > 0) {
					this.scrollY = 0;
				}

				return -Math.abs(this.scrollY - j);
			}
		} else {
			Rect rect1 = this.focus.getBounds();
			Rect rect2 = element.getBounds();
			int l = this.focusIndex;

			// skip items that sit on the same line as the focused one
			for (; rect2.y + rect2.height > rect1.y + 1; rect2 = element.getBounds()) {
				element = this.itemBefore(l - k);
				k += this.step;
				if (element == null) {
					if (this.scrollY < 0) {
						this.scrollY += i;
						if (this.scrollY > 0) {
							this.scrollY = 0;
						}

						return -Math.abs(this.scrollY - j);
					}

					return 0;
				}
			}

			// The previous line's bottom is still inside the view, so focus moves to it. Otherwise
			// the view scrolls up two lines and focus stays.
			if (rect2.y + rect2.height + this.scrollY > 0) {
				// i1 is the bottom of the last item on the previous line, and i2 is its height
				// capped at one line. The walk below stays on that line while an item's bottom is
				// within i2 of i1.
				int i1 = rect2.y + rect2.height;
				int i2;
				if ((i2 = rect2.height) > i) {
					i2 = i;
				}
				int j1 = rect1.x;
				int cc;
				if ((cc = rect2.x - j1) < 0) {
					cc = -cc;
				}

				// pick the item on the previous line that is horizontally closest to the focused one
				Element candidate;
				do {
					candidate = element;
					element = this.itemBefore(l - k);
					k += this.step;
					if (element == null) {
						break;
					}

					int l1;
					if ((l1 = (rect2 = element.getBounds()).x - j1) < 0) {
						l1 = -l1;
					}

					if (cc <= l1) {
						break;
					}

					cc = l1;
				} while (i1 - rect2.y - rect2.height < i2);

				this.focusItem(candidate);
				// The view scrolls up one line, only if not already at 0, when the item before the
				// chosen one or the old focus reaches the top edge.
				if (rect2 != null && rect2.y + this.scrollY < 0 && this.scrollY < 0) {
					this.scrollY += i;
					if (this.scrollY > 0) {
						this.scrollY = 0;
					}
				} else if (rect1.y + this.scrollY < i && this.scrollY < 0) {
					this.scrollY += i;
					if (this.scrollY > 0) {
						this.scrollY = 0;
					}
				}
			} else {
				this.scrollY += i << 1;
				if (this.scrollY > 0) {
					this.scrollY = 0;
				}
			}

			if (this.scrollY != j) {
				return -Math.abs(this.scrollY - j);
			}
		}

		return 0;
	}

	/**
	 * Returns the item at paramInt - 1, or null when paramInt is 0 or less.
	 */
	Element itemBefore(int paramInt) {
		// Every call resets step to 1, so focusPrevious walks back one item per iteration.
		this.step = 1;
		if (this.items != null && this.items.size() != 0) {
			return paramInt <= 0 ? null : (Element) this.items.elementAt(paramInt - 1);
		} else {
			return null;
		}
	}

	public final void focusItemAt(Element paramElement, int paramInt) {
		// Null elements and negative indexes are ignored. The index is not checked against the
		// element's position in items.
		if (paramElement != null && paramInt >= 0) {
			this.focus = paramElement;
			this.focusIndex = paramInt;
		}
	}

	void focusFirst() {
		if (this.items != null && this.items.size() != 0) {
			this.focusItemAt((Element) this.items.firstElement(), 0);
		}
	}

	void focusLast() {
		if (this.items != null && this.items.size() != 0) {
			this.focusItemAt((Element) this.items.lastElement(), this.items.size() - 1);
		}
	}

	public final Element previousFocusable() {
		Element element = null;
		if (this.focus != null) {
			element = this.itemBefore(this.focusIndex);
		}

		return element;
	}

	boolean focusItem(Element paramElement) {
		int i = -1;
		if (paramElement != null && this.items != null) {
			i = this.items.indexOf(paramElement);
		}

		// Returns false, leaving focus unchanged, when the element is not among items.
		if (paramElement != null && i >= 0) {
			this.focus = paramElement;
			this.focusIndex = this.items.indexOf(paramElement);
			return true;
		} else {
			return false;
		}
	}

	public final boolean containsMatch(Element paramElement) {
		if (this.matches != null) {
			return this.matches.indexOf(paramElement) != -1;
		} else {
			return false;
		}
	}

	/**
	 * Prefers url, then requestUrl, then the fixed default address.
	 */
	public static String urlOf(FormPage formPage) {
		String baseUrl = null;
		if (formPage != null) {
			if (formPage.url != null) {
				baseUrl = formPage.url;
			} else if (formPage.requestUrl != null) {
				baseUrl = formPage.requestUrl;
			}
		}

		if (baseUrl == null) {
			baseUrl = "http://portal.example/";
		}

		return baseUrl;
	}

	/**
	 * items and fieldsByName become null. filterItems and attach create new ones later.
	 * selectableItems, variables and images are kept.
	 */
	public final void clear() {
		if (this.pendingItems != null) {
			this.pendingItems.removeAllElements();
			this.pendingItems = null;
		}

		if (this.items != null) {
			this.items.removeAllElements();
			this.items = null;
		}

		if (this.fieldsByName != null) {
			this.fieldsByName.clear();
			this.fieldsByName = null;
		}

		this.matches = null;
		this.inputFields = null;
		this.complete = false;
	}

	/**
	 * Computed once per page and returned as-is on later calls while cached. Slot 1 holds the
	 * password field and slot 0 the login field, and either may stay null.
	 */
	public final InputElement[] loginFields() {
		// For each element, the first matching test wins and ends the scan: inputType 1, then
		// inputType 0 with a password-like name or attribute 114. Other elements match when int
		// attribute 12 is 99 and attribute 127 is password-like.
		if (this.inputFields != null) {
			return this.inputFields;
		} else {
			this.inputFields = new InputElement[2];
			if (this.page == null || this.page.outBuffer == null) {
				return this.inputFields;
			} else {
				int i = this.page.outBuffer.size();

				for (int i1 = 0; i1 < i; ++i1) {
					Element e;
					InputElement element;
					if ((e = (Element) this.page.outBuffer.elementAt(i1)) instanceof InputElement) {
						element = (InputElement) e;
						if (element.inputType == 1) {
							this.inputFields[1] = element;
							break;
						}

						if (element.inputType == 0 && isPasswordField(element.name)) {
							this.inputFields[1] = element;
							break;
						}

						if (element.inputType == 0 && isPasswordField(element.getAttribute((short) 114))) {
							this.inputFields[1] = element;
							break;
						}
					} else if (e.getIntAttribute((short) 12) == 99 && isPasswordField(e.getAttribute((short) 127))) {
						// The element's attribute 160 is parsed as a variable reference and looked
						// up in fieldsByName, which attach builds only for pages whose flags are
						// 1.
						String[] prop = parseVariable(e.getAttribute((short) 160));
						String var = prop == null ? null : prop[0];
						if (var != null) {
							e = (Element) this.fieldsByName.get(var);
							if (e instanceof InputElement && ((element = (InputElement) e).inputType == 1 || element.inputType == 0)) {
								this.inputFields[1] = element;
								break;
							}
						}
					}
				}

				// the login field is the nearest plain input before the password field
				if (this.inputFields[1] != null) {
					// The backward walk starts just before the found field's position in
					// outBuffer, and only inputType 0 qualifies.
					for (int j = this.page.outBuffer.indexOf(this.inputFields[1]) - 1; j >= 0; --j) {
						InputElement element1;
						Element e1;
						if ((e1 = (Element) this.page.outBuffer.elementAt(j)) instanceof InputElement && (element1 = (InputElement) e1).inputType == 0) {
							this.inputFields[0] = element1;
							break;
						}
					}
				}

				return this.inputFields;
			}
		}
	}

	private static boolean isPasswordField(String paramString) {
		String var = null;
		if (paramString == null) {
			return false;
		} else {
			// The match ignores case: suffixes "password", "pwd" or "passwd", or exactly "pass" or
			// "p". For example, "userPWD" matches and "passcode" does not.
			var = paramString.toLowerCase();
			return var.endsWith("password") || var.endsWith("pwd") || var.endsWith("passwd") || var.equals("pass") || var.equals("p");
		}
	}

	public final void putImage(String paramString, Image paramImage) {
		// Hashtable rejects null keys and values, so such pairs are skipped.
		if (paramString != null && paramImage != null) {
			this.images.put(paramString, paramImage);
		}
	}

	public final void removeVariable(String paramString) {
		if (paramString != null) {
			this.variables.remove(paramString);
		}
	}

	public final int[] getSelection() {
		// The order is anchor element, part, char, then cursor element, part, char. setSelection
		// reads the same order and needs at least six entries.
		return new int[]{anchorElement, anchorPart, anchorChar, cursorElement, cursorPart, cursorChar};
	}

	public final void setSelection(int[] selection) {
		this.anchorElement = selection[0];
		this.anchorPart = selection[1];
		this.anchorChar = selection[2];
		this.cursorElement = selection[3];
		this.cursorPart = selection[4];
		this.cursorChar = selection[5];
	}

	/**
	 * Returns old minus new scrollY, which is positive when the content moved up.
	 */
	int revealCursor() {
		int i = this.scrollY;
		int lineHeight = AppState.getFontHeight(this.fontSize) + Platform.theme().lineSpacing();
		int[] bounds = this.cursorRect(this.cursorElement, this.cursorPart, this.cursorChar);
		if (bounds[1] + bounds[2] + this.scrollY + lineHeight > this.viewHeight) {
			this.scrollY = -bounds[1] - bounds[2] + this.viewHeight - lineHeight;
		} else if (bounds[1] - lineHeight + this.scrollY < 0) {
			this.scrollY = -bounds[1] + lineHeight;
		}

		this.clampScroll();

		return i - this.scrollY;
	}

	/**
	 * With no parts, the element's own text is used and paramInt is ignored.
	 */
	public static String getItemText(Element paramElement, int paramInt) {
		return paramElement.parts == null ? paramElement.getAttribute((short) 155) : paramElement.parts[paramInt].getAttribute((short) 155);
	}

	static Element getSubItem(Element paramElement, int paramInt) {
		return paramElement.parts == null ? paramElement : paramElement.parts[paramInt];
	}

	public final int moveCursorLeft() {
		// Within a part it moves back one character. From part 0, char 0 it moves to the end of
		// the last part of the nearest earlier text element, or stays put if there is none.
		if (this.cursorChar > 0) {
			--this.cursorChar;
		} else if (this.cursorPart == 0) {
			ElementList elements = this.page.outBuffer;

			for (int row = this.cursorElement - 1; row >= 0; --row) {
				Element element;
				if ((element = (Element) elements.elementAt(row)).isText()) {
					this.cursorElement = row;
					this.cursorPart = element.parts == null ? 0 : element.parts.length - 1;
					this.cursorChar = getItemText(element, this.cursorPart).length();
					break;
				}
			}
		} else {
			--this.cursorPart;
			String text = getItemText((Element) this.page.outBuffer.elementAt(this.cursorElement), this.cursorPart);
			// A part without text is passed over by repeating the move, which goes on to earlier
			// parts or elements.
			if (text == null) {
				this.moveCursorLeft();
			} else {
				this.cursorChar = text.length();
			}
		}

		return this.revealCursor();
	}

	/**
	 * Returns {x, top, height} in content coordinates. offset must not exceed the text length. A
	 * non-text element gives its own box.
	 */
	public final int[] cursorRect(int row, int index, int offset) {
		Element element = (Element) this.page.outBuffer.elementAt(row);
		Font font = AppState.getFont(this.fontSize);
		int left = element.x;
		int top = element.y;
		int height = element.height;
		if (element.isText()) {
			Element sub;
			if (element.parts == null) {
				if (element.getAttribute((short) 155) != null) {
					left += font.stringWidth(element.getAttribute((short) 155).substring(0, offset));
				}
			} else {
				sub = element.parts[index];
				String text = getItemText(element, index);
				left = sub.x;
				if (text != null) {
					left += font.stringWidth(text.substring(0, offset));
				}

				top = sub.y;
				height = sub.height;
			}
		}

		return new int[]{left, top, height};
	}

	public final int moveCursorTo(int x, int y) {
		int deltaY = 0;
		int lineHeight = AppState.getFontHeight(fontSize) + Platform.theme().lineSpacing();
		Font font = AppState.getFont(fontSize);
		int prevScrollY = scrollY;
		// A point within two lines of the top or bottom edge first scrolls one line, so dragging
		// near an edge moves the view. The result is negative upward and positive downward,
		// matching the focus methods.
		if (y < lineHeight * 2) {
			scrollY += lineHeight;
			if (scrollY > 0) {
				scrollY = 0;
			}
			deltaY = -Math.abs(scrollY - prevScrollY);
		} else if (y > viewHeight - lineHeight * 2) {
			scrollY -= lineHeight;
			clampScroll();
			deltaY = Math.abs(scrollY - prevScrollY);
		}

		int rowIndex = page.outBuffer.size() - 1;
		// Converts the view y to content y, using scrollY after that scroll.
		int adjustedY = y - scrollY;
		int[] result = new int[]{-1, -1, -1};

		for (int i = 0; i <= rowIndex; ++i) {
			Element element = (Element) page.outBuffer.elementAt(i);
			if (element.isText()) {
				int subCount = element.parts == null ? 1 : element.parts.length;
				int j = 0;
				while (j < subCount) {
					Element sub = getSubItem(element, j);
					String text = sub.getAttribute((short) 155);
					if (text == null || !sub.getBounds().contains(x, adjustedY)) {
						++j;
						continue;
					}

					result[0] = i;
					result[1] = j;
					int k = 0;
					// Picks the first offset whose prefix is at least as wide as the point's
					// distance into the part. For example, with 6-pixel characters and a distance
					// of 8, widths 0 and 6 are below 8, so k becomes 2.
					while (k < text.length() && font.stringWidth(text.substring(0, k)) < x - sub.x) {
						++k;
					}
					result[2] = k;
					break;
				}

				// A hit ends the element scan. With no hit anywhere, the cursor is left unchanged.
				if (j < subCount) {
					break;
				}
			}
		}

		if (result[0] >= 0 && result[1] >= 0) {
			cursorElement = result[0];
			cursorPart = result[1];
			cursorChar = result[2];
		}

		return deltaY;
	}

	String textBetween(DataRecord rec, int rowStart, int subStart, int charStart, int rowEnd, int subEnd, int charEnd) {
		StringBuffer result = new StringBuffer();
		int threshold = AppState.getFontHeight(fontSize) + Platform.theme().lineSpacing();
		// Starting this high keeps the first comparison false without overflowing. lastBottom
		// actually stores the top y of an element's last part.
		int lastBottom = Integer.MAX_VALUE - threshold;

		for (int r = rowStart; r <= rowEnd; ++r) {
			Element element = (Element) rec.outBuffer.elementAt(r);
			if (element.isText()) {
				// A newline is added when an element starts at least one line below the previous
				// one. For example, with threshold 20 after y=100, y=118 adds none and y=120 adds
				// one.
				if (element.y >= lastBottom + threshold) {
					result.append('\n');
				}

				lastBottom = element.parts == null ? element.y : element.parts[element.parts.length - 1].y;
				int subCount = element.parts == null ? 1 : element.parts.length;

				for (int s = 0; s < subCount; ++s) {
					if (r != rowStart || s >= subStart) {
						if (r == rowEnd && s > subEnd) {
							break;
						}

						int startChar = -1;
						int endChar = -1;
						if (r == rowStart && s == subStart) {
							startChar = charStart;
						}

						if (r == rowEnd && s == subEnd) {
							endChar = charEnd;
						}

						String text = getItemText(element, s);
						if (text != null) {
							// The end character is exclusive. A part that is both start and end
							// gives substring(charStart, charEnd), and inner parts are appended
							// whole with no separator.
							if (startChar >= 0 || endChar >= 0) {
								if (startChar < 0) {
									startChar = 0;
								}

								if (endChar < 0) {
									endChar = text.length();
								}

								result.append(text.substring(startChar, endChar));
							} else {
								result.append(text);
							}
						}
					}
				}
			}
		}

		return result.toString();
	}

	public final void ensureOrdered() {
		// Compares (element, part, char) in order and swaps when the cursor is before the anchor,
		// so that anchor <= cursor.
		if (this.cursorElement < this.anchorElement || this.cursorElement == this.anchorElement && this.cursorPart < this.anchorPart || this.cursorElement == this.anchorElement && this.cursorPart == this.anchorPart && this.cursorChar < this.anchorChar) {
			this.swapSelection();
		}
	}

	public final void swapSelection() {
		int tempRow = this.anchorElement;
		int tempOffset = this.anchorChar;
		int tempIndex = this.anchorPart;

		this.anchorElement = this.cursorElement;
		this.anchorPart = this.cursorPart;
		this.anchorChar = this.cursorChar;

		this.cursorElement = tempRow;
		this.cursorChar = tempOffset;
		this.cursorPart = tempIndex;
	}

	/**
	 * Replaces $name or $(name...) references with the URL-encoded values of the fields in vars,
	 * one key at a time. The form is fixed per key by whether "$(" occurs after index 0, and a
	 * reference at index 0 is not matched because every test needs a position above 0. The method
	 * returns at once when no '$' occurs past index 0.
	 */
	public static String substitute(Hashtable vars, String str, boolean noEscape) {
		if (str != null && str.length() != 0) {
			Enumeration keys = vars.keys();

			while (keys.hasMoreElements()) {
				String varName = (String) keys.nextElement();
				boolean useParen = false;
				if (str.indexOf("$(") > 0) {
					useParen = true;
				} else {
					if (str.indexOf("$") <= 0) {
						return str;
					}
				}

				if (varName.length() > 0) {
					int nextStart = -1;

					while (true) {
						int startPos;
						if (useParen) {
							startPos = str.indexOf("$(" + varName, nextStart);
							if (startPos > 0) {
								// In the parenthesised form, the whole reference up to the next
								// ')' is replaced, including any ":mode" part.
								nextStart = str.indexOf(')', startPos);
							}
						} else {
							startPos = str.indexOf("$" + varName, nextStart);
							if (startPos > 0) {
								// In the plain form, tail starts just after the name. For example,
								// "a=$x&b" with key "x" gives startPos 2, nextStart 3, head "a="
								// and tail "&b".
								nextStart = startPos + varName.length();
							}
						}

						// A longer name that starts with varName marks another variable: skipped.
						int end = startPos + varName.length() + (useParen ? 2 : 1);
						// The character after the name decides the match. The parenthesised form
						// needs ':' or ')', and the plain form rejects letters, digits and '_'.
						// For example, key "id" does not match in "?$idx".
						char after = end < str.length() ? str.charAt(end) : ')';
						if (startPos > 0 && (useParen ? ":)".indexOf(after) < 0
								: Character.isLetterOrDigit(after) || after == '_')) {
							nextStart = end;
							continue;
						}

						if (startPos <= 0 || nextStart <= 0) {
							break;
						}

						String head = str.substring(0, startPos);
						String tail = str.substring(nextStart + 1);
						String value = "";
						// A SelectElement gives its selected option's value, or attribute 160 when
						// nothing is selected. A key whose value is neither field type becomes an
						// empty string.
						Element elem = (Element) vars.get(varName);
						if (elem instanceof InputElement) {
							if ((value = ((InputElement) elem).value) == null) {
								value = "";
							}

							if (value.length() != 0) {
								value = WebResources.urlEncode(value, true);
							}
						} else if (elem instanceof SelectElement) {
							SelectElement selectElem = (SelectElement) elem;
							if (selectElem.selectedIndex >= 0) {
								SelectOption option = (SelectOption) selectElem.options.elementAt(selectElem.selectedIndex);
								value = value + WebResources.urlEncode(option.value, true);
							} else {
								value = value + WebResources.urlEncode(selectElem.getAttribute((short) 160), true);
							}
						}

						str = head + value + tail;
						// the search goes on after the value put in
						nextStart = startPos + value.length();
					}
				}
			}

			return str;
		} else {
			return "";
		}
	}

	/**
	 * Returns {name, mode}, with mode "noesc" by default, or null when the string does not start
	 * with '$'. For example, "$(user:esc)" gives {"user","esc"}, "$(user)" gives {"user","noesc"}
	 * and "$user" gives {"user","noesc"}.
	 */
	public static String[] parseVariable(String str) {
		String[] result = null;
		if (str != null && str.length() > 0 && str.charAt(0) == '$') {
			int start = str.indexOf('(', 1);
			String var = "";
			String mode = "noesc";
			if (start >= 0) {
				int end = str.lastIndexOf(')');
				int colon = str.indexOf(':', start + 1);
				if (colon >= 0) {
					var = str.substring(start + 1, colon);
					mode = str.substring(colon + 1, end);
				} else {
					var = str.substring(start + 1, end);
				}
			} else {
				var = str.substring(1);
			}

			result = new String[2];
			result[0] = var;
			result[1] = mode;
		}

		return result;
	}

	// keeps the scroll offset between the end of the content and the top
	public final void clampScroll() {
		// The range is viewHeight - contentHeight to 0. For example, with viewHeight 300 and
		// contentHeight 1000, scrollY stays between -700 and 0. When contentHeight is below
		// viewHeight, the second check wins and scrollY is 0.
		if (this.scrollY < this.viewHeight - this.contentHeight) {
			this.scrollY = this.viewHeight - this.contentHeight;
		}

		if (this.scrollY > 0) {
			this.scrollY = 0;
		}
	}
}
