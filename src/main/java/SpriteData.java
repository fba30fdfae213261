/**
 * Static graphics and world tables: image sizes, animations (anim -> steps -> parts), the two
 * bitmap fonts, the floors' tile maps and the objects with their actions. Plain data; the
 * character animations are placeholders (anim a: one part per step, the whole image 60 + a).
 */
public final class SpriteData {

    /**
     * ANIMS is the length of every per-animation table and OBJECTS of every per-object one.
     * animStarts has ANIMS + 1 entries and objectStarts has OBJECTS + 1.
     */
    private static final int ANIMS = 38, OBJECTS = 143;

    /** Size of each image id, as in the /N.png resources. */
    public static short[] imageWidths = new short[]{
        176, 240, 1227, 740, 11, 11, 10, 8, 200, 200, 20, 12, 30, 30, 20, 30, 40, 40, 24, 24,
        24, 24, 24, 24, 24, 24, 24, 24, 24, 40, 40, 40, 12, 12, 24, 24, 24, 24, 24, 40,
        24, 24, 24, 24, 24, 40, 40, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 40, 24,
        40, 40, 40, 40, 30, 30, 40, 40, 40, 40, 20, 20, 20, 24, 100, 30, 30, 50, 120, 30,
        40, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 16, 30, 16, 40, 40, 40, 50, 60, 24,
        16, 40, 50, 24, 40, 30, 30, 30, 30, 30, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24,
        24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24,
        24, 24, 24, 24, 24, 24, 24, 24};
    /**
     * Same index as imageWidths. drawGlyphs takes each glyph's height from here: 17 for atlas 2,
     * 35 for atlas 3.
     */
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
    // current step and "played to the end" flag. Object animations (13 search spot, 17 door,
    // 19 two-state puzzle, 20 cabinet, 21 shelf, 34 stove) have their anchor on the floor line:
    // part 0 of step 0 stands above y 178, where it never blocks Anna, and part 1 is the mat in
    // front (30 x 14 px at y 178..192) that findHitSprite tests as the object's hotspot.
    public static short[] animStarts = {
        0, 6, 10, 14, 18, 26, 30, 36, 46, 52, 58, 62, 70, 75, 76, 77, 79, 81, 84, 85,
        87, 90, 94, 96, 98, 100, 102, 104, 106, 108, 110, 112, 113, 114, 116, 118, 122, 126, 128};
    /**
     * Always animStarts[a+1] - animStarts[a]: anim 12 runs steps 70..74, so its count is 5.
     */
    public static byte[] animFrameCounts = {
        6, 4, 4, 4, 8, 4, 6, 10, 6, 6, 4, 8, 5, 1, 1, 2, 2, 3, 1, 2,
        3, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2, 4, 4, 2};
    public static short[] animOffsetX = {
        20, 20, 20, 20, 15, 15, 20, 20, 20, 20, 10, 10, 10, 20, 50, 15, 15, 20, 60, 20,
        20, 20, 15, 15, 15, 15, 15, 15, 15, 15, 15, 8, 15, 8, 20, 20, 20, 25};
    /**
     * An object anim anchored at y 188 (objectOffsetY) puts its top at 188 - 100 = 88. Anim 13's
     * mat, part 76, then sits at 88 + 90 = 178 and is 14 px high.
     */
    public static short[] animOffsetY = {
        60, 60, 60, 60, 60, 60, 60, 80, 80, 80, 40, 40, 30, 100, 30, 80, 80, 100, 60, 100,
        100, 100, 30, 30, 30, 30, 30, 30, 30, 30, 30, 0, 28, 16, 100, 70, 70, 20};
    public static short[] animWidths = {
        40, 40, 40, 40, 30, 30, 40, 40, 40, 40, 20, 20, 20, 40, 100, 30, 30, 40, 120, 40,
        40, 40, 30, 30, 30, 30, 30, 30, 30, 30, 30, 16, 30, 16, 40, 40, 40, 50};
    public static short[] animHeights = {
        60, 60, 60, 60, 60, 60, 60, 80, 80, 80, 40, 40, 30, 104, 30, 80, 80, 104, 60, 104,
        104, 104, 30, 30, 30, 30, 30, 30, 30, 30, 30, 16, 28, 16, 104, 70, 70, 20};
    /**
     * Allocated by load(), which the static initializer runs.
     */
    public static int[] animSteps;
    public static boolean[] animFinished;
    // Per step: parts frameStarts[k] .. frameStarts[k+1]-1. Per part: box relative to the
    // anchor's left/top, then (internal) the image it shows, from that image's top-left.
    public static short[] frameStarts = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
        20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39,
        40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59,
        60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 80,
        81, 82, 84, 86, 88, 89, 91, 93, 95, 97, 99, 101, 103, 105, 107, 108, 109, 110, 111, 112,
        113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 131, 133, 134,
        135, 136, 137, 138, 139, 140, 141, 142, 143};
    /**
     * Each part table has 143 entries, the last value of frameStarts. partImages holds image ids,
     * which index imageWidths and imageHeights.
     */
    public static short[] partOffsetX = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0,
        0, 0, 0, 5, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 5, 20, 5, 40, 5, 0,
        5, 0, 5, 0, 5, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 5, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0};
    public static short[] partOffsetY = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 48, 90, 0, 0, 0,
        0, 0, 18, 90, 18, 90, 18, 90, 0, 48, 90, 48, 90, 28, 90, 28, 90, 28, 90, 28,
        90, 28, 90, 28, 90, 28, 90, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 48, 90, 48, 90, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0};
    public static short[] partWidths = {
        40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 30, 30,
        30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40,
        40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 20, 20,
        20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 40, 30, 100, 30, 30,
        30, 30, 40, 30, 40, 30, 40, 30, 120, 40, 30, 40, 30, 40, 30, 40, 30, 40, 30, 40,
        30, 40, 30, 40, 30, 40, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30,
        30, 30, 30, 30, 30, 16, 30, 16, 16, 40, 30, 40, 30, 40, 40, 40, 40, 40, 40, 40,
        40, 50, 50};
    public static short[] partHeights = {
        60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60,
        60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 80, 80, 80, 80,
        80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 40, 40,
        40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 30, 30, 30, 30, 30, 40, 14, 30, 80, 80,
        80, 80, 70, 14, 70, 14, 70, 14, 60, 40, 14, 40, 14, 60, 14, 60, 14, 60, 14, 60,
        14, 60, 14, 60, 14, 60, 14, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30,
        30, 30, 30, 30, 30, 16, 28, 16, 16, 40, 14, 40, 14, 70, 70, 70, 70, 70, 70, 70,
        70, 20, 20};
    private static short[] partImages = {
        60, 60, 60, 60, 60, 60, 61, 61, 61, 61, 62, 62, 62, 62, 63, 63, 63, 63, 64, 64,
        64, 64, 64, 64, 64, 64, 65, 65, 65, 65, 66, 66, 66, 66, 66, 66, 67, 67, 67, 67,
        67, 67, 67, 67, 67, 67, 68, 68, 68, 68, 68, 68, 69, 69, 69, 69, 69, 69, 70, 70,
        70, 70, 71, 71, 71, 71, 71, 71, 71, 71, 72, 72, 72, 72, 72, 94, 97, 74, 75, 75,
        76, 76, 95, 97, 96, 97, 96, 97, 78, 80, 97, 101, 97, 66, 97, 66, 97, 66, 97, 60,
        97, 61, 97, 62, 97, 63, 97, 82, 82, 83, 83, 84, 84, 85, 85, 86, 86, 87, 87, 88,
        88, 89, 89, 90, 90, 91, 92, 93, 93, 67, 97, 68, 97, 95, 95, 95, 95, 96, 96, 96,
        96, 97, 97};

    // Per floor (0..2): one row of 40 px cells, a room being a run of columns
    // (GameData.roomFirstColumns). Map cell = tile t or -1; tile t = object tileIds[d << 1][t].
    public static short[] tileWidths = {40, 40, 40};
    public static short[] tileHeights = {40, 40, 40};
    public static short[] rowCounts = {1, 1, 1};
    /**
     * rowStrides[d] is the length of floor d's map row: 174, 200 and 72 cells of 40 px each.
     */
    public static short[] rowStrides = {174, 200, 72};
    /**
     * Floor d's map is at index d << 1 (floor 1 at 2, floor 2 at 4), as in tileTypes and tileIds;
     * the odd slots stay null. A tile may appear in more than one cell: floor 1 uses tile 1 twice.
     */
    public static byte[][] tileMaps = {
        {-1, -1, 0, -1, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1, 8, -1, 9, -1, 10, -1, 11,
         -1, 12, -1, 13, -1, -1, -1, 14, -1, -1, -1, 15, -1, -1, 16, -1, -1, -1, -1, 17, -1, -1, -1, -1, -1,
         -1, 18, -1, -1, -1, -1, 19, -1, -1, -1, 20, -1, -1, 21, -1, -1, -1, -1, -1, -1, -1, -1, 22, -1, -1,
         -1, 23, -1, -1, -1, 24, -1, -1, 25, -1, 26, -1, 27, -1, -1, -1, -1, 28, -1, -1, -1, 29, -1, -1, 30,
         -1, -1, -1, -1, 31, -1, -1, -1, -1, -1, -1, 32, -1, -1, -1, -1, 33, -1, -1, -1, 34, -1, -1, 35, -1,
         -1, -1, -1, 36, -1, -1, -1, 37, -1, -1, 38, -1, -1, -1, -1, 39, -1, -1, -1, 40, -1, -1, 41, -1, -1,
         -1, -1, 42, -1, -1, -1, -1, 43, -1, 44, -1, -1, -1, -1, 45, -1, -1, -1, 46, -1, -1, 47, -1, -1},
        null,
        {-1, -1, 0, -1, -1, -1, -1, 1, -1, 2, -1, -1, -1, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1, 8,
         -1, 9, -1, 10, -1, 11, -1, 12, -1, 13, -1, 14, -1, 15, -1, 16, -1, 17, -1, -1, -1, 18, -1, -1, -1,
         19, -1, -1, 20, -1, -1, -1, -1, 21, -1, -1, -1, -1, -1, -1, 22, -1, -1, -1, -1, 23, -1, -1, -1, 24,
         -1, -1, 25, -1, -1, -1, -1, 26, -1, -1, -1, 27, -1, -1, 28, -1, -1, -1, -1, 29, -1, -1, 30, -1, 31,
         -1, 32, -1, -1, -1, -1, 33, -1, -1, -1, 34, -1, -1, 35, -1, -1, -1, -1, 36, -1, -1, -1, 37, -1, -1,
         -1, 38, -1, -1, -1, 39, -1, -1, -1, 40, -1, -1, 41, -1, -1, -1, -1, 42, -1, -1, -1, 43, -1, -1, 44,
         -1, -1, -1, -1, 45, -1, -1, -1, 46, -1, -1, -1, -1, -1, -1, -1, 47, -1, -1, -1, 48, -1, -1, -1, -1,
         -1, -1, -1, 49, -1, -1, 1, -1, -1, -1, -1, 50, -1, -1, -1, 51, -1, -1, -1, -1, -1, -1, 52, -1, -1},
        null,
        {-1, -1, 0, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, 2, -1, -1, -1, 3, -1, -1, 4, -1, -1, -1,
         -1, 5, -1, -1, -1, -1, -1, -1, 6, -1, -1, -1, -1, 7, -1, -1, -1, -1, -1, -1, 8, -1, -1, -1, -1,
         9, -1, 10, -1, 11, -1, 12, -1, 13, -1, -1, -1, 14, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
    /**
     * One entry per tile of the floor: 48, 53 and 15, each one more than the highest tile in that
     * map. Every tile is type 9, an object.
     */
    public static byte[][] tileTypes = {
        {9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
         9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9},
        null,
        {9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
         9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
         9, 9, 9},
        null,
        {9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9}};
    public static short[][] tileIds = {
        {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 105, 12, 13, 14, 15, 17, 19, 21, 22, 23, 24, 25, 26, 27,
         8, 16, 18, 28, 32, 30, 31, 33, 34, 35, 36, 38, 39, 41, 42, 43, 45, 46, 84, 47, 48, 49, 109},
        null,
        {50, 84, 51, 110, 52, 37, 54, 55, 56, 57, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
         75, 76, 77, 78, 79, 80, 29, 81, 82, 44, 83, 85, 40, 86, 87, 88, 89, 90, 91, 92, 93, 20, 94, 95, 96,
         97, 98, 141},
        null,
        {142, 99, 100, 84, 101, 102, 103, 104, 106, 107, 58, 59, 53, 108, 111}};

    // Per object (the id of a type-9 tile): animation, anchor in its cell, drawTile type (3 =
    // animation, hit-testable), and its actions objectStarts[o] .. objectStarts[o+1]-1: type 1
    // door {lock flag = own door id, destination door id}, 4 search spot {item ids}, 6 text
    // {GameData.objectTexts index}, 8 puzzle {puzzleDone / puzzleSteps index}. R101's first spot
    // (object 0) gives the rings 23 before key 102, so scene 0 in R105 always has them to swap.
    public static short[] objectStarts = {
        0, 2, 4, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31, 33, 35, 37,
        39, 40, 41, 43, 44, 46, 48, 50, 52, 54, 55, 57, 59, 60, 61, 63, 64, 65, 66, 68,
        69, 70, 71, 73, 75, 76, 77, 79, 80, 82, 83, 85, 86, 87, 88, 90, 92, 94, 96, 96,
        96, 98, 100, 102, 104, 106, 108, 110, 112, 114, 116, 118, 120, 121, 123, 124, 125, 127, 128, 129,
        131, 132, 133, 135, 136, 136, 138, 140, 142, 143, 144, 146, 147, 148, 150, 152, 153, 155, 157, 159,
        161, 163, 165, 167, 169, 171, 173, 175, 177, 179, 181, 183, 185, 185, 185, 185, 185, 185, 185, 185,
        185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185,
        185, 185, 187, 189};
    /**
     * Objects 58 and 59 use anim 31, are anchored at y 60 instead of the floor line, and have no
     * actions.
     */
    public static byte[] animIds = {
        13, 17, 13, 17, 17, 17, 17, 17, 21, 17, 17, 17, 17, 17, 17, 34, 21, 13, 21, 17,
        19, 13, 17, 19, 13, 13, 17, 17, 17, 19, 13, 17, 19, 13, 17, 20, 13, 34, 17, 13,
        19, 13, 17, 13, 19, 13, 17, 13, 17, 13, 17, 13, 13, 19, 17, 17, 17, 17, 31, 31,
        17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 13, 17, 13, 17, 19, 13, 17, 13, 13, 17,
        19, 13, 17, 13, 36, 17, 17, 17, 13, 13, 17, 19, 13, 17, 17, 13, 17, 17, 17, 17,
        17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 13, 13, 13, 13, 13, 13, 13, 13,
        13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
        13, 17, 17};
    /**
     * Object 84 and objects 112..140 have type 0 and no actions, since their objectStarts entries
     * repeat. All the rest are type 3.
     */
    public static byte[] objectDrawTypes = {
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
        3, 3, 3, 3, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 3, 3};
    /**
     * 20 is the middle of a 40 px cell.
     */
    public static short[] objectOffsetX = {
        20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
        20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
        20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
        20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
        20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
        20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
        20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
        20, 20, 20};
    public static short[] objectOffsetY = {
        188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188,
        188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188,
        188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 60, 60,
        188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188,
        188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188,
        188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188,
        188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188, 188,
        188, 188, 188};
    public static boolean[] alertVisible = new boolean[OBJECTS];
    /**
     * actionTypes and actionArgs run in step, one entry per action. Object 1 owns actions 2..3
     * (objectStarts 2 and 4). Both are type 1: a door with lock flag 10 and destination door 11.
     */
    public static byte[] actionTypes = {
        4, 4, 1, 1, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 8, 6, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 8, 6, 8, 6, 4, 4, 8, 6, 1, 1, 8,
        4, 1, 1, 8, 4, 4, 4, 4, 1, 1, 1, 1, 1, 1, 8, 4, 4, 1, 1, 8,
        4, 1, 1, 8, 4, 8, 1, 1, 4, 8, 4, 1, 1, 4, 4, 8, 4, 1, 1, 4,
        1, 1, 4, 1, 1, 4, 4, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 1, 1,
        4, 1, 1, 8, 4, 1, 1, 4, 4, 1, 1, 8, 4, 1, 1, 4, 1, 1, 1, 1,
        1, 1, 4, 4, 1, 1, 8, 4, 1, 1, 1, 1, 4, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static byte[] actionArgs = {
        23, 0, 10, 11, 20, 9, 8, 6, 4, 7, 5, 3, 2, 1, 0, 1, 1, 12, 13, 15,
        14, 16, 17, 18, 22, 21, 23, 11, 10, 0, 0, 2, 1, 21, 1, 3, 1, 5, 7, 6,
        26, 8, 9, 12, 27, 24, 29, 3, 4, 6, 2, 3, 0, 1, 8, 54, 35, 13, 12, 5,
        31, 14, 15, 4, 49, 7, 17, 16, 33, 9, 36, 19, 20, 38, 39, 10, 56, 22, 18, 57,
        23, 21, 42, 26, 27, 44, 10, 13, 27, 26, 28, 29, 30, 32, 34, 35, 36, 37, 38, 39,
        40, 41, 42, 43, 46, 47, 48, 49, 50, 51, 52, 53, 29, 28, 31, 35, 13, 43, 32, 30,
        50, 35, 34, 11, 52, 37, 36, 58, 48, 41, 40, 15, 37, 39, 38, 53, 43, 42, 44, 45,
        45, 44, 45, 59, 47, 46, 14, 17, 49, 48, 51, 50, 60, 53, 52, 54, 55, 55, 54, 58,
        59, 59, 58, 60, 61, 61, 60, 62, 65, 65, 62, 20, 19, 63, 66, 66, 63, 64, 67, 24,
        25, 25, 24, 67, 64, 56, 57, 57, 56};

    // Fonts: advance per glyph (bigFontAdvances, smallFontAdvances) and the characters in atlas
    // order (bigFontChars, smallFontChars).
    // Big font = atlas image 3, 35 px cells; small font = atlas image 2, 17 px cells.
    public static byte[] bigFontAdvances = new byte[]{
        19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 22, 21, 21, 23, 19, 19, 23, 23, 10, 10,
        22, 18, 28, 23, 24, 21, 24, 22, 20, 19, 23, 22, 31, 22, 20, 20};
    /**
     * 36 = ten digits then 26 letters, filled by the static block.
     */
    public static char[] bigFontChars = new char[36];
    public static byte[] smallFontAdvances = new byte[]{
        4, 5, 5, 10, 8, 11, 10, 3, 5, 5, 6, 10, 4, 4, 4, 4, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 4,
        10, 6, 13, 8, 8, 8, 9, 8, 7, 9, 9, 3, 3, 7, 6, 10, 9, 9, 8, 9, 8, 8, 7, 9, 8, 11,
        7, 7, 9, 5, 4, 5, 10, 6, 6, 8, 8, 7, 8, 8, 4, 8, 8, 3, 3, 7, 3, 11, 8, 8, 8, 8, 5, 7, 5,
        8, 6, 9, 6, 6, 5, 4, 4, 6, 10, 8, 8, 8, 8, 7, 10, 8, 13, 8, 9, 9, 9, 9, 10, 9, 9, 9, 8,
        8, 7, 7, 11, 7, 10, 8, 13, 14, 10, 11, 8, 9, 13, 8, 8, 8, 7, 7, 9, 8, 11, 7, 8, 8, 7, 7,
        9, 8, 8, 8, 8, 7, 9, 6, 11, 6, 9, 7, 11, 12, 8, 9, 7, 7, 10, 7, 8};
    /**
     * 159 = 93 ASCII characters + U+0401 + 64 + U+0451, filled by the static block.
     */
    public static char[] smallFontChars = new char[159];

    // One image group: the five riddle pieces shown side by side.
    public static short[] groupStarts = {0, 5};
    /**
     * 150 = five pieces of 30 px (images 105..109 are 30 wide), matching the 30 px steps of
     * groupOffsetX.
     */
    public static short[] groupWidths = {150};
    public static short[] groupImages = {105, 106, 107, 108, 109};
    public static short[] groupOffsetX = {0, 30, 60, 90, 120};
    public static short[] groupOffsetY = {0, 0, 0, 0, 0};

    /** {x, y, w, h}: the clip of draws made with clip = true. */
    public static int[] clipRect = new int[4];

    static {
        // Big font: 0-9 then A-Z. Small font: ASCII 32..126 but '<' and '>', which the texts use
        // as blank lines and so are drawn as nothing, then U+0401, U+0410..U+044F, U+0451. The
        // texts write an apostrophe as '{' and a degree sign as '}': the atlas draws them so.
        for (int i = 0; i < 36; i++) {
            bigFontChars[i] = (char)(i < 10 ? '0' + i : 'A' + i - 10);
        }
        // Skipping '<' and '>' leaves 93 characters at indices 0..92, so the Cyrillic ones start
        // at 93.
        for (int i = 0, c = 32; c < 127; c++) {
            if (c != '<' && c != '>') {
                smallFontChars[i++] = (char)c;
            }
        }
        smallFontChars[93] = '\u0401';
        // These fill indices 94..157.
        for (int i = 0; i < 64; i++) {
            smallFontChars[94 + i] = (char)(0x410 + i);
        }
        smallFontChars[158] = '\u0451';
        // Calling load() here means the animation state exists before any other method runs.
        load();
    }

    /** Allocates the animation state once; later calls do nothing. */
    public static void load() {
        // A second allocation would discard every animation's current step.
        if (animSteps != null) {
            return;
        }
        animSteps = new int[ANIMS];
        animFinished = new boolean[ANIMS];
    }

    /** Sets the finished flag of one animation, or of all when anim is -1. */
    public static void setFinished(int anim, boolean finished) {
        // Any negative anim sets all flags; an anim at or above ANIMS sets none.
        for (int a = 0; a < ANIMS; a++) {
            if (anim < 0 || a == anim) {
                animFinished[a] = finished;
            }
        }
    }

    /** Puts every animation back to step 0, not finished. */
    public static void reset() {
        for (int a = 0; a < ANIMS; a++) {
            animSteps[a] = 0;
        }
        setFinished(-1, false);
    }

    /**
     * Puts floor level's room and entity tables in place (its tile tables are always there).
     * The entities start at their spawn points, in state 0.
     */
    public static void loadLevel(int level) {
        // These are the floor's own arrays, shared rather than copied. Positions are copied below,
        // so moving an entity never changes its spawn point.
        GameData.roomEntityStarts = GameData.floorEntityStarts[level];
        GameData.roomWidths = GameData.floorRoomWidths[level];
        GameData.roomFirstColumns = GameData.floorRoomColumns[level];
        GameData.roomDoorStarts = GameData.floorMarkerStarts[level];
        GameData.roomDoorObjects = GameData.floorMarkers[level];
        GameData.entitySpawnX = GameData.floorSpawnX[level];
        GameData.entitySpawnY = GameData.floorSpawnY[level];
        int n = GameData.floorEntityCounts[level];
        GameData.entityX = new int[n];
        GameData.entityY = new int[n];
        System.arraycopy(GameData.entitySpawnX, 0, GameData.entityX, 0, n);
        System.arraycopy(GameData.entitySpawnY, 0, GameData.entityY, 0, n);
        // Zero-filled, so every entity starts in mode 0.
        GameData.entityModes = new byte[n];
        // The order in floorEdgeRooms is rightmost, leftmost, lowest, highest.
        byte[] e = GameData.floorEdgeRooms[level];
        GameData.rightmostRoom = e[0];
        GameData.leftmostRoom = e[1];
        GameData.lowestRoom = e[2];
        GameData.highestRoom = e[3];
    }

    /** Next step; past the last it wraps to 0 and sets animFinished. b is not used. */
    public static void advanceAnimation(int anim, boolean b) {
        // animFinished stays set after the wrap; only startSprite, setFinished or reset clear it.
        // A one-step animation such as 13 wraps, and counts as finished, on every call.
        if (++animSteps[anim] >= animFrameCounts[anim]) {
            animSteps[anim] = 0;
            animFinished[anim] = true;
        }
    }

    public static void startSprite(int anim) {
        animSteps[anim] = 0;
        animFinished[anim] = false;
    }

    public static void drawAnimation(ImageRenderer g, int anim, int x, int y, int mode, boolean clip) {
        drawAnimationFrame(g, anim, animSteps[anim], x, y, mode, clip);
    }

    /** Draws step 'step' of anim anchored at (x, y); mode 1 mirrors about x; clip limits to clipRect. */
    public static void drawAnimationFrame(ImageRenderer g, int anim, int step, int x, int y, int mode, boolean clip) {
        // step must stay below animFrameCounts[anim], or k falls into the next animation's steps.
        int k = animStarts[anim] + step;
        for (int p = frameStarts[k]; p < frameStarts[k + 1]; p++) {
            int w = partWidths[p];
            // Mirroring reflects each part's box about x. With anchor offset 20, a 10 px part at
            // offset 0 covers x-20..x-10 plain and x+10..x+20 mirrored.
            int px = mode == 1 ? x + animOffsetX[anim] - partOffsetX[p] - w : x - animOffsetX[anim] + partOffsetX[p];
            blit(g, partImages[p], px, y - animOffsetY[anim] + partOffsetY[p], w, partHeights[p], 0, 0, mode,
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
        // Types 3 and 4 become animation modes 0 and 1.
        if (type < 3) {
            g.drawAndRestoreClip(id, x, y, type);
        } else {
            drawAnimation(g, id, x, y, type - 3, false);
        }
    }

    /** Draws text laid out by buildText from font atlas image, like BitmapFont.drawAligned, within clip. */
    public static void drawGlyphs(ImageRenderer g, int image, int x, int y, byte align, int[] clip, int width,
            int[] atlasX, byte[] advances) {
        // align 1 centers on x, 2 right-aligns, and anything else left-aligns.
        x -= align == 1 ? width / 2 : align == 2 ? width : 0;
        // Every entry of advances is drawn, so the arrays must be sized to the text. A 0 advance
        // draws nothing.
        for (int i = 0; i < advances.length; i++) {
            blit(g, image, x, y, advances[i], imageHeights[image], atlasX[i], 0, 0, clip);
            x += advances[i];
        }
        g.resetClip();
    }

    /** Per char of text: advance into outAdvances, atlas x into outAtlasX (0 and skipped if absent). Returns the total advance. */
    public static int buildText(byte[] advances, char[] chars, String text, byte[] outAdvances, int[] outAtlasX) {
        // outAdvances and outAtlasX need at least text.length() entries.
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            int sx = 0;
            outAdvances[i] = 0;
            for (int j = 0; j < chars.length; j++) {
                if (chars[j] == text.charAt(i)) {
                    outAdvances[i] = advances[j];
                    break;
                }
                // A glyph's atlas x is the sum of the advances before it. In the small font '!'
                // sits at 4 and '"' at 9; in the big font 'A' sits at 10 x 19 = 190.
                sx += advances[j];
            }
            // For an absent character this is the whole atlas width, but its advance is 0, so it
            // is never drawn.
            outAtlasX[i] = sx;
            total += outAdvances[i];
        }
        return total;
    }

    // Draws the w x h region at (sx, sy) of image img into the box (bx, by), mirrored if mode 1,
    // limited to clip = {x, y, w, h} if not null.
    private static void blit(ImageRenderer g, int img, int bx, int by, int w, int h, int sx, int sy, int mode, int[] clip) {
        // The box is intersected with clip; an empty intersection draws nothing.
        int x0 = bx, y0 = by, x1 = bx + w, y1 = by + h;
        if (clip != null) {
            x0 = Math.max(x0, clip[0]);
            y0 = Math.max(y0, clip[1]);
            x1 = Math.min(x1, clip[0] + clip[2]);
            y1 = Math.min(y1, clip[1] + clip[3]);
        }
        if (x0 < x1 && y0 < y1) {
            // The offsets keep the image in place and only cut it. With bx 10, sx 0 and a clip
            // starting at x 14, x0 is 14 and the offset is -4. Mirrored, the offset compares the
            // clipped and unclipped right edges instead.
            g.drawTransformed(img, x0, y0, x1 - x0, y1 - y0, mode == 1 ? x1 - bx - w - sx : bx - sx - x0, by - sy - y0, mode);
        }
    }
}
