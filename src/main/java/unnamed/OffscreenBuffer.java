package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffscreenBuffer
{
    /** Actual image buffer that is rendered. */
    public Image image;

    /** Graphics context for drawing/rendering. */
    public Graphics graphics;

    /** RGB color to fill the clipping area with (set to <code>-1</code> to disable). */
    public int clearColor;

    /** X coordinate of the clipping area's origin. */
    public int originX;

    /** Y coordinate of the clipping area's origin. */
    public int originY;

    /** Width of this offscreen buffer in pixels. */
    public int width;

    /** Height of this offscreen buffer in pixels. */
    public int height;

    /** Counter that is reset together with the clipping area. */
    public int frame;

    /** Current clipping rect. */
    public Rect clip;

    public OffscreenBuffer()
    {
        // Starts at -1 so clearClip only clips and does not fill until a color is assigned.
        clearColor = -1;
    }

    /**
     * Resets the origin, recreates the image if the size changed and resets the clipping area.
     *
     * @param offsetX Ignored.
     * @param offsetY Ignored.
     * @param width Width of buffer in pixels.
     * @param height Height of buffer in pixels.
     */
    public final void setSize(int offsetX, int offsetY, int width, int height)
    {
        // The origin is always reset to 0,0 here; offsetX and offsetY are never used.
        this.originX = this.originY = 0;

        // The image is rebuilt only when the size differs, so a same-size call keeps the current
        // image and graphics and only resets the clip.
        if (width != this.width || height != this.height)
        {
            this.width = width;
            this.height = height;

            // Both references are dropped before System.gc() so the old image can be reclaimed
            // before the new one is allocated.
            if (image != null)
            {
                graphics = null;
                image = null;
                System.gc();
            }

            try
            {
                image = Image.createImage(width, height);
                graphics = image.getGraphics();
            }
            catch (Throwable ex)
            {
                graphics = null;
                image = null;

                // After the first allocation fails, environment flag 3 is set and the allocation
                // is tried exactly once more.
                Environment.getInstance().setFlag(3, true);

                try
                {
                    image = Image.createImage(width, height);
                    graphics = image.getGraphics();
                }
                catch (Throwable ex2)
                {
                    // A second failure leaves image and graphics null, turns AppState off and
                    // deactivates the platform.
                    graphics = null;
                    image = null;
                    AppState.enabled = false;
                    Platform.setActive(false);
                }
            }
        }

        resetClip();
    }

    /**
     * Resets the frame counter and sets the clipping area to the whole buffer.
     */
    public final void resetClip()
    {
        frame = 0;
        // Since the origin is always 0,0, this clip covers the whole buffer, for example
        // 0,0,240,320 for a 240x320 buffer.
        clip = new Rect(originX, originY, width, height);
    }

    /**
     * Clips the graphics to the clipping area and fills it with the clear color, if one is set.
     * Does nothing if no clipping area is set.
     */
    public final void clearClip()
    {
        if (clip != null)
        {
            // Graphics.clipRect intersects with the existing clip, so repeated calls can only
            // shrink the drawable area.
            graphics.clipRect(clip.x, clip.y, clip.width, clip.height);

            if (clearColor != -1)
            {
                graphics.setColor(clearColor);
                graphics.fillRect(clip.x, clip.y, clip.width, clip.height);
            }
        }
    }

    /**
     * Returns whether the given area intersects with the current clipping area.
     *
     * @param x Area offset in absolute content coordinates.
     * @param y Area offset in absolute content coordinates.
     * @param width Area width in pixels.
     * @param height Area height in pixels.
     * @return True if the two areas overlap/intersect.
     */
    public final boolean intersectsClip(int x, int y, int width, int height)
    {
        // A null clip counts as no intersection.
        return clip == null ? false :
            ByteUtils.rectsIntersect(x, y, width, height, clip.x, clip.y, clip.width, clip.height);
    }
}
