/**
 * Static graphics and world tables: image sizes, animations (anim -> steps -> parts), the two
 * bitmap fonts, the floors' tile maps and the objects with their actions. Plain data; the
 * animation, level and object tables hold placeholders until the world data is added.
 */
public final class SpriteData {

    private static final int ANIMS = 38, OBJECTS = 143;

    /** Size of each image id, as in the /N.png resources. */
    public static short[] imageWidths = new short[]{
        176, 240, 1253, 740, 11, 11, 10, 8, 200, 200, 20, 12, 30, 30, 20, 30, 40, 40, 24, 24,
        24, 24, 24, 24, 24, 24, 24, 24, 24, 40, 40, 40, 12, 12, 24, 24, 24, 24, 24, 40,
        24, 24, 24, 24, 24, 40, 40, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 40, 24,
        40, 40, 40, 40, 30, 30, 40, 40, 40, 40, 20, 20, 20, 24, 100, 30, 30, 50, 120, 30,
        40, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 16, 30, 16, 40, 40, 40, 50, 60, 24,
        16, 40, 50, 24, 40, 30, 30, 30, 30, 30, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24,
        24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24,
        24, 24, 24, 24, 24, 24, 24, 24};
    public static short[] imageHeights = new short[]{
        60, 320, 17, 35, 7, 7, 6, 10, 60, 60, 4, 50, 30, 30, 6, 40, 188, 188, 24, 24,
        24, 24, 24, 24, 24, 24, 24, 24, 24, 48, 48, 48, 50, 50, 24, 24, 24, 24, 24, 50,
        24, 24, 24, 24, 24, 48, 48, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 48, 24,
        60, 60, 60, 60, 60, 60, 60, 80, 80, 80, 40, 40, 30, 24, 30, 80, 80, 90, 60, 30,
        40, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 16, 28, 16, 40, 70, 70, 20, 100, 24,
        16, 60, 50, 24, 48, 40, 40, 40, 40, 40, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24,
        24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24,
        24, 24, 24, 24, 24, 24, 24, 24};

    // Per animation: steps animStarts[a] .. animStarts[a+1]-1, anchor, bounding box, and the
    // current step and "played to the end" flag.
    public static short[] animStarts;
    public static byte[] animFrameCounts;
    public static short[] animOffsetX, animOffsetY, animWidths, animHeights;
    public static int[] states;
    public static boolean[] active;
    // Per step: parts frameStarts[k] .. frameStarts[k+1]-1. Per part: box relative to the
    // anchor's left/top, then (internal) image id and source x, y in that image.
    public static short[] frameStarts;
    public static short[] frameOffsetX, frameOffsetY, frameWidths, partHeights;
    private static short[] partImages, partX, partY;

    // Per floor (0..2); the tile tables of floor d sit at index d << 1 once loadLevel(d) ran.
    public static short[] tileWidths = {16, 16, 16};
    public static short[] tileHeights = {16, 16, 16};
    public static short[] rowCounts = {1, 1, 1};
    public static short[] rowStrides = {2048, 2048, 2048};
    public static byte[][] tileMaps = new byte[5][];
    public static byte[][] tileTypes = new byte[5][];
    public static short[][] tileIds = new short[5][];

    // Per object (the id of a type-9 tile): animation, anchor in its cell, drawTile type, and
    // its actions objectStarts[o] .. objectStarts[o+1]-1.
    public static short[] objectStarts;
    public static byte[] animIds, objectDrawTypes;
    public static short[] objectOffsetX, objectOffsetY;
    public static boolean[] alertVisible;
    public static byte[] actionTypes, actionArgs;

    // Fonts: advance per glyph (glyphSheet, smallSheet) and the characters in atlas
    // order (glyphWidths, smallWidths).
    // Big font = atlas image 3, 35 px cells; small font = atlas image 2, 17 px cells.
    public static byte[] glyphSheet = new byte[]{
        19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 22, 21, 21, 23, 19, 19, 23, 23, 10, 10,
        22, 18, 28, 23, 24, 21, 24, 22, 20, 19, 23, 22, 31, 22, 20, 20};
    public static char[] glyphWidths = new char[36];
    public static byte[] smallSheet = new byte[]{
        4, 5, 5, 10, 8, 11, 10, 3, 5, 5, 6, 10, 4, 4, 4, 4, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 4,
        10, 10, 10, 6, 13, 8, 8, 8, 9, 8, 7, 9, 9, 3, 3, 7, 6, 10, 9, 9, 8, 9, 8, 8, 7, 9, 8, 11,
        7, 7, 9, 5, 4, 5, 10, 6, 6, 8, 8, 7, 8, 8, 4, 8, 8, 3, 3, 7, 3, 11, 8, 8, 8, 8, 5, 7, 5,
        8, 6, 9, 6, 6, 5, 8, 4, 8, 10, 8, 8, 8, 8, 7, 10, 8, 13, 8, 9, 9, 9, 9, 10, 9, 9, 9, 8,
        8, 7, 7, 11, 7, 10, 8, 13, 14, 10, 11, 8, 9, 13, 8, 8, 8, 7, 7, 9, 8, 11, 7, 8, 8, 7, 7,
        9, 8, 8, 8, 8, 7, 9, 6, 11, 6, 9, 7, 11, 12, 8, 9, 7, 7, 10, 7, 8};
    public static char[] smallWidths = new char[161];

