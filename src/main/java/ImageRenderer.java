/*
 * Wraps an LCDUI Graphics and a lazily filled cache of images addressed by index. Images come from
 * one packed resource, image.dat, which holds an offset table followed by the bytes of every
 * image. An index with a non-empty slice is decoded from that slice, and any other index falls
 * back to its own "/<index>.png" resource. The graphics field is used by every drawing call, so it
 * must be set first. Each image draw goes through getImage, so the first draw of an index loads
 * it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageRenderer {

    private Image[] images;
    private int[] offsets;   // starting byte offset per image, plus final end
    /**
     * The whole packed blob. It is dropped after each decode unless keepImageData is set, in which
     * case later decodes reuse it instead of reading image.dat again.
     */
    byte[] imageData;
    boolean keepImageData;
    Graphics graphics;

    protected ImageRenderer(short imageCount) {
        this.images = new Image[imageCount];
        // Only the offset table is read here; image bytes load on demand.
        this.readOffsets();
    }

    private void readOffsets() {
        // Reads image.dat: a count N followed by N+1 ints (start of each image
        // plus end), as offsets into the image data that follows the table.
        try {
            DataInputStream in = RecordStoreHelper.openResource("/image.dat");
            int count = in.readInt() + 1;
            this.offsets = new int[count];
            for (int i = 0; i < count; i++) {
                this.offsets[i] = in.readInt();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public final void loadImage(int index) {
        // The index needs a following entry for its end offset. A zero-length slice means the
        // image is not packed, so it takes the PNG path.
        if (this.offsets != null && index < this.offsets.length - 1
                && this.offsets[index + 1] - this.offsets[index] > 0) {
            this.loadImageData();
            this.images[index] = Image.createImage(this.imageData, this.offsets[index],
                    this.offsets[index + 1] - this.offsets[index]);
            if (!this.keepImageData) {
                this.imageData = null;
            }
        } else {
            try {
                // A missing PNG leaves the slot null, so every later getImage call tries the load
                // again.
                this.images[index] = Image.createImage(new StringBuffer().append("/").append(index).append(".png").toString());
            } catch (Exception e) {
            }
        }
    }

    private Image getImage(int index) {
        if (this.images[index] == null) {
            this.loadImage(index);
        }
        return this.images[index];
    }

    public final int getImageWidth(int index) {
        return this.getImage(index).getWidth();
    }

    public final int getImageHeight(int index) {
        return this.getImage(index).getHeight();
    }

    /**
     * Each image is reloaded on its next use.
     */
    public final void clearImages() {
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = null;
        }
    }

    public final void drawImage(int index, int x, int y) {
        this.graphics.drawImage(this.getImage(index), x, y, 0);
    }

    public final void drawClipped(int index, int x, int y, int clipW, int clipH, int srcX, int srcY) {
        // A negative srcX or srcY moves the image up or left under the clip, so only the part at
        // that offset shows; BitmapFont picks its glyphs this way.
        this.setClip(x, y, clipW, clipH);
        this.drawImage(index, x + srcX, y + srcY);
    }

    public final void drawRect(int x, int y, int w, int h) {
        this.graphics.drawRect(x, y, w, h);
    }

    public final void fillRect(int x, int y, int w, int h) {
        this.graphics.fillRect(x, y, w, h);
    }

    public final void fillCircle(int x, int y, int w, int h, int startAngle, int arcAngle) {
        this.graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    public final void setClip(int x, int y, int w, int h) {
        this.graphics.setClip(x, y, w, h);
    }

    public final void resetClip() {
        // Opens the clip to a 1000 by 1000 area from the current translated origin.
        this.graphics.setClip(0, 0, 1000, 1000);
    }

    public final void setColorRgb(int r, int g, int b) {
        this.graphics.setColor(r, g, b);
    }

    public final void setColor(int rgb) {
        this.graphics.setColor(rgb);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void translate(int dx, int dy) {
        this.graphics.translate(dx, dy);
    }

    /**
     * Mode 0 behaves like drawClipped. Mode 1 draws the image mirrored, and mode 2 mirrored and
     * turned 180 degrees, which flips it vertically. Any other mode only sets the clip.
     */
    public final void drawTransformed(int index, int destX, int destY, int clipW, int clipH, int srcX, int srcY, int mode) {
        this.setClip(destX, destY, clipW, clipH);
        if (mode == 0) {
            this.drawImage(index, destX + srcX, destY + srcY);
        } else {
            int remainW = clipW - srcX;
            int remainH = clipH - srcY;
            // remainW is the clip width left after the source offset; a negative value means
            // nothing is drawn.
            if (remainW >= 0 && remainH >= 0) {
                int imgW = this.getImageWidth(index);
                int imgH = this.getImageHeight(index);
                if (-srcX > imgW || -srcY > imgH) {
                    return;
                }
                // For a negative offset the region starts that far into the image. Example: imgW
                // 30, clipW 20 and srcX -5 give remainW 25, regionX 5 and regionW 25.
                int regionX = srcX >= 0 ? 0 : -srcX;
                int regionY = srcY >= 0 ? 0 : -srcY;
                int regionW = srcX >= 0 && imgW >= remainW ? remainW : imgW - regionX;
                int regionH = srcY >= 0 && imgH >= remainH ? remainH : imgH - regionY;
                switch (mode) {
                    case 1:
                        // In the example above, destX moves left by imgW - remainW = 5, and the
                        // clip set earlier hides what falls outside it.
                        destX = srcX >= 0 && imgW >= remainW ? destX : destX - imgW + remainW;
                        destY = srcY >= 0 ? destY + srcY : destY;
                        this.graphics.drawRegion(this.getImage(index), regionX, regionY, regionW, regionH, Sprite.TRANS_MIRROR, destX, destY, 0);
                        break;
                    case 2:
                        destX = srcX >= 0 ? destX + srcX : destX;
                        destY = srcY >= 0 && imgH >= remainH ? destY : destY - imgH + remainH;
                        this.graphics.drawRegion(this.getImage(index), regionX, regionY, regionW, regionH, Sprite.TRANS_MIRROR_ROT180, destX, destY, 0);
                }
            }
        }
    }

    /**
     * Saves the current clip, draws the whole image with the given mode, then puts the clip back,
     * so callers keep the clip they had set.
     */
    public final void drawAndRestoreClip(int index, int x, int y, int mode) {
        int clipX = this.graphics.getClipX();
        int clipY = this.graphics.getClipY();
        int clipW = this.graphics.getClipWidth();
        int clipH = this.graphics.getClipHeight();
        this.drawTransformed(index, x, y, this.getImageWidth(index), this.getImageHeight(index), 0, 0, mode);
        this.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Reads image.dat in full on first need: the offset table again, then a blob filled by
     * readFully. While imageData is set, the call returns at once.
     */
    void loadImageData() {
        if (this.imageData == null) {
            try {
                DataInputStream in = RecordStoreHelper.openResource("/image.dat");
                int count = in.readInt() + 1;
                this.offsets = new int[count];
                for (int i = 0; i < count; i++) {
                    this.offsets[i] = in.readInt();
                }
                // The last table entry is the end of the final image, so it equals the blob
                // length.
                this.imageData = new byte[this.offsets[count - 1]];
                in.readFully(this.imageData);
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
