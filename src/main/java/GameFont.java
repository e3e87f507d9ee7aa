import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text on the frame being painted. Align bits: 1 centres on x (else x is the left edge), 4 centres
 * the text vertically on y, 8 puts its bottom on y (else its top).
 */
class GameFont {
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Graphics g;
    int color;

    int height() {
        return font.getHeight();
    }

    void setColor(int rgb) {
        color = rgb;
    }

    int stringWidth(String s, int off, int len) {
        return font.substringWidth(s, off, len);
    }

    void drawText(String s, int off, int len, int x, int y, int align) {
        // Only one vertical mode acts; 4 wins over 8.
        if ((align & 4) != 0) { y -= height() >> 1; }
        else if ((align & 8) != 0) { y -= height(); }
        g.setColor(color);
        g.setFont(font);
        g.drawSubstring(s, off, len, x, y, Graphics.TOP | ((align & 1) != 0 ? Graphics.HCENTER : Graphics.LEFT));
    }

    // The number of rows the text takes when wrapped to maxWidth
    int wrapText(String s, int off, int len, int maxWidth, int x, int y, int align, int gap) {
        // Counts rows without drawing; x, y and align do not change the count.
        return wrap(s, off, len, maxWidth, x, y, 0, gap, 0, -1, false);
    }

    // Draws rows firstRow..lastRow (-1, -1: all) of the wrapped text, a row every height() + gap
    void drawWrapped(String s, int off, int len, int maxWidth, int x, int y, int align, int gap, int firstRow, int lastRow) {
        int rows = wrapText(s, off, len, maxWidth, x, y, align, gap);
        // A negative first row means every row.
        if (firstRow < 0) { firstRow = 0; lastRow = rows - 1; }
        if (lastRow >= rows) { lastRow = rows - 1; }
        // Gaps fall only between rows; for example, 3 rows of height 16 with gap 2 take 52.
        int blockHeight = (lastRow - firstRow + 1) * (height() + gap) - gap;
        if ((align & 4) != 0) { y -= blockHeight >> 1; }
        else if ((align & 8) != 0) { y -= blockHeight; }
        // Only the centring bit is passed on, since the block's vertical shift is already applied.
        wrap(s, off, len, maxWidth, x, y, align & 1, gap, firstRow, lastRow, true);
    }

    int wrap(String s, int off, int len, int maxWidth, int x, int y, int align, int gap, int firstRow, int lastRow, boolean draw) {
        int rows = 0;
        int end = off + len;
        int start = off;
        while (start < end) {
            int rowEnd = rowEnd(s, start, end, maxWidth);
            if (draw && rows >= firstRow && rows <= lastRow) {
                drawText(s, start, rowEnd - start, x, y + (rows - firstRow) * (height() + gap), align);
            }
            rows++;
            start = rowEnd;
            // One space or newline at a break is consumed so the next row does not start with it.
            if (start < end && (s.charAt(start) == ' ' || s.charAt(start) == '\n')) { start++; }
        }
        return rows;
    }

    // Where the row that starts at start ends: at a newline, after the last word that fits, or
    // inside a word too long for a row of its own
    int rowEnd(String s, int start, int end, int maxWidth) {
        int newline = s.indexOf('\n', start);
        if (newline >= 0 && newline < end) { end = newline; }
        if (stringWidth(s, start, end - start) <= maxWidth) { return end; }
        // At least one character goes on every row, so even a very narrow width still advances.
        int fit = start + 1;
        while (fit < end && stringWidth(s, start, fit + 1 - start) <= maxWidth) { fit++; }
        // Breaks at the last space at or before fit when it lies past start, otherwise inside the
        // word.
        int space = s.lastIndexOf(' ', fit);
        return space > start ? space : fit;
    }
}
