/*
 * A full-screen canvas that runs the game loop on its own thread. Each frame it ticks the active
 * scene, repaints, and then waits out the rest of frameDelay milliseconds. paint, key events,
 * pause and tick all synchronize on the canvas, so a scene does not handle input while it ticks or
 * draws. Scenes draw into a 240 by 320 area that is centred on larger screens, and the margins are
 * filled with the top and bottom images or a plain colour. Hiding the canvas pauses ticking until
 * it is shown again, and stop ends the loop and the MIDlet.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class SceneCanvas extends Canvas implements Runnable {

    private MIDlet midlet;
    protected byte currentScene;              // index of the active scene
    protected Screen[] scenes;     // scene pool; the one at currentScene is active
    private boolean stopped;                // set to end the game loop
    private boolean paused;                  // true while the app is hidden
    private boolean resumePending;           // set when the app is shown again after being hidden
    /**
     * Target frame length in milliseconds; 100 allows at most about ten ticks a second.
     */
    private int frameDelay = 100;
    private ImageRenderer renderer;         // drawing context shared by all game components
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);   // general-purpose text font
    private Image topImage = null;
    private Image bottomImage = null;
    private static Random random;           // shared PRNG for randomUpTo
    private boolean centered = true;
    private int offsetX;
    private int offsetY;
    private int color;

    public SceneCanvas(MIDlet midlet, short imageCount, short channelCount) {
        this.midlet = midlet;
        setFullScreenMode(true);
        renderer = new ImageRenderer(imageCount);
        // Sets up the shared sound state; the object keeps a reference to itself in its own static
        // field.
        new SoundManager(channelCount, Display.getDisplay(midlet));
        try {
            // Both margin images are optional: a missing file leaves the field null, and paint
            // then fills that margin instead.
            topImage = Image.createImage("/t.png");
        } catch (Exception e) {
        }
        try {
            bottomImage = Image.createImage("/b.png");
        } catch (Exception e) {
        }
    }

    public final void start() {
        new Thread(this).start();
        Display.getDisplay(midlet).setCurrent(this);
    }

    private synchronized void pauseScene() {
        this.scenes[this.currentScene].onPause();
    }

    protected final synchronized void paint(Graphics graphics) {
        graphics.setFont(font);
        this.renderer.graphics = graphics;
        this.renderer.translate(this.offsetX, this.offsetY);
        this.scenes[this.currentScene].draw(this.renderer);
        // Margins exist only for a positive offset. Undoing the translation and reopening the clip
        // to the whole screen lets the bars be drawn outside the area the scene used.
        if (this.offsetY > 0 || this.offsetX > 0) {
            this.renderer.translate(-this.offsetX, -this.offsetY);
            this.renderer.setClip(0, 0, getWidth(), getHeight());
            this.renderer.setColor(this.color);
        }
        if (this.offsetY > 0) {
            if (topImage != null) {
                // The top image is anchored by its bottom edge at offsetY, so it ends where the
                // play area begins; the bottom image starts just under the 320-pixel-tall area.
                graphics.drawImage(topImage, 0, this.offsetY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                this.renderer.fillRect(0, 0, getWidth(), this.offsetY);
            }
            if (bottomImage != null) {
                graphics.drawImage(bottomImage, 0, 320 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            } else {
                this.renderer.fillRect(0, 320 + this.offsetY, getWidth(), this.offsetY + 1);
            }
        }
        if (this.offsetX > 0) {
            // Side bars span the play area's height, and the right one starts at offsetX + 240,
            // the play area's right edge.
            this.renderer.fillRect(0, this.offsetY, this.offsetX, 320);
            this.renderer.fillRect(this.offsetX + 240, this.offsetY, this.offsetX + 1, 320);
        }
    }

    protected final synchronized void keyReleased(int key) {
        this.scenes[this.currentScene].onKeyReleased(key);
    }

    protected final synchronized void keyPressed(int key) {
        this.scenes[this.currentScene].onKeyPressed(key);
    }

    private synchronized void tickScene() {
        this.scenes[this.currentScene].tick();
    }

    public final void run() {
        long elapsed;
        int delay;
        while (!this.stopped) {
            delay = this.frameDelay;
            long start = System.currentTimeMillis();
            // While hidden, the loop keeps running and sleeping but neither ticks nor paints.
            if (!this.paused) {
                if (this.resumePending) {
                    this.resumePending = false;
                }
                this.tickScene();
                this.repaint();
                this.serviceRepaints();
            }
            // Tick and paint time count toward the frame, so only the remainder is slept. A frame
            // longer than frameDelay is followed at once by the next.
            if ((elapsed = System.currentTimeMillis() - start) < delay) {
                try {
                    Thread.sleep(delay - elapsed);
                } catch (Exception e) {
                }
            }
        }
        // Reached only after stop sets the flag.
        this.midlet.notifyDestroyed();
    }

    public final ImageRenderer getRenderer() {
        return this.renderer;
    }

    public final int getSceneIndex() {
        return this.currentScene;
    }

    // Returns a random value in 0..n-1.
    public static int randomUpTo(int n) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        int result;
        // Draws a value from 1 to n by rejecting 0, then subtracts 1; with n = 3, remainders 1, 2
        // and 3 map to 0, 1 and 2.
        while ((result = Math.abs(random.nextInt()) % (n + 1)) == 0) {
        }
        return result - 1;
    }

    public final void stop() {
        this.stopped = true;
    }

    protected final void hideNotify() {
        this.paused = true;
        this.pauseScene();
    }

    protected final void showNotify() {
        // A show after a hide only resumes. The offsets are set on the first show, while paused is
        // still false.
        if (this.paused) {
            this.paused = false;
            this.resumePending = true;
        } else {
            if (this.centered) {
                // Subtraction binds before the shift: a 360 by 640 screen gives offsetX 60 and
                // offsetY 160.
                this.offsetX = this.getWidth() - 240 >> 1;
                this.offsetY = this.getHeight() - 320 >> 1;
            } else {
                this.offsetX = 0;
                this.offsetY = 0;
            }
        }
    }

    public final String getAppProperty(String key) {
        return this.midlet.getAppProperty(key);
    }
}