    // One image group: the five riddle pieces shown side by side.
    public static short[] groupStarts = {0, 5};
    public static short[] groupWidths = {150};
    public static short[] groupImages = {105, 106, 107, 108, 109};
    public static short[] groupOffsetX = {0, 30, 60, 90, 120};
    public static short[] groupOffsetY = {0, 0, 0, 0, 0};

    /** {x, y, w, h}: the clip of draws made with clip = true. */
    public static int[] clipRect = new int[4];

    static {
        // Big font: 0-9 then A-Z. Small font: ASCII 32..126, then U+0401, U+0410..U+044F, U+0451.
        for (int i = 0; i < 36; i++) {
            glyphWidths[i] = (char)(i < 10 ? '0' + i : 'A' + i - 10);
        }
        for (int i = 0; i < 95; i++) {
            smallWidths[i] = (char)(32 + i);
        }
        smallWidths[95] = '\u0401';
        for (int i = 0; i < 64; i++) {
            smallWidths[96 + i] = (char)(0x410 + i);
        }
        smallWidths[160] = '\u0451';
        load();
    }

    /** Builds the animation and object tables once; later calls do nothing. */
    public static void load() {
        if (states != null) {
            return;
        }
        // Placeholder animations: anim a has steps[a] steps of one part, the whole image 60 + a,
        // anchored bottom-centre (anim 31 hangs from its top).
        byte[] steps = {6, 4, 4, 4, 8, 4, 6, 10, 6, 6, 4, 8, 5, 1, 1, 2, 2, 3, 1, 2,
            3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2, 4, 4, 2};
        int total = 0;
        for (int a = 0; a < ANIMS; a++) {
            total += steps[a];
        }
        animStarts = new short[ANIMS + 1];
        animFrameCounts = steps;
        animOffsetX = new short[ANIMS];
        animOffsetY = new short[ANIMS];
        animWidths = new short[ANIMS];
        animHeights = new short[ANIMS];
        frameStarts = new short[total + 1];
        frameOffsetX = new short[total];
        frameOffsetY = new short[total];
        frameWidths = new short[total];
        partHeights = new short[total];
        partImages = new short[total];
        partX = new short[total];
        partY = new short[total];
        for (int a = 0, k = 0; a < ANIMS; a++) {
            short w = imageWidths[60 + a], h = imageHeights[60 + a];
            animWidths[a] = w;
            animHeights[a] = h;
            animOffsetX[a] = (short)(w / 2);
            animOffsetY[a] = a == 31 ? 0 : h;
            animStarts[a + 1] = (short)(animStarts[a] + steps[a]);
            for (; k < animStarts[a + 1]; k++) {
                frameStarts[k + 1] = (short)(k + 1);
                frameWidths[k] = w;
                partHeights[k] = h;
                partImages[k] = (short)(60 + a);
            }
        }
        states = new int[ANIMS];
        active = new boolean[ANIMS];
        // Placeholder objects (none is on the map yet): anim 0, type 0, one action (0, 0) each.
        objectStarts = new short[OBJECTS + 1];
        for (int o = 0; o <= OBJECTS; o++) {
            objectStarts[o] = (short)o;
        }
        animIds = new byte[OBJECTS];
        objectDrawTypes = new byte[OBJECTS];
        objectOffsetX = new short[OBJECTS];
        objectOffsetY = new short[OBJECTS];
        alertVisible = new boolean[OBJECTS];
        actionTypes = new byte[OBJECTS];
        actionArgs = new byte[OBJECTS];
    }

    /** Sets the finished flag of one animation, or of all when anim is -1. */
    public static void setState(int anim, boolean v) {
        for (int a = 0; a < ANIMS; a++) {
            if (anim < 0 || a == anim) {
                active[a] = v;
            }
        }
    }

    /** Puts every animation back to step 0, not finished. */
    public static void reset() {
        for (int a = 0; a < ANIMS; a++) {
            states[a] = 0;
        }
        setState(-1, false);
    }

