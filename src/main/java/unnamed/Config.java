package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Display settings and the images shipped in the jar.
 */
public final class Config {

    /**
     * The width of one wide character of the UI font.
     */
    public static int getTextWidth() {
        return UiStyle.font().charWidth('W');
    }

    /**
     * Cuts frame (column) and row out of a strip image of width x height cells.
     */
    public static Image loadImage(String name, int frame, int row, int width, int height) throws IOException {
        Image strip = Image.createImage("/" + name);
        return Image.createImage(strip, frame * width, row * height, width, height, Sprite.TRANS_NONE);
    }
}
