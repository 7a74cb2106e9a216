package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames, numbered left to right, then top to bottom. Every draw puts
 * the frame's top-left corner at x, y.
 */
public final class Sprite {

    public int id;
    private Image image;
    private int frameWidth;
    private int frameHeight;

    /** The whole image is one frame. data: PNG bytes (GameUtil.resource). */
    public Sprite(byte[] data, int id) {
        this.id = id;
        // Until a constructor narrows it, a frame is the whole image.
        this.image = Image.createImage(data, 0, data.length);
        this.frameWidth = this.image.getWidth();
        this.frameHeight = this.image.getHeight();
    }

    /** Frames of frameWidth x frameHeight pixels. */
    public Sprite(byte[] data, int id, int frameWidth, int frameHeight) {
        this(data, id);
        // Not checked against the image; a partial last column or row is never drawn.
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /** The image cut into the given number of equal columns (a horizontal strip). */
    public Sprite(byte[] data, int id, int frames) {
        this(data, id);
        if (frames > 1) {
            // E.g. a 96-px strip in 4 frames gives 24-px frames. Leftover pixels from the division
            // are never drawn.
            this.frameWidth = this.image.getWidth() / frames;
        }
    }

    /** Frame width. */
    public final int getWidth() {
        return this.frameWidth;
    }

    /** Frame height. */
    public final int height() {
        return this.frameHeight;
    }

    /** Draws frame 0. */
    public final void draw(Graphics g, int x, int y) {
        drawFrame(g, 0, x, y);
    }

    /** Draws one frame; a frame number outside the image draws nothing. */
    public final void drawFrame(Graphics g, int frame, int x, int y) {
        // Integer division. A frame wider than the image gives 0 columns, and nothing is drawn.
        int cols = this.image.getWidth() / this.frameWidth;
        int rows = this.image.getHeight() / this.frameHeight;
        if (frame < 0 || cols < 1 || frame >= cols * rows) {
            return;
        }
        // E.g. with 4 columns, frame 5 is column 1, row 1.
        g.drawRegion(this.image, (frame % cols) * this.frameWidth, (frame / cols) * this.frameHeight,
                this.frameWidth, this.frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