    /** Makes the tile tables of floor level valid at index level << 1. */
    public static void loadLevel(int level) {
        int l = level << 1;
        if (tileMaps[l] == null) {
            // Placeholder floor: one row, a picture (image 15, type 0) every 8 cells.
            byte[] map = new byte[rowStrides[level] * rowCounts[level]];
            for (int i = 0; i < map.length; i++) {
                map[i] = (byte)(i % 8 == 4 ? 0 : -1);
            }
            tileMaps[l] = map;
            tileTypes[l] = new byte[]{0};
            tileIds[l] = new short[]{15};
        }
    }

    /** Next step; past the last it wraps to 0 and sets active. b is not used. */
    public static void advanceAnimation(int anim, boolean b) {
        if (++states[anim] >= animFrameCounts[anim]) {
            states[anim] = 0;
            active[anim] = true;
        }
    }

    public static void startSprite(int anim) {
        states[anim] = 0;
        active[anim] = false;
    }

    public static void drawAnimation(ImageRenderer g, int anim, int x, int y, int mode, boolean clip) {
        drawAnimationFrame(g, anim, states[anim], x, y, mode, clip);
    }

    /** Draws step 'step' of anim anchored at (x, y); mode 1 mirrors about x; clip limits to clipRect. */
    public static void drawAnimationFrame(ImageRenderer g, int anim, int step, int x, int y, int mode, boolean clip) {
        if (step < 0 || step >= animFrameCounts[anim]) {
            return;
        }
        int k = animStarts[anim] + step;
        for (int p = frameStarts[k]; p < frameStarts[k + 1]; p++) {
            int w = frameWidths[p];
            int px = mode == 1 ? x + animOffsetX[anim] - frameOffsetX[p] - w : x - animOffsetX[anim] + frameOffsetX[p];
            blit(g, partImages[p], px, y - animOffsetY[anim] + frameOffsetY[p], w, partHeights[p], partX[p], partY[p], mode,
                    clip ? clipRect : null);
        }
        g.resetClip();
    }

    /** Step 'step' of anim, unmirrored and unclipped. */
    public static void drawStillFrame(ImageRenderer g, int step, int anim, int x, int y) {
        drawAnimationFrame(g, anim, step, x, y, 0, false);
    }

    /** Types 0/1/2: image id plain/mirrored/flipped at (x, y); 3/4: animation id at its step, plain/mirrored. */
    public static void drawTile(ImageRenderer g, int type, int id, int x, int y) {
        if (type < 3) {
            g.drawAndRestoreClip(id, x, y, type);
        } else {
            drawAnimation(g, id, x, y, type - 3, false);
        }
    }

    /** Draws text laid out by buildText from font atlas image, like BitmapFont.drawAligned, within clip. */
    public static void drawRawImage(ImageRenderer g, int image, int x, int y, byte align, int[] clip, int width,
            int[] offsets, byte[] glyphs) {
        x -= align == 1 ? width / 2 : align == 2 ? width : 0;
        for (int i = 0; i < glyphs.length; i++) {
            blit(g, image, x, y, glyphs[i], imageHeights[image], offsets[i], 0, 0, clip);
            x += glyphs[i];
        }
        g.resetClip();
    }

    /** Per char of text: advance into outA, atlas x into outB (0 and skipped if absent). Returns the total advance. */
    public static int buildText(byte[] advances, char[] chars, String text, byte[] outA, int[] outB) {
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            int sx = 0;
            outA[i] = 0;
            for (int j = 0; j < chars.length; j++) {
                if (chars[j] == text.charAt(i)) {
                    outA[i] = advances[j];
                    break;
                }
                sx += advances[j];
            }
            outB[i] = sx;
            total += outA[i];
        }
        return total;
    }

    // Draws the w x h region at (sx, sy) of image img into the box (bx, by), mirrored if mode 1,
    // limited to c = {x, y, w, h} if not null.
    private static void blit(ImageRenderer g, int img, int bx, int by, int w, int h, int sx, int sy, int mode, int[] c) {
        int x0 = bx, y0 = by, x1 = bx + w, y1 = by + h;
        if (c != null) {
            x0 = Math.max(x0, c[0]);
            y0 = Math.max(y0, c[1]);
            x1 = Math.min(x1, c[0] + c[2]);
            y1 = Math.min(y1, c[1] + c[3]);
        }
        if (x0 < x1 && y0 < y1) {
            g.drawTransformed(img, x0, y0, x1 - x0, y1 - y0, mode == 1 ? x1 - bx - w - sx : bx - sx - x0, by - sy - y0, mode);
        }
    }
}
