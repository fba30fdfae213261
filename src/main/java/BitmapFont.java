/**
 * Draws and measures text from a bitmap font whose glyphs sit side by side in one atlas image.
 * Each glyph is as wide as its advance and cellHeight tall. The constructor works out where each
 * glyph starts in the atlas and builds a table from char code to glyph slot. Drawing clips the
 * renderer to one glyph cell at a time and shifts the atlas left so only that glyph shows.
 * drawAligned and wrapText use the summed advances to place text or to split it into lines that
 * fit a width.
 */
public final class BitmapFont {

    private short imageIndex;      // index of the glyph atlas image
    private byte[] advances;       // per-glyph advance width
    private short[] offsets;      // accumulated source x offset per glyph
    private short[] charIndex;    // maps a char code to a glyph slot (-1 = absent)
    byte cellHeight;              // height of the glyph cells in the atlas

    public BitmapFont(short imageIndex, byte[] advances, byte cellHeight, char[] chars) {
        this.imageIndex = imageIndex;
        this.advances = advances;
        this.cellHeight = cellHeight;
        this.offsets = new short[advances.length];
        // Running sum of the earlier advances: advances {4, 6, 5} give offsets {0, 4, 10}, the x
        // where each glyph starts in the atlas.
        for (int i = 1; i < advances.length; i++) {
            this.offsets[i] += this.offsets[i - 1] + advances[i - 1];
        }
        // Needs at least one char, and the highest code sets the table size.
        char maxChar = chars[0];
        for (int i = 1; i < chars.length; i++) {
            if (maxChar < chars[i]) {
                maxChar = chars[i];
            }
        }
        // One slot per code from 0 to maxChar, so every lookup first tests the code against this
        // length.
        this.charIndex = new short[maxChar + 1];
        for (int i = 0; i < this.charIndex.length; i++) {
            this.charIndex[i] = -1;
            for (int j = 0; j < chars.length; j++) {
                if (i == chars[j]) {
                    this.charIndex[i] = (short)j;
                    // The break keeps the first slot when a code appears more than once.
                    break;
                }
            }
        }
    }

    public final void drawText(ImageRenderer renderer, int x, int y, String text) {
        this.drawChars(renderer, x, y, text.toCharArray(), 0, text.length());
    }

    private void drawChars(ImageRenderer renderer, int x, int y, char[] chars, int start, int length) {
        // The clip is reset before and after, because each glyph leaves it narrowed to that
        // glyph's cell.
        renderer.resetClip();
        for (int i = start; i < length; i++) {
            // Codes past the table or without a glyph are skipped and do not move x.
            if (chars[i] < this.charIndex.length && this.charIndex[chars[i]] != -1) {
                renderer.drawClipped(this.imageIndex, x, y, this.advances[this.charIndex[chars[i]]],
                        this.cellHeight, -this.offsets[this.charIndex[chars[i]]], 0);
                x += this.advances[this.charIndex[chars[i]]];
            }
        }
        renderer.resetClip();
    }

    public final void drawAligned(ImageRenderer renderer, int x, int y, String text, byte align) {
        char[] chars = text.toCharArray();
        int length = text.length();
        switch (align) {
            case 1:
                // Example: a width of 30 moves x back by 15 so the text centres on x. Align 2
                // moves it back by 30 so the text ends at x, and any other value leaves x as the
                // left edge.
                x -= this.measure(chars, 0, length) / 2;
                break;
            case 2:
                x -= this.measure(chars, 0, length);
        }
        this.drawChars(renderer, x, y, chars, 0, length);
    }

    public final int charWidth(char ch) {
        if (ch < this.charIndex.length && this.charIndex[ch] != -1) {
            return this.advances[this.charIndex[ch]];
        }
        return 0;
    }

    public final int textWidth(char[] chars) {
        return this.measure(chars, 0, chars.length);
    }

    private int measure(char[] chars, int start, int length) {
        int width = 0;
        for (int i = start; i < length + start; i++) {
            int charWidth;
            if ((charWidth = this.charWidth(chars[i])) != -1) {
                width += charWidth;
            }
        }
        return width;
    }

    public final int stringWidth(String text) {
        return this.textWidth(text.toCharArray());
    }

    /**
     * Breaks after the last space past the line's start when one exists, and otherwise just before
     * the glyph that overflows. Each '\n' ends a line and is overwritten with a space in the
     * caller's array. Example, with every width 5 and maxWidth 20: "ab cd" overflows at 'd' (25),
     * the space at index 2 gives a break at 3, and the result is "ab " then "cd".
     */
    public final String[] wrapText(char[] chars, int maxWidth) {
        int[] breaks = new int[chars.length];
        int breakCount = 0;
        int lineStart = 0;
        while (lineStart < chars.length) {
            int currentWidth = 0;
            // lastSpace starts at 0 and must exceed lineStart to count, so a space at index 0
            // never becomes a break.
            int lastSpace = 0;
            int i = lineStart;
            while (i < chars.length) {
                if (chars[i] == '\n') {
                    chars[i] = ' ';
                    breaks[breakCount++] = i + 1;
                    lineStart = i + 1;
                    break;
                }
                if ((currentWidth += this.charWidth(chars[i])) > maxWidth) {
                    if (lastSpace > lineStart) {
                        breaks[breakCount++] = lastSpace + 1;
                        lineStart = lastSpace + 1;
                    } else {
                        // A glyph wider than maxWidth still takes a line of its own.
                        lineStart = i > lineStart ? i : i + 1;
                        breaks[breakCount++] = lineStart;
                    }
                    break;
                }
                if (chars[i] == ' ') {
                    lastSpace = i;
                }
                i++;
            }
            // Reaching the end inside the inner loop means the rest of the text fits.
            if (i == chars.length) {
                break;
            }
        }
        // The final line is added unless the text ended exactly at a break, so a trailing '\n'
        // adds no empty line and empty input gives no lines.
        if (lineStart != chars.length) {
            breaks[breakCount++] = chars.length;
        }
        String[] lines = new String[breakCount];
        int cursor = 0;
        for (int i = 0; i < breakCount; i++) {
            int end = breaks[i];
            lines[i] = new String(chars, cursor, end - cursor);
            cursor = end;
        }
        return lines;
    }
}
