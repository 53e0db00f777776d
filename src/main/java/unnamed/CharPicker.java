/*
 * Shows a grid of punctuation and symbol characters in a panel at the bottom of the canvas and
 * moves a cursor over it. layoutGrid derives columns, rows and padding from the clip width and
 * places the panel. Keys and pointer taps move the cursor, and FIRE or an undragged tap on the
 * cursor cell clears open and calls listener.onClose before close(). Callers read the pick with
 * currentChar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CharPicker extends Screen {

	
	private char[] chars = { ' ', '.', ',', '-', '_', '?', '!', '\'', '@', ':', ';', '/', '(', ')', '+', '=', '*', '#', '%', '"', '^', '\\', '&', '~', '[', ']', '{', '}', '<', '>', '|', '`', '$' };
	/**
	 * Static, so layoutGrid overwrites it for every picker; cellSize below is fixed from the
	 * initial 4 at class load.
	 */
	private static int cellPadding = 4; 
	private static final int cellSize = UiStyle.charFont.getHeight() + cellPadding;
	
	private int rows, columns;
	/**
	 * Starts on index 1, the '.' cell.
	 */
	private int cursor = 1;
	private PickerListener listener;
	private Rect gridBounds = new Rect() ;
	
	private boolean pressed;
	public boolean open;
	
	private DisplayCanvas screen = DisplayCanvas.current();
	
	public CharPicker(PickerListener listener) {
		
		bounds = new Rect(screen.getClipRect());
		bounds.x = bounds.y = 0;
		bounds.y = screen.getClipRect().height / 2;
		
		this.listener = listener;
		
		layoutGrid();
	}
	
	public final void layoutGrid() {
		
		// Example: width 240 and font height 16 give cellSize 20, 11 columns, 3 rows, padding (240
		// - 220) / 2 = 10 and gridHeight 3 * 20 + 20 + 24 = 104.
		columns = (bounds.width - 8) / cellSize;
		rows = chars.length / columns + (chars.length % columns > 0 ? 1 : 0);
		
		cellPadding = (bounds.width - (cellSize * columns)) / 2;
		
		int gridHeight = rows * cellSize + 2 * cellPadding;
		
		gridHeight += 24;
		
		// On the call from the constructor, bounds.height still holds the full clip height, so the
		// panel ends at the bottom of the clip.
		bounds.y = bounds.height - gridHeight;
		bounds.height = gridHeight;
		
		gridBounds = new Rect(bounds.x + cellPadding, bounds.y + cellPadding, columns * cellSize, ((chars.length + columns - 1) / columns) * cellSize);
	}
	
	public final void handlePointer(InputEvent ev) {
		
		if ( ! gridBounds.contains(ev.x, ev.y)) return;
		
		// pointer pressed
		if (260 == ev.getType()) {
			
			// A press starts a new gesture, also after a release outside the grid.
			pressed = false;
			int row = (ev.y - gridBounds.y) / cellSize;
			int column = (ev.x - gridBounds.x) / cellSize;
			// Presses on the empty cells after the last character leave the cursor where it is.
			int nc = row * columns + column;
			
			if (nc < chars.length) cursor = nc;
			return;
			
		// pointer dragged
		} else if (261 == ev.getType()) {
			
			pressed = true;
			
		// pointer released
		} else if (262 == ev.getType()) {
			
			// The press already moved the cursor to the tapped cell, so an undragged tap selects
			// and closes; a drag in between cancels it.
			if ( ! pressed) {
				int row = (ev.y - gridBounds.y) / cellSize;
				int column = (ev.x - gridBounds.x) / cellSize;
				int nc = row * columns + column;
				
				if (nc == cursor) {
					open = false;
					listener.onClose();
					close();
				}
			}
			pressed = false;
		}
	}
	
	public final void handleKey(int key) {
		
		int action = screen.getGameAction(key);
		
		if (action == DisplayCanvas.UP) {
			
			// UP and DOWN stop at the grid edge, while LEFT and RIGHT wrap over the whole list:
			// LEFT from 0 gives (0 + 33 - 1) % 33 = 32.
			if (cursor >= columns) cursor -= columns;
			
		} else if (action == DisplayCanvas.DOWN) {
			
			if (cursor + columns < chars.length) cursor += columns;
			
		} else if (action == DisplayCanvas.LEFT) {
			
			cursor = (cursor + chars.length - 1) % chars.length;
			
		} else if (action == DisplayCanvas.RIGHT) {
			
			cursor = (cursor + 1) % chars.length;
			
		} else if (action == DisplayCanvas.FIRE) {
			
			open = false;
			listener.onClose();
			close();
		}
	}
	
	public final void paint(Graphics g) {
		
		int dx, dy;
		
		g.setFont(UiStyle.charFont);
		
		// colors
		int background = 0;
		int textColor = 0xD9EBD7;
		int cursBg = 0x0170CD; 

		Widgets.drawBox(bounds.x, bounds.y, bounds.width, bounds.height + 2, background, 0x3E3E3E, g);

		g.setColor(textColor);
		
		for (int i = 0; i < this.chars.length; i++) {
			
			dx = bounds.x + cellPadding + (i % columns) * cellSize;
			dy = bounds.y + cellPadding + ((i / columns) * cellSize);
			
			UiStyle.drawText(this.chars[i], dx + cellSize / 2, dy, Graphics.TOP | Graphics.HCENTER, g);
		}
		
		dx = bounds.x + cellPadding + (cursor % columns) * cellSize;
		dy = bounds.y + cellPadding + ((cursor / columns) * cellSize);
		
		// The cursor box covers the glyph drawn in the loop, so the character is drawn again on
		// top.
		Widgets.drawBox(dx, dy, cellSize, cellSize, cursBg, cursBg, g);
		
		g.setColor(textColor);
		
		UiStyle.drawText(this.chars[cursor], dx + cellSize / 2, dy, Graphics.TOP | Graphics.HCENTER, g);
	}

	public final char currentChar() {
		return chars[cursor];
	}
}
