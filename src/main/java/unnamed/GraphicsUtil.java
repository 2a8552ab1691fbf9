/*
 * Collects static drawing and math helpers shared by the scenes: digits cut from glyph strips,
 * sprite frames from sheets, bordered boxes, a scroll bar, text wrapping and scrolling text,
 * random numbers, an integer square root and byte packing. Most draw helpers set the Graphics clip
 * and leave it set, so later drawing must set its own clip. The static initializer sets the font
 * metrics that the text helpers rely on.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    public static Font font;
    public static int lineHeight;
    private static final int[] SINE_TABLE = {0, 1745, 3490, 5234, 6976, 8716, 10453, 12187, 13917, 15643, 17365, 19081, 20791, 22495, 24192, 25882, 27564, 29237, 30902, 32557, 34202, 35837, 37461, 39073, 40674, 42262, 43837, 45399, 46947, 48481, 50000, 51504, 52992, 54464, 55919, 57358, 58779, 60182, 61566, 62932, 64279, 65606, 66913, 68200, 69466, 70711, 71934, 73135, 74314, 75471, 76604, 77715, 78801, 79864, 80902, 81915, 82904, 83867, 84805, 85717, 86603, 87462, 88295, 89101, 89879, 90631, 91355, 92050, 92718, 93358, 93969, 94552, 95106, 95630, 96126, 96593, 97030, 97437, 97815, 98163, 98481, 98769, 99027, 99255, 99452, 99619, 99756, 99863, 99939, 99985, 100000};
    private static final Random random = new Random();
    /**
     * Width of one fixed character, used by drawTextBlock as the width of every character.
     */
    public static int cjkCharWidth;
    private static final int[] PNG_SIGNATURE = {137, 80, 78, 71};
    private static final int[] PNG_IEND = {73, 69, 78, 68, 174, 66, 96, 130};

    /**
     * Each byte is masked with 255 so negative bytes do not sign-extend: high 0x12 and low -1 give
     * 0x12FF.
     */
    public static final short packShort(byte high, byte low) {
        short shifted = (short) (0 | (high & 255) << 8);
        short result = (short) (shifted | low & 255);
        return result;
    }

    /**
     * Draws exactly digitCount digits from a horizontal strip of glyphs 0 to 9. divisor starts at
     * 10^digitCount, and each digit is (value % divisor) / (divisor / 10). For digitCount 3, 57
     * shows 0, 5, 7 and 1234 shows 234. The strip is shifted left by digit times digitWidth so the
     * clip shows that glyph.
     */
    public static void drawDigitsLeft(Graphics g, Image image, int x, int y, int digitWidth, int digitHeight, int digitCount, int value) {
        int divisor = 10;
        for (int i = 0; i < digitCount - 1; i++) {
            divisor *= 10;
        }
        for (int i = 0; i < digitCount; i++) {
            g.setClip(x + (i * digitWidth), y, digitWidth, digitHeight);
            g.drawImage(image, (x + (i * digitWidth)) - (((value % divisor) / (divisor / 10)) * digitWidth), y, 0);
            divisor /= 10;
        }
    }

    /**
     * Same digits, but x is the right edge: cell i starts at x - (digitCount - i) * digitWidth.
     */
    public static void drawDigitsRight(Graphics g, Image image, int x, int y, int digitWidth, int digitHeight, int digitCount, int value) {
        int divisor = 10;
        for (int i = 0; i < digitCount - 1; i++) {
            divisor *= 10;
        }
        for (int i = 0; i < digitCount; i++) {
            g.setClip(x - ((digitCount - i) * digitWidth), y, digitWidth, digitHeight);
            g.drawImage(image, (x - ((digitCount - i) * digitWidth)) - (((value % divisor) / (divisor / 10)) * digitWidth), y, 0);
            divisor /= 10;
        }
    }

    /**
     * Cells step by spacing, while the glyph offset in the strip still uses digitWidth.
     */
    public static void drawDigitsSpaced(Graphics g, Image image, int x, int y, int digitWidth, int digitHeight, int digitCount, int value, int spacing) {
        int divisor = 10;
        for (int i = 0; i < digitCount - 1; i++) {
            divisor *= 10;
        }
        for (int i = 0; i < digitCount; i++) {
            g.setClip(x + (i * spacing), y, digitWidth, digitHeight);
            g.drawImage(image, (x + (i * spacing)) - ((value % divisor) / (divisor / 10)) * digitWidth, y, 0);
            divisor /= 10;
        }
    }

    /**
     * 0 and 9 give 1, 10 gives 2, and any negative value gives 1.
     */
    public static int digitCount(int value) {
        int count = 0;
        while (value > 9) {
            value /= 10;
            count++;
        }
        return count + 1;
    }

    public static final int packInt(byte first, byte second, byte third, byte fourth) {
        int top = 0 | (first & 255) << 24;
        int upper = top | (second & 255) << 16;
        int lower = upper | (third & 255) << 8;
        int result = lower | fourth & 255;
        return result;
    }

    /**
     * Ends at (x - 4, y + 9) for length 5: twice as tall as wide.
     */
    public static final void drawSlash(Graphics g, int length, int xPos, int yPos) {
        g.setColor(16777215);
        g.drawLine(xPos, yPos, xPos - (length - 1), yPos + ((length << 1) - 1));
    }

    /**
     * The unsigned shift keeps the value non-negative, so the result lies in min..max inclusive:
     * randomRange(3, 5) gives 3, 4 or 5.
     */
    public static final int randomRange(int min, int max) {
        int positive = random.nextInt() >>> 1;
        int offset = positive % ((max - min) + 1);
        int result = min + offset;
        return result;
    }

    /**
     * Returns 0..max-1. max must be positive, because zero makes the modulo throw
     * ArithmeticException.
     */
    public static final int randomInt(int max) {
        int positive = random.nextInt() >>> 1;
        int result = positive % max;
        return result;
    }

    /**
     * Failures are printed and return null, so callers get null rather than an exception.
     */
    public static Image loadImage(String fileName) {
        try {
            return Image.createImage(fileName);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("loading image error! ").append(fileName).toString());
            return null;
        }
    }

    public static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * Appends to the given vector without clearing it. Mode 0 matches wrapTextByChar, mode 1 wraps
     * at spaces, and other modes add nothing.
     */
    public static void wrapTextMode(Vector lines, String text, int width, int mode) {
        if (mode == 0) {
            int start = 0;
            for (int i = 0; i < text.length(); i++) {
                if (i != text.length() - 1) {
                    if (font.substringWidth(text, start, (i + 1) - start) >= width) {
                        lines.addElement(text.substring(start, i));
                        start = i;
                    }
                } else if (font.substringWidth(text, start, (i + 1) - start) >= width) {
                    lines.addElement(text.substring(start, i));
                    lines.addElement(text.substring(i, i + 1));
                } else {    
                    lines.addElement(text.substring(start, i + 1));
                }
            }
        } else if (mode == 1) {
            Vector words = new Vector();
            int start = 0;
            while (true) {
                // Each space ends a word; the text after the last space is the last word.
                int i = text.indexOf(' ', start);
                if (i == -1) {
                    if (start < text.length()) {
                        words.addElement(text.substring(start));
                    }
                    break;
                }
                words.addElement(text.substring(start, i));
                start = i + 1;
            }
            // Each word is followed by a space that stays at the end of its line and counts in the
            // next width check. A line closes only when the buffer plus the next word exceeds
            // width.
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < words.size(); i++) {
                if (font.stringWidth(buffer.toString()) + font.stringWidth((String) words.elementAt(i)) > width) {
                    lines.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                }
                buffer.append((String) words.elementAt(i));
                buffer.append(' ');
                if (i == words.size() - 1) {
                    lines.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                }
            }
        }
    }

    /**
     * A line ends before the character that makes it reach width, and that character starts the
     * next line. If the last character overflows, the pending part and that character become two
     * lines. Empty text adds none.
     */
    public static void wrapTextByChar(Vector lines, String text, int width) {
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (i != text.length() - 1) {
                if (font.substringWidth(text, start, (i + 1) - start) >= width) {
                    lines.addElement(text.substring(start, i));
                    start = i;
                }
            } else if (font.substringWidth(text, start, (i + 1) - start) >= width) {
                lines.addElement(text.substring(start, i));
                lines.addElement(text.substring(i, i + 1));
            } else {    
                lines.addElement(text.substring(start, i + 1));
            }
        }
    }

    /**
     * Draws from the units digit leftward, and the i == 0 test still draws a lone 0. Without
     * alignRight, 305 at x 100 with width 8 puts 5 at 100, 0 at 92 and 3 at 84. alignRight first
     * moves x right by the digit count times digitWidth.
     */
    public static void drawNumber(Graphics g, Image image, int value, int x, int y, int digitWidth, int digitHeight, boolean alignRight) {
        int i = 0;
        int divisor = 1;
        if (alignRight) {
            x += Integer.toString(value).length() * digitWidth;
        }
        while (value / divisor != 0 || i == 0) {
            g.setClip(x - i * digitWidth, y, digitWidth, digitHeight);
            g.drawImage(image, (x - i * digitWidth) - ((value / divisor) % 10) * digitWidth, y, 20);
            divisor *= 10;
            i++;
        }
    }

    /**
     * Clips to one frame at (x, y) and shifts the sheet left by the frame index; drawFrameUp
     * shifts up, and drawFrameOffset shifts both.
     */
    public static void drawFrameLeft(Graphics g, Image image, int frame, int x, int y, int frameWidth, int frameHeight) {
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - frame * frameWidth, y, 20);
    }

    public static void drawFrameUp(Graphics g, Image image, int frame, int x, int y, int frameWidth, int frameHeight) {
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(image, x, y - frame * frameHeight, 20);
    }

    public static void drawFrameOffset(Graphics g, Image image, int row, int frame, int x, int y, int frameWidth, int frameHeight) {
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - frame * frameWidth, y - row * frameHeight, 20);
    }

    /**
     * Draws three nested 1-pixel rectangles; drawRect covers width + 1 pixels, hence -1, -3, -5.
     * The clip is then reset to the full screen.
     */
    public static void drawTripleBorder(Graphics g, int color1, int color2, int color3, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(color1);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(color2);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(color3);
        g.drawRect(x + 2, y + 2, width - 5, height - 5);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    public static void drawFilledBox(Graphics g, int bgColor, int color1, int color2, int color3, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(bgColor);
        g.fillRect(x, y, width, height);
        g.setColor(color1);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(color2);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(color3);
        g.drawRect(x + 2, y + 2, width - 5, height - 5);
    }

    public static final void drawInsetBox(Graphics g, int color1, int color2, int color3, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(color2);
        g.fillRect(x, y, width, height);
        g.setColor(color3);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(color1);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * Draws a vertical scroll bar. steps = totalSteps - currentPos, clamped to at least 1. With
     * barLength 100, totalSteps 10, currentPos 5 and filledSteps 2, step is 20, so the thumb sits
     * 40 pixels down and is 20 tall, never less than 1.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int totalSteps, int barLength, int filledSteps, int currentPos) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(11375739);
        g.drawLine(x, y - 2, x, y + barLength + 2);
        g.setColor(2693128);
        g.drawRect(x - 1, y - 3, 2, barLength + 6);
        int steps = totalSteps - currentPos;
        if (steps <= 0) {
            steps = 1;
        }
        // Step size in 16.16 fixed point
        int step = (barLength << 16) / steps;
        g.setColor(7222802);
        g.fillRect(x, y + ((filledSteps * step) >> 16), 1, (step >> 16) < 1 ? 1 : step >> 16);
        g.setColor(16563563);
        g.drawRect(x - 1, ((y - 1) + ((filledSteps * step) >> 16)), 2, 2 + ((step >> 16) < 1 ? 1 : step >> 16));
    }

    // Integer square root, bit by bit
    public static int isqrt(long n) {
        long result = 0;
        // bit walks the even powers of two down from 2^62, and each pass fixes one result bit,
        // giving floor(sqrt(n)): 10 gives 3. Negative n yields 0.
        long bit = 1L << 62;
        while (bit > 0) {
            if (n >= result + bit) {
                n -= result + bit;
                result = (result >> 1) + bit;
            } else {
                result = (result >> 1);
            }
            bit = (bit >> 2);
        }
        return (int) result;
    }

    /**
     * The first loop finds the digit count and pos, the highest power of ten not above value. For
     * 305 that is 3 digits and pos 100. For 0, the extra check keeps one digit with pos 1. The
     * second loop draws digits left to right.
     */
    public static void drawIntLeft(Graphics g, Image image, int value, int x, int y, int digitWidth, int digitHeight) {
        int digitCount = 0;
        int pos = 0;
        int i = 1;
        while (i > 0) {
            digitCount++;
            pos = i;
            if (value / i != 0) {
                i *= 10;
                continue;
            }
            digitCount--;
            if (value == 0) {
                digitCount++;
            }
            pos = pos / 10 == 0 ? 1 : pos / 10;
            break;
        }
        for (int j = 0; j < digitCount; j++) {
            g.setClip(x + (digitWidth * j), y, digitWidth, digitHeight);
            g.drawImage(image, (x + (digitWidth * j)) - (value / pos) * digitWidth, y, 20);
            value %= pos;
            pos = pos / 10 == 0 ? 1 : pos / 10;
        }
    }

    /**
     * Same digit search as drawIntLeft, but x is the right edge of the last cell.
     */
    public static void drawIntRight(Graphics g, Image image, int value, int x, int y, int digitWidth, int digitHeight) {
        int digitCount = 0;
        int pos = 0;
        int i = 1;
        while (i > 0) {
            digitCount++;
            pos = i;
            if (value / i != 0) {
                i *= 10;
                continue;
            }
            digitCount--;
            if (value == 0) {
                digitCount++;
            }
            pos = pos / 10 == 0 ? 1 : pos / 10;
            break;
        }
        for (int j = 0; j < digitCount; j++) {
            g.setClip(x - (digitWidth * (digitCount - j)), y, digitWidth, digitHeight);
            g.drawImage(image, (x - (digitWidth * (digitCount - j))) - (value / pos) * digitWidth, y, 20);
            value %= pos;
            pos = pos / 10 == 0 ? 1 : pos / 10;
        }
    }

    /**
     * Type 0 cuts a line every charsPerLine characters, rounding the count up: 25 characters at 10
     * per line give lines of 10, 10 and 5. width must be at least cjkCharWidth, or the division
     * throws. Other types make one line per separator character and drop any text after the last
     * separator.
     */
    public static boolean drawTextBlock(Graphics g, String text, int x, int y, int width, int height, int color, int scrollOffset, int type) {
        String[] result = null;
        int charsPerLine = width / cjkCharWidth;
        if (type == 0) {
            result = new String[text.length() / charsPerLine + (text.length() % charsPerLine != 0 ? 1 : 0)];
            for (int i = 0; i < result.length; i++) {
                if (i < result.length - 1) {
                    result[i] = text.substring(charsPerLine * i, charsPerLine + charsPerLine * i);
                } else {
                    result[i] = text.substring(charsPerLine * i, text.length());
                }
            }
        } else {
            int lineCount = 0;
            String searchText = text;
            while (searchText.indexOf("\uFF0C") != -1) {
                searchText = searchText.substring(searchText.indexOf("\uFF0C") + 1);
                lineCount++;
            }
            result = new String[lineCount];
            for (int i = 0; i < result.length; i++) {
                result[i] = text.substring(0, text.indexOf("\uFF0C"));
                if (i < result.length - 1) {
                    text = text.substring(text.indexOf("\uFF0C") + 1);
                }
            }
        }
        // height is used as the clip height, and text starts just below it, moving up by two pixels
        // per scrollOffset.
        g.setClip(x, y, width, height);
        g.setColor(color);
        for (int i = 0; i < result.length; i++) {
            g.drawString(result[i], x, (y + height + i * lineHeight) - scrollOffset * 2, 20);
        }
        // True once 2 * scrollOffset exceeds height plus all line heights: with height 100 and
        // three 15-pixel lines, that is from scrollOffset 73.
        if (((y + height) + result.length * lineHeight) - scrollOffset * 2 < y) {
            return true;
        }
        return false;
    }

    public static void drawRegion(Graphics g, Image image, int x, int y, int width, int height, int destX, int destY, int transform) {
        g.drawRegion(image, x, y, width, height, transform, destX, destY, 0);
    }

    public static void drawRegionCopy(Graphics g, Image image, int x, int y, int width, int height, int destX, int destY, int transform) {
        g.drawRegion(image, x, y, width, height, transform, destX, destY, 0);
    }

    static {
        // Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
        font = Font.getFont(0, 0, 8);
        lineHeight = font.getHeight() + 3;
        cjkCharWidth = font.charWidth((char) 25105);
    }
}
