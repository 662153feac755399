/*
 * Provides a full-screen game canvas that draws into an offscreen buffer centred on the display
 * and copies it to the screen once per frame. initView must run first, because it creates
 * offscreen and g, which every drawing helper uses; initTrig must run before cosine, sine or
 * findAngle can return anything but zero. Each frame runs resetTimer, then drawing, then
 * flushFrame, then throttle, and throttle sets canDraw, which the drawing helpers check before
 * they draw. Key events fill two state tables that game loops poll and release. Text resources
 * share buffer and cursor fields that openResource sets up and closeResource resets, and the later
 * methods handle record stores, registration codes and sounds.
 */
package EldeRio;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class DecathlonCanvas extends FullCanvas {

    /**
     * Holds 32 RGB triples, three bytes each. loadPalette fills it, and loadImage passes it on
     * when packedImages is set.
     */
    public byte palette[] = new byte[96];

    /**
     * When true, loadImage builds each image through loadPackedImage with the palette substituted,
     * instead of loading the PNG as it is.
     */
    boolean packedImages = false;

    /**
     * Only keyReleased checks this flag. While it is false, releases are ignored and keys stay
     * marked as pressed until releaseKey or clearKeys clears them; presses are still recorded.
     */
    boolean keysEnabled = true;

    String platform = "";

    /**
     * These codes are looked up once, when the canvas is built. The direction and action helpers
     * check each of them together with a fixed negative code.
     */
    int keyUp = getKeyCode(UP);
    int keyDown = getKeyCode(DOWN);
    int keyLeft = getKeyCode(LEFT);
    int keyRight = getKeyCode(RIGHT);
    int keyFire = getKeyCode(FIRE);

    /**
     * All anchors are 0 until initView combines the Graphics constants into them.
     */
    int anchorCenterLeft = 0;
    int anchorCenter = 0;
    int anchorCenterRight = 0;
    int anchorTopLeft = 0;
    int anchorTopCenter = 0;
    int anchorTopRight = 0;
    int anchorBottomLeft = 0;
    int anchorBottomCenter = 0;
    int anchorBottomRight = 0;

    Font font = null;
    /**
     * A value of 0 makes drawFramedRect force square corners.
     */
    int shadowMode = 1;

    /**
     * The value 8 lasts only until setFontStyle replaces it with the real font height.
     * fontHalfHeight is derived from it once here, so it stays 4 until then.
     */
    int fontHeight = 8;
    int fontHalfHeight = fontHeight / 2;
    int speedLimit = 100;
    boolean redrawOnLoad = false;
    boolean hidden = false;
    String pauseHint = "Pause.* to Continue";
    /**
     * Tracks how far slideInPanel has moved; it grows by 6 per call and showMessage resets it to
     * 0.
     */
    int slideY = 0;
    /**
     * drawLoading divides by progressMax, so it has to be above zero before the first loading
     * frame.
     */
    int progressMax = 0;
    int progress = 0;
    /**
     * clipDepth indexes the four parallel stacks below. They have clipStackMax + 1 slots, and
     * pushClip never lets the depth go past clipStackMax.
     */
    int clipDepth = 0;
    int clipStackMax = 5;
    int clipXStack[] = new int[clipStackMax + 1];
    int clipYStack[] = new int[clipStackMax + 1];
    int clipWStack[] = new int[clipStackMax + 1];
    int clipHStack[] = new int[clipStackMax + 1];
    int scrollX = 0;
    int scrollY = 0;

    int primaryColor;
    int secondaryColor;

    /**
     * One array shared by readResourceLength, openResource, readByte, loadEmbeddedImage and
     * loadSound. Each of them replaces it, so only one resource can be read at a time.
     */
    byte[] buffer = null;
    /**
     * This is the chunk size for each stream read. readByte's index arithmetic also relies on it,
     * so changing it must keep readByte consistent.
     */
    int bufferSize = 1024;
    int spareCounter = 0;
    InputStream resourceStream;
    boolean endOfFile = false;
    int lineIndex = 0;
    int readCount = 0;
    /**
     * bufPos counts the bytes consumed so far, bufEnd counts the bytes loaded from the stream, and
     * bufBase grows by bufferSize on each refill. readByte combines the three to index into
     * buffer.
     */
    int bufPos = 0;
    int resourceLength = 0;
    int bufEnd = 0;
    int bufBase = 0;
    /**
     * Receives wrapped text lines from paginateText; selectLanguage fills it with the whole chosen
     * language file.
     */
    String[] wrapBuffer = new String[100];
    int langCount = 0;
    int langIndex = 1;
    int wrappedLineCount;
    /**
     * paint clears the volatile paintPending on the display thread while flushFrame waits for that
     * change on the game thread.
     */
    boolean needFullRedraw = true;
    volatile boolean paintPending = true;
    boolean ready = true;
    int animTick = 0;
    /**
     * The number of milliseconds the loop is ahead of schedule (positive) or behind it (negative),
     * as accumulated by throttle.
     */
    long frameDebt;
    long frameStartTime;
    boolean canDraw;
    /**
     * Appended to the record store names "PR" and "PAC", so each suffix gets its own pair of
     * stores.
     */
    String storeSuffix = "000";
    int frameCounter = 0;
    boolean extraFlag = false;
    boolean debugMode = false;
    Random random = new Random();

    /**
     * Index is the angle in whole degrees from 0 to 360, and values are scaled by 128. Both tables
     * stay zero until initTrig fills them.
     */
    int cosTable[] = new int[361];
    int sinTable[] = new int[361];
    /**
     * initSpriteSizes sets slots 1 to 29 and leaves slot 0 at zero.
     */
    int widths[] = new int[30];
    int heights[] = new int[30];
    int spriteCount = 0;

    Graphics g;

    Image offscreen;
    int offsetX;
    int offsetY;
    int bufferWidth;
    int bufferHeight;
    int centerX;
    int centerY;
    int screenWidth;
    int screenHeight;
    int topPad;
    int rightX;
    int topY;
    int bottomY;

    /**
     * Non-negative key codes index keyStates directly and negative codes index softKeyStates by
     * magnitude. keyPressed drops codes outside -100..100, so both tables need 101 entries.
     */
    boolean keyStates[] = new boolean[101];
    boolean softKeyStates[] = new boolean[101];
    int maxImages = 200;
    Image images[] = new Image[maxImages];

    /**
     * The table is static and shared by all instances, but crcReady is per instance, so each
     * instance fills the table once with the same values.
     */
    private static long crcTable[] = new long[256];
    private boolean crcReady = false;

    static final int MAX_SOUNDS = 10;
    /**
     * loadSound sets each priority equal to its slot number, so in playSound a higher slot
     * outranks a lower one.
     */
    int soundPriority[] = new int[MAX_SOUNDS];
    int soundFlags[] = new int[MAX_SOUNDS];
    Sound sounds[] = new Sound[MAX_SOUNDS];
    /**
     * 0 means nothing is playing, so a sound in slot 0 is never treated as the current one by the
     * priority check in playSound.
     */
    int playingSound = 0;
    boolean soundEnabled = true;
    RecordStore recordStore;

    /**
     * The platform field keeps null when the property is absent, while the return value falls back
     * to "Unk".
     */
    String readPlatform() {
        platform = System.getProperty("microedition.platform");
        if (platform != null) {
            return platform;
        } else {
            return "Unk";
        }
    }

    /**
     * Clamps the requested view to the screen size and centres it, then creates the offscreen
     * image and its Graphics. Drawing helpers and setFontStyle need g, so this must run before any
     * of them.
     */
    void initView(int viewWidth, int viewHeight) {
        bufferWidth = viewWidth;
        bufferHeight = viewHeight;
        screenWidth = getWidth();
        screenHeight = getHeight();
        if (screenHeight == 146) {
            screenHeight = 160;
        }
        if (screenWidth <= bufferWidth) {
            bufferWidth = screenWidth;
        }
        if (screenHeight <= bufferHeight) {
            bufferHeight = screenHeight;
        }
        // Centring example: a 176x208 screen with a 128x128 view gives offsetX (176-128)>>1 = 24
        // and offsetY (208-128)>>1 = 40.
        offsetX = (screenWidth - bufferWidth) >> 1;
        offsetY = (screenHeight - bufferHeight) >> 1;
        topPad = 0;
        rightX = bufferWidth;
        topY = 0;
        bottomY = bufferHeight;
        offscreen = null;
        offscreen = Image.createImage(bufferWidth, bufferHeight);
        g = offscreen.getGraphics();
        // Has to follow the creation of g, because setFontStyle applies the font to g and reads
        // its height.
        setFontStyle(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        random.setSeed(System.currentTimeMillis());
        centerX = bufferWidth >> 1;
        centerY = bufferHeight >> 1;
        needFullRedraw = true;
        paintPending = true;
        frameCounter = 0;
        anchorTopLeft = (g.TOP | g.LEFT);
        anchorTopCenter = (g.TOP | g.HCENTER);
        anchorTopRight = (g.TOP | g.RIGHT);
        anchorCenterLeft = (g.VCENTER | g.LEFT);
        anchorCenter = (g.VCENTER | g.HCENTER);
        anchorCenterRight = (g.VCENTER | g.RIGHT);
        anchorBottomLeft = (g.BOTTOM | g.LEFT);
        anchorBottomCenter = (g.BOTTOM | g.HCENTER);
        anchorBottomRight = (g.BOTTOM | g.RIGHT);
        readPlatform();
    }

    /**
     * Each call advances progress by one, capped at progressMax, and redraws the whole loading
     * frame. Calling it once per loaded resource, as loadImage does through redrawOnLoad, fills
     * the bar step by step.
     */
    void drawLoading() {
        canDraw = true;
        clearBuffer();
        primaryColor = packRgb(255, 255, 255);
        secondaryColor = packRgb(155, 155, 155);
        drawFramedRect(0, 0, bufferWidth - 1, bufferHeight - 1, 8, 8);
        progress++;
        if (progress > progressMax) {
            progress = progressMax;
        }
        drawImageAt(3, centerX, centerY, anchorCenter);
        g.setColor(150, 10, 10);
        // The bar is filled in proportion to progress. With bufferWidth 128, progress 3 and
        // progressMax 12, its width is 108*3/12 = 27 pixels. The outline drawn next covers the
        // full 108.
        drawRoundedBox(4, 10 + topPad, bottomY - 6 - fontHeight, ((bufferWidth - 20) * progress) / progressMax, fontHeight + 2, 4, 4);
        g.setColor(200, 200, 200);
        drawRoundedBox(3, 10 + topPad, bottomY - 6 - fontHeight, bufferWidth - 20, fontHeight + 2, 4, 4);
        // The label appears only when more than 25 pixels lie between the centre and the edge of
        // the image in slot 3. With centerY 64 and an image 60 tall, 39 > 30, so it is shown.
        if ((centerY - 25) > (getImageHeight(3) >> 1)) {
            drawText(1, centerX, bottomY - 3 - fontHalfHeight, "Loading...", 0);
        }
        flushFrame();
    }

    /**
     * Kind 0 draws striped rows and then a full fill. Kind 1 draws a grid that shifts over four
     * frames and then a full fill.
     */
    void drawPattern(int kind, int red, int green, int blue) {
        drawPatternWithLabel(kind, red, green, blue, "");
    }

    /**
     * Plays a blocking transition paced by throttle. resetTimer at the start and the end keeps the
     * transition's timing out of the surrounding loop's frame debt. canDraw is forced true before
     * each frame so throttle cannot skip any frame of the effect.
     */
    void drawPatternWithLabel(int kind, int red, int green, int blue, String label) {
        int rowY, startX, shift;
        canDraw = true;
        resetTimer();
        if (kind == 0) {
            g.setColor(red, green, blue);
            canDraw = true;
            for (rowY = 0; rowY <= bufferHeight; rowY += 6) {
                g.drawRect(0, rowY, bufferWidth, 3);
            }
            flushFrame();
            throttle(200);
            canDraw = true;
            g.fillRect(0, 0, bufferWidth, bufferHeight);
            flushFrame();
            throttle(200);
        }
        if (kind == 1) {
            g.setColor(red, green, blue);
            for (shift = 0; shift <= 3; shift++) {
                canDraw = true;
                // The first loop draws horizontal lines every 4 pixels and the second draws
                // vertical ones, both starting at shift. Shifts 0 to 3 fill the gaps step by step
                // before the final solid fill.
                for (startX = shift; startX <= bufferHeight; startX += 4) {
                    g.drawRect(0, startX, bufferWidth, 1);
                }
                for (startX = shift; startX <= bufferWidth; startX += 4) {
                    g.drawRect(startX, 0, 1, bufferHeight);
                }
                flushFrame();
                throttle(125);
            }
            canDraw = true;
            g.fillRect(0, 0, bufferWidth, bufferHeight);
            flushFrame();
            throttle(125);
        }
        resetTimer();
    }

    /**
     * Recomputes fontHeight and fontHalfHeight from the new font. drawText, stringWidth and the
     * layout code depend on both.
     */
    void setFontStyle(int face, int style, int size) {
        font = Font.getFont(face, style, size);
        g.setFont(font);
        fontHeight = fontHeight();
        fontHalfHeight = (fontHeight >> 1);
    }

    /**
     * y is the vertical centre of the text, because the string's top is placed fontHalfHeight
     * above it. align 1 anchors left, 0 centre and -1 right. Any other value leaves anchor 0,
     * which MIDP treats as TOP|LEFT. Nothing is drawn while canDraw is false.
     */
    void drawText(int kind, int x, int y, String text, int align) {
        int anchor = 0;
        if (canDraw) {
            if (align == 1) {
                anchor = (g.TOP | g.LEFT);
            }
            if (align == 0) {
                anchor = (g.TOP | g.HCENTER);
            }
            if (align == -1) {
                anchor = (g.TOP | g.RIGHT);
            }
            g.drawString(text, x, y - fontHalfHeight, anchor);
        }
    }

    /**
     * The first two lines are skipped, and the next gives the count. Each following line has three
     * space-separated numbers stored as bytes. palette holds 32 colours, and parsing stops
     * silently at the first non-number.
     */
    void loadPalette(String resourcePath) {
        openResource(resourcePath);
        readLine();
        readLine();
        int v1, v2, v3, count;
        try {
            // If the count line is not a number, the catch below is reached before any entry is
            // stored and the palette stays unchanged.
            count = Integer.parseInt(readLine());
            for (int i = 0; i < count; i++) {
                String line = readLine();
                // getToken counts fields from 1, so these calls read the first three
                // space-separated fields of the line.
                v1 = Integer.parseInt(getToken(line, 1, ' '));
                v2 = Integer.parseInt(getToken(line, 2, ' '));
                v3 = Integer.parseInt(getToken(line, 3, ' '));
                palette[(i * 3) + 0] = (byte) v1;
                palette[(i * 3) + 1] = (byte) v2;
                palette[(i * 3) + 2] = (byte) v3;
            }
        } catch (NumberFormatException e) {
        }
        // closeResource also frees the read buffer, so every openResource call needs a matching
        // close.
        closeResource();
    }

    /**
     * Any old image in the slot is dropped first so its memory can be reclaimed before the new
     * load. In packed mode, palette is handed to loadEmbeddedImage.
     */
    void loadImage(int index, String resourceName) {
        if (images[index] != null) {
            images[index] = null;
            System.gc();
        }
        try {
            if (!packedImages) {
                // The name is lowercased here and ".png" appended. The packed path passes only the
                // lowercased name, because loadEmbeddedImage adds the extension itself.
                images[index] = Image.createImage(resourceName.toLowerCase() + ".png");
            } else {
                // An IOException leaves the slot null; getImageWidth and getImageHeight then
                // report 0, and drawImageAt swallows the failed draw.
                loadPackedImage(index, resourceName.toLowerCase(), palette);
            }
        } catch (java.io.IOException io) {
        }
        if (redrawOnLoad) {
            drawLoading();
        }
    }

    /**
     * Negative codes clear softKeyStates at their magnitude. Callers must stay within -100..100,
     * the range of the tables.
     */
    void releaseKey(int code) {
        if (code >= 0) {
            keyStates[code] = false;
        } else {
            softKeyStates[-code] = false;
        }
    }

    void clearKeys() {
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = false;
        }
        for (int i = 0; i < softKeyStates.length; i++) {
            softKeyStates[i] = false;
        }
    }

    /**
     * Returns 0 for an empty slot, so layout arithmetic can run before images are loaded.
     */
    short getImageHeight(int index) {
        if (images[index] != null) {
            return (short) images[index].getHeight();
        } else {
            return 0;
        }
    }

    short getImageWidth(int index) {
        if (images[index] != null) {
            return (short) images[index].getWidth();
        } else {
            return 0;
        }
    }

    /**
     * Any exception from drawImage is swallowed, including the one MIDP throws for a null image,
     * so an empty slot simply draws nothing.
     */
    void drawImageAt(int index, int x, int y, int anchor) {
        if (canDraw) {
            try {
                g.drawImage(images[index], x, y, anchor);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The first paint after a full-redraw request blacks out the whole screen, including the
     * margins around the centred buffer. After that, each pending frame is copied to the screen,
     * and clearing paintPending releases the wait in flushFrame.
     */
    protected void paint(Graphics graphics) {
        if (needFullRedraw & paintPending) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(255, 255, 255);
            // Queues one more paint. needFullRedraw is cleared just below, so the black fill does
            // not repeat.
            repaint();
            needFullRedraw = false;
        }
        if ((canDraw && paintPending)) {
            paintPending = false;
            graphics.drawImage(offscreen, offsetX, offsetY, graphics.TOP | graphics.LEFT);
            frameCounter = 0;
        }
    }

    /**
     * Angles above 360 are reduced with %, and negative ones go through mod so the index is not
     * negative. 725 becomes 5 and -30 becomes 330; 360 itself stays as index 360, which holds the
     * same value as 0.
     */
    int cosine(int angle) {
        if (angle > 360) {
            angle = angle % 360;
        } else if (angle < 0) {
            angle = mod(angle, 360);
        }
        return cosTable[angle];
    }

    int sine(int angle) {
        if (angle > 360) {
            angle = angle % 360;
        } else if (angle < 0) {
            angle = mod(angle, 360);
        }
        return sinTable[angle];
    }

    /**
     * Scans 0 to 180 degrees for the first angle where the sign of dx - cosine changes, so dx is
     * read on the table's ±128 scale. If dy's sign differs from sine's there, the angle is
     * mirrored into 180..360. Example: dx 0, dy -5 crosses at 90, sine(90) is positive, so the
     * result is mod(-90, 360) = 270. A dx below -128 never crosses, so the result is -1.
     */
    int findAngle(int dx, int dy) {
        int angle;
        int searchAngle;
        searchAngle = sign(dx - cosine(0));
        for (angle = 0; angle <= 180; angle++) {
            if (sign(dx - cosine(angle)) != searchAngle) {
                if (sign(dy) == sign(sine(angle))) {
                    return angle;
                } else {
                    return mod(-angle, 360);
                }
            }
        }
        return -1;
    }

    // Newton iteration on value - 1
    static int isqrt(long value) {
        if (value < 0) {
            return 0;
        } else if (value < 3) {
            return 1;
        }
        long s = value - 1;
        long t = 0;
        while (s != t) {
            t = s;
            s = (t + ((value - 1) / t) + 1) >> 1;
        }
        return (int) s;
    }

    /**
     * Fills the fixed widths and heights for slots 1 to 29 and records that 29 are defined.
     */
    void initSpriteSizes() {
        widths[1] = 23;
        heights[1] = 20;
        widths[2] = 53;
        heights[2] = 22;
        widths[3] = 60;
        heights[3] = 20;
        widths[4] = 22;
        heights[4] = 25;
        widths[5] = 52;
        heights[5] = 15;
        widths[6] = 51;
        heights[6] = 17;
        widths[7] = 88;
        heights[7] = 21;
        widths[8] = 56;
        heights[8] = 11;
        widths[9] = 47;
        heights[9] = 16;
        widths[10] = 54;
        heights[10] = 11;
        widths[11] = 53;
        heights[11] = 16;
        widths[12] = 55;
        heights[12] = 11;
        widths[13] = 48;
        heights[13] = 20;
        widths[14] = 54;
        heights[14] = 19;
        widths[15] = 64;
        heights[15] = 13;
        widths[16] = 49;
        heights[16] = 14;
        widths[17] = 56;
        heights[17] = 20;
        widths[18] = 51;
        heights[18] = 17;
        widths[19] = 19;
        heights[19] = 11;
        widths[20] = 51;
        heights[20] = 18;
        widths[21] = 80;
        heights[21] = 32;
        widths[22] = 50;
        heights[22] = 17;
        widths[23] = 56;
        heights[23] = 37;
        widths[24] = 52;
        heights[24] = 16;
        widths[25] = 60;
        heights[25] = 15;
        widths[26] = 61;
        heights[26] = 14;
        widths[27] = 58;
        heights[27] = 33;
        widths[28] = 56;
        heights[28] = 32;
        widths[29] = 26;
        heights[29] = 25;
        spriteCount = 29;
    }

    /**
     * Sets exact values at sixteen points spaced about 22.5 degrees apart, alternating between
     * steps of 22 and 23 degrees, and fills the degrees between them by linear interpolation. For
     * example, cos(11) = 128 + (117-128)*11/22 = 128 - 5 = 123.
     */
    void initTrig() {
        cosTable[0] = 128;
        cosTable[22] = 117;
        cosTable[45] = 89;
        cosTable[68] = 47;
        cosTable[90] = 0;
        cosTable[112] = -47;
        cosTable[135] = -89;
        cosTable[158] = -117;
        cosTable[180] = -128;
        cosTable[202] = -117;
        cosTable[225] = -89;
        cosTable[248] = -47;
        cosTable[270] = 0;
        cosTable[292] = 47;
        cosTable[315] = 89;
        cosTable[338] = 117;
        cosTable[360] = 128;
        sinTable[0] = 0;
        sinTable[22] = 47;
        sinTable[45] = 89;
        sinTable[68] = 117;
        sinTable[90] = 128;
        sinTable[112] = 117;
        sinTable[135] = 89;
        sinTable[158] = 47;
        sinTable[180] = 0;
        sinTable[202] = -47;
        sinTable[225] = -89;
        sinTable[248] = -117;
        sinTable[270] = -128;
        sinTable[292] = -117;
        sinTable[315] = -89;
        sinTable[338] = -47;
        sinTable[360] = 0;
        interpolateTrig(0, 22);
        interpolateTrig(22, 45);
        interpolateTrig(45, 68);
        interpolateTrig(68, 90);
        interpolateTrig(90, 112);
        interpolateTrig(112, 135);
        interpolateTrig(135, 158);
        interpolateTrig(158, 180);
        interpolateTrig(180, 202);
        interpolateTrig(202, 225);
        interpolateTrig(225, 248);
        interpolateTrig(248, 270);
        interpolateTrig(270, 292);
        interpolateTrig(292, 315);
        interpolateTrig(315, 338);
        interpolateTrig(338, 360);
    }

    /**
     * Only the angles strictly between start and end are written, so the endpoints set by initTrig
     * are kept. Integer division truncates toward zero, which rounds every value toward the start
     * value.
     */
    void interpolateTrig(int start, int end) {
        int angle = 0;
        int startCos = cosTable[start];
        int endCos = cosTable[end];
        int startSin = sinTable[start];
        int endSin = sinTable[end];
        int range = (end - start);
        for (angle = (start + 1); angle < end; angle++) {
            cosTable[angle] = startCos + ((endCos - startCos) * (angle - start) / range);
            sinTable[angle] = startSin + ((endSin - startSin) * (angle - start) / range);
        }
    }

    /**
     * Text that is not a number gives -1, which cannot be told apart from the text "-1".
     */
    int safeParseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Unlike Java's %, the result is never negative when modulus is positive. For mod(-30, 360),
     * -30 - 0 = -30, and adding 360 gives 330.
     */
    int mod(int value, int modulus) {
        int result = value - ((value / modulus) * modulus);
        while (result < 0) {
            result += modulus;
        }
        return result;
    }

    int sign(int value) {
        if (value > 0) {
            return 1;
        } else if (value < 0) {
            return -1;
        } else {
            return 0;
        }
    }

    int absInt(int value) {
        if (value > 0) {
            return value;
        } else {
            return -value;
        }
    }

    /**
     * Every listed code is checked because | does not short-circuit. All of the codes are released
     * together by releaseAllActions.
     */
    boolean anyActionPressed() {
        return (isKeyPressed(21)
                | isKeyPressed(-20)
                | isKeyPressed(-6)
                | isKeyPressed(-7)
                | isKeyPressed(keyFire)
                | isKeyPressed(KEY_NUM5));
    }

    /**
     * Each direction is pressed if either the getKeyCode value for it or its fixed negative code
     * is set. The matching release method clears both.
     */
    boolean upPressed() {
        return (isKeyPressed(keyUp) | isKeyPressed(-1));
    }

    boolean downPressed() {
        return (isKeyPressed(keyDown) | isKeyPressed(-2));
    }

    boolean leftPressed() {
        return (isKeyPressed(keyLeft) | isKeyPressed(-3));
    }

    boolean rightPressed() {
        return (isKeyPressed(keyRight) | isKeyPressed(-4));
    }

    void releaseUp() {
        releaseKey(keyUp);
        releaseKey(-1);
    }

    void releaseDown() {
        releaseKey(keyDown);
        releaseKey(-2);
    }

    void releaseLeft() {
        releaseKey(keyLeft);
        releaseKey(-3);
    }

    void releaseRight() {
        releaseKey(keyRight);
        releaseKey(-4);
    }

    void releaseAllActions() {
        releaseKey(21);
        releaseKey(-20);
        releaseKey(-6);
        releaseKey(-7);
        releaseKey(keyFire);
        releaseKey(KEY_NUM5);
    }

    /**
     * Busy-waits on the calling thread until keyPressed, on the event thread, records a key. With
     * preferredKey 0 it scans -100..100 and keeps the last pressed code it finds, which is the
     * highest one. A pressed code of 0 cannot end the wait, because 0 means nothing was found yet.
     */
    int findPressedKey(int preferredKey) {
        int result = 0;
        while (result == 0) {
            if (preferredKey == 0) {
                for (int i = -softKeyStates.length + 1; i < keyStates.length; i++) {
                    if (isKeyPressed(i)) {
                        result = i;
                    }
                }
            } else if (isKeyPressed(preferredKey)) {
                result = preferredKey;
            }
        }
        return result;
    }

    /**
     * Negative codes are looked up in softKeyStates by magnitude. Codes beyond ±100 fall outside
     * both tables.
     */
    boolean isKeyPressed(int code) {
        if (code >= 0) {
            return keyStates[code];
        } else {
            return softKeyStates[-code];
        }
    }

    /**
     * Codes outside ±100 are dropped before they can index the tables.
     */
    protected void keyReleased(int code) {
        if (((code > 100) | (code < -100))) {
            return;
        }
        if (keysEnabled) {
            if (code >= 0) {
                keyStates[code] = false;
            } else {
                softKeyStates[-code] = false;
            }
        }
    }

    /**
     * A press stays recorded until a release event, releaseKey or clearKeys. Game loops release
     * keys after reading them, so one press acts only once.
     */
    protected void keyPressed(int code) {
        if (((code > 100) | (code < -100))) {
            return;
        }
        if (code >= 0) {
            keyStates[code] = true;
        } else {
            softKeyStates[-code] = true;
        }
    }

    /**
     * Starts a new timing baseline with no debt. It also re-enables drawing, so the next frame is
     * drawn even if throttle had just disabled it.
     */
    void resetTimer() {
        frameStartTime = System.currentTimeMillis();
        frameDebt = 0L;
        canDraw = true;
    }

    // Waits out the rest of the frame time; skips drawing while running behind.
    void throttle(int delay) {
        // Worked examples with delay 100. If the frame took 60 ms, the debt is 40, and the loop
        // spins about 40 ms before drawing stays on. If the frame took 150 ms, the debt is -50,
        // and canDraw goes false, so the next frame's drawing is skipped. Once the debt falls
        // below -800, eight frames' worth, the loop stops catching up: drawing resumes and the
        // debt resets.
        long offset = 0;
        long referenceTime = 0;
        long now = System.currentTimeMillis();
        frameDebt += (delay - (now - frameStartTime));
        if (frameDebt > 0) {
            // When the previous frame was skipped, no waiting is done even though time is owed;
            // drawing is simply turned back on.
            if (canDraw) {
                referenceTime = now;
                while ((frameDebt - offset) > 0) {
                    offset = System.currentTimeMillis() - referenceTime;
                }
                // The offset actually waited can go slightly past the debt. The excess stays as a
                // small negative debt for the next frame.
                frameDebt -= offset;
            }
            canDraw = true;
        } else {
            canDraw = false;
            if (frameDebt < -(delay << 3)) {
                canDraw = true;
                frameDebt = 0L;
            }
        }
        frameStartTime = System.currentTimeMillis();
    }

    /**
     * The flag makes the next flushFrame reset the timer, so time spent hidden is not counted as
     * lag.
     */
    protected void hideNotify() {
        hidden = true;
    }

    /**
     * Requests a repaint of the buffer area, forces it with serviceRepaints, then spins until
     * paint clears paintPending. This keeps the game thread from drawing into offscreen while it
     * is being copied. Nothing happens while canDraw is false.
     */
    void flushFrame() {
        if (hidden) {
            hidden = false;
            resetTimer();
        }
        if (canDraw) {
            paintPending = true;
            repaint(offsetX, offsetY, bufferWidth, bufferHeight);
            serviceRepaints();
            while (paintPending) {
            }
        }
    }

    /**
     * Also resets the clip to the whole buffer, which discards any clip set by pushClip.
     */
    void clearBuffer() {
        if (canDraw) {
            g.setClip(0, 0, bufferWidth, bufferHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, bufferWidth, bufferHeight);
        }
    }

    /**
     * Redraws the message box every frame until the given key or an action key is pressed.
     * clearKeys at the start and the end keeps a key held before the message from dismissing it,
     * and keeps the dismissing press from reaching the caller.
     */
    void showMessage(String message, int key) {
        resetTimer();
        frameCounter = 0;
        canDraw = true;
        needFullRedraw = false;
        clearKeys();
        slideY = 0;
        while (!(isKeyPressed(key) | anyActionPressed())) {
            clearBuffer();
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, bufferWidth, bufferHeight);
            g.setColor(0, 0, 0);
            secondaryColor = packRgb(100, 100, 100);
            primaryColor = packRgb(190, 190, 190);
            drawFramedRect(5, centerY - fontHalfHeight - 2, bufferWidth - 10, fontHeight + 2, 8, 8);
            setFontStyle(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            drawText(0, centerX, centerY, message, 0);
            slideInPanel("Ok", -1, packRgb(255, 255, 255), packRgb(0, 0, 0), true);
            flushFrame();
            throttle(100);
        }
        // Ends with the black grid transition from drawPatternWithLabel.
        drawPatternWithLabel(1, 0, 0, 0, "");
        clearKeys();
    }

    /**
     * Kind 3 outlines and kind 4 fills; other kinds draw nothing.
     */
    void drawRoundedBox(int kind, int x, int y, int w, int h, int arc, int arc2) {
        if (!canDraw) {
            return;
        }
        if (kind == 3) {
            g.drawRoundRect(x, y, w, h, arc, arc2);
        }
        if (kind == 4) {
            g.fillRoundRect(x, y, w, h, arc, arc2);
        }
    }

    /**
     * Kind 0 treats x2 and y2 as the line's end point, while kinds 1 (outline) and 2 (fill) treat
     * them as width and height.
     */
    void drawPrimitive(int kind, int x1, int y1, int x2, int y2) {
        if (!canDraw) {
            return;
        }
        if (kind == 0) {
            g.drawLine(x1, y1, x2, y2);
        }
        if (kind == 1) {
            g.drawRect(x1, y1, x2, y2);
        }
        if (kind == 2) {
            g.fillRect(x1, y1, x2, y2);
        }
    }

    /**
     * Counts the resource's bytes by reading it to the end in chunks of bufferSize and then closes
     * the stream. A missing resource or an IOException gives 0. The loop ends on a read of -1 or
     * 0. buffer is left as a fresh array of bufferSize.
     */
    int readResourceLength(String resourcePath) {
        int result = -2;
        int total = 0;
        buffer = null;
        resourceStream = null;
        System.gc();
        buffer = new byte[bufferSize];
        resourceStream = getClass().getResourceAsStream(resourcePath.toLowerCase());
        if (resourceStream == null) {
            return 0;
        }
        try {
            while ((result != -1) & (result != 0)) {
                result = resourceStream.read(buffer);
                if (result != -1) {
                    total += result;
                }
            }
            resourceStream.close();
        } catch (IOException io) {
            resourceStream = null;
            return 0;
        }
        return total;
    }

    /**
     * Builds the reflected CRC-32 table with polynomial 0xEDB88320, the checksum PNG chunks use.
     */
    private void buildCrcTable() {
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xedb88320L ^ (c >> 1);
                } else {
                    c = c >> 1;
                }
            }
            crcTable[n] = c;
        }
        crcReady = true;
    }

    /**
     * Runs from start up to but not including len, so len is an end index. Each byte is
     * sign-extended, but masking with 0xff keeps the table index within 0..255.
     */
    private long updateCrc(long crc, byte ar[], int start, int len) {
        long c = crc;
        if (!crcReady) {
            buildCrcTable();
        }
        for (int n = start; n < len; n++) {
            c = crcTable[(int) ((c ^ ar[n]) & 0xff)] ^ (c >> 8);
        }
        return c;
    }

    /**
     * Inverts the CRC before and after the update, as the PNG CRC requires.
     */
    private long computeCrc(byte ar[], int start, int len) {
        return (updateCrc(0xffffffffL, ar, start, len) ^ 0xffffffffL);
    }

    // Replaces the palette of the PNG resource with the given colours and rewrites the PLTE chunk CRC.
    Image loadEmbeddedImage(String resourceName, byte[] table) {
        int length, pos, matched, colourCount, dataStart, dataLength;
        // The resource is read once here only to learn its length, and again below to load its
        // bytes.
        length = readResourceLength(resourceName + ".png");
        if (length == 0) {
            return null;
        }
        buffer = new byte[length];
        resourceStream = getClass().getResourceAsStream(resourceName + ".png");
        try {
            resourceStream.read(buffer);
            resourceStream.close();
        } catch (java.io.IOException io) {
            closeResource();
            return null;
        }
        matched = 0;
        colourCount = 0;
        pos = 0;
        // Scans for the bytes P, L, T, E. On each pass, the two bytes before the current position
        // are read as the low 16 bits of a chunk length and divided by 3. At the pass that finds
        // 'P', these are the PLTE length bytes, so a length of 48 gives 16 colours. After a full
        // match, pos ends one past the 'E', at the first palette byte.
        while ((pos < buffer.length) && (matched < 4)) {
            matched = 0;
            if (pos > 1) {
                colourCount = ((0xff & buffer[pos - 1]) + ((0xff & buffer[pos - 2]) << 8)) / 3;
            }
            if (buffer[pos] == 'P') {
                matched += 1;
                pos += 1;
                if (buffer[pos] == 'L') {
                    matched += 1;
                    pos += 1;
                    if (buffer[pos] == 'T') {
                        matched += 1;
                        pos += 1;
                        if (buffer[pos] == 'E') {
                            matched += 1;
                        }
                    }
                }
            }
            pos += 1;
        }
        // dataStart marks the first palette byte. The CRC and the write position below are both
        // measured from it.
        dataStart = pos;
        dataLength = (colourCount * 3);
        // Only the first colourCount colours are replaced, three bytes per colour. Extra entries in
        // table are ignored. If the match was never completed, the file bytes stay unchanged and
        // only the CRC below is rewritten.
        if (matched >= 4) {
            for (int i = 0; i < table.length; i += 3) {
                if ((i / 3) < colourCount) {
                    buffer[pos] = table[i];
                    pos++;
                    buffer[pos] = table[i + 1];
                    pos++;
                    buffer[pos] = table[i + 2];
                    pos++;
                }
            }
        }
        // The CRC covers the 4 type bytes plus the colourCount*3 data bytes. The third argument is
        // an end index, not a count. For a 16-colour palette with data starting at dataStart, it
        // spans dataStart-4 up to dataStart+48.
        long crc = computeCrc(buffer, (dataStart - 4), (dataStart + dataLength));
        pos = dataStart + dataLength;
        // The CRC is written big-endian in the four bytes right after the palette data, which is
        // where the chunk's CRC field sits.
        buffer[pos + 0] = (byte) ((crc & 0xff000000L) >> 24);
        buffer[pos + 1] = (byte) ((crc & 0x00ff0000L) >> 16);
        buffer[pos + 2] = (byte) ((crc & 0x0000ff00L) >> 8);
        buffer[pos + 3] = (byte) (crc & 0x000000ffL);
        try {
            // Decodes the modified bytes; a decode failure gives null.
            return Image.createImage(buffer, 0, length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The slot is set even when loading fails, so a failed load leaves it null.
     */
    Image loadPackedImage(int index, String resourceName, byte[] table) {
        images[index] = loadEmbeddedImage(resourceName, table);
        return images[index];
    }

    /**
     * Resets the line-reading cursors and checks the resource's length, which reads the whole
     * resource once, then opens a new stream for line reading. It returns false for a missing or
     * empty resource. The path is lowercased in both places, so callers may pass mixed case.
     */
    boolean openResource(String resourcePath) {
        endOfFile = false;
        lineIndex = 0;
        readCount = 0;
        bufEnd = 0;
        bufPos = 0;
        bufBase = 0;
        resourceStream = null;
        resourceLength = readResourceLength(resourcePath.toLowerCase());
        if (resourceLength == 0) {
            return false;
        }
        resourceStream = getClass().getResourceAsStream(resourcePath.toLowerCase());
        if (resourceStream == null) {
            return false;
        }
        buffer = null;
        // Replaces the buffer left by readResourceLength with a fresh chunk array that readByte
        // will fill.
        buffer = new byte[bufferSize];
        if (resourceStream == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Besides closing the stream, this resets every cursor and frees the buffer so the next
     * openResource starts from zero.
     */
    void closeResource() {
        try {
            resourceStream.close();
            endOfFile = false;
        } catch (java.io.IOException io) {
        }
        endOfFile = false;
        buffer = null;
        lineIndex = 0;
        readCount = 0;
        bufPos = 0;
        bufEnd = 0;
        bufBase = 0;
        System.gc();
    }

    /**
     * Example with bufferSize 1024. The first call makes bufPos 1, refills, and sets bufEnd 1024
     * and bufBase 1024, so the index is 1 - 1024 + 1023 = 0. Call 1025 refills again with bufBase
     * 2048, so the index is again 0. The result is -1 at end of stream and 0 if reading throws.
     */
    int readByte() {
        int bytesRead = 0;
        bufPos++;
        if (bufPos > bufEnd) {
            bytesRead = 0;
            try {
                bytesRead = resourceStream.read(buffer);
                if ((bytesRead == -1) | (bytesRead == 0)) {
                    return -1;
                }
            } catch (Exception e) {
                return 0;
            }
            bufEnd = bufEnd + bytesRead;
            bufBase = bufBase + bufferSize;
        }
        return buffer[bufPos - bufBase + (bufferSize - 1)];
    }

    /**
     * Collects bytes into a 512-byte array until CR, LF, end of stream or a zero byte, and sets
     * endOfFile when the stream runs out. The terminator itself is not stored.
     */
    String readLine() {
        byte[] line = new byte[512];
        int count = 0;
        int result = -2;
        char value = (char) 0;
        while ((value != '\n') && (value != '\r') && (result != -1) && (result != 0)) {
            result = readByte();
            if ((result == -1) | (result == 0)) {
                endOfFile = true;
            }
            value = (char) result;
            if ((value != '\n') && (value != '\r') && (result != -1) && (result != 0)) {
                line[count] = (byte) result;
                count++;
            }
        }
        // Reads and discards the byte that follows the terminator; with CR LF line ends, that byte
        // is the LF.
        readByte();
        return new String(line, 0, count);
    }

    /**
     * Fields are counted from 1, and index -1 returns the whole text. If the text has too few
     * fields, the result is empty. Example: getToken("12 7 200", 2, ' ') closes field 1 at the
     * first space, then field 2 at the next space, and returns "7".
     */
    String getToken(String text, int index, char separator) {
        int tokenIndex = 0;
        int start = 0;
        int end = 0;
        if (index == -1) {
            return text;
        }
        for (int i = 0; i < text.length(); i++) {
            if ((text.charAt(i) == separator) | (i == text.length() - 1)) {
                tokenIndex++;
                if (index == tokenIndex) {
                    if (i == text.length() - 1) {
                        end = i + 1;
                    } else {
                        end = i;
                    }
                    return text.substring(start, end);
                } else {
                    start = i + 1;
                }
            }
        }
        return "";
    }

    /**
     * Break points are spaces, periods and the last character. The result runs through the last
     * break point whose prefix still fits. Example: if "ab cd" fits but "ab cd e" does not, the
     * result is "ab cd " with its trailing space. If even the first break is too wide, only the
     * first character is returned; if everything fits, the whole text is.
     */
    String firstWrapLine(String text, int maxWidth) {
        int splitIndex = 0;
        for (int i = 0; i < text.length(); i++) {
            if ((text.charAt(i) == ' ') | (text.charAt(i) == '.') | (i == text.length() - 1)) {
                if (stringWidth(text.substring(0, i)) > maxWidth) {
                    return text.substring(0, splitIndex + 1);
                } else {
                    splitIndex = i;
                }
            }
        }
        return text;
    }

    /**
     * Wraps each line of the file into dest, starting at lineCount. targetLine is counted in
     * wrapped lines. When the last wrapped line reaches it, the method returns field tokenIndex of
     * that line, split on '#'. A targetLine of -1 never matches, so the whole file is loaded and
     * "" returned. Either way, wrappedLineCount holds the index reached.
     */
    String paginateText(String fileName, int targetLine, int tokenIndex, String[] dest, int lineCount, int maxWidth) {
        String line = "";
        String remaining = "";
        openResource(fileName);
        while (!endOfFile) {
            line = readLine();
            // This skips only an empty line read at end of file, so a trailing blank does not add
            // a line.
            if ((!endOfFile) | (line.length() > 0)) {
                remaining = line;
                while (stringWidth(remaining) > maxWidth) {
                    dest[lineCount] = firstWrapLine(remaining, maxWidth);
                    // The chunk returned by firstWrapLine is cut off the front, and the rest is
                    // measured again until it fits.
                    remaining = remaining.substring(dest[lineCount].length(), remaining.length());
                    lineCount++;
                }
                dest[lineCount] = remaining;
                if (targetLine == lineCount) {
                    closeResource();
                    wrappedLineCount = lineCount;
                    return getToken(dest[lineCount], tokenIndex, '#');
                } else {
                    lineCount++;
                }
            }
        }
        closeResource();
        wrappedLineCount = lineCount;
        return "";
    }

    /**
     * Both helpers read the font set by setFontStyle, so they need initView or setFontStyle to
     * have run first.
     */
    int stringWidth(String text) {
        return font.stringWidth(text);
    }

    int fontHeight() {
        return font.getHeight();
    }

    /**
     * Draws one of 29 small 15x10 pictures, chosen by kind, from filled rectangles and lines. When
     * shadowOffset is non-zero, a rectangle in the caller's current colour is drawn first at that
     * offset. Unknown kinds draw only that shadow. The caller's colour is restored at the end.
     */
    void drawIcon(int kind, int x, int y, int shadowOffset) {
        if (!canDraw) {
            return;
        }
        if (shadowOffset != 0) {
            drawPrimitive(2, x + shadowOffset, y + shadowOffset, 15, 10);
        }
        int savedColor = g.getColor();
        if (kind == 1) {
            g.setColor(225, 0, 0);
            drawPrimitive(2, x, y, 15, 10);
            g.setColor(230, 230, 230);
            for (int row = 0; row < 10; row += 2) {
                drawPrimitive(0, x, y + row, x + 15, y + row);
            }
            g.setColor(0, 0, 225);
            drawPrimitive(2, x, y, 5, 5);
        } else if (kind == 2) {
            g.setColor(0, 190, 0);
            drawPrimitive(2, x, y, 5, 10);
            g.setColor(230, 230, 230);
            drawPrimitive(2, x + 5, y, 5, 10);
            g.setColor(255, 0, 0);
            drawPrimitive(2, x + 10, y, 5, 10);
        } else if (kind == 3) {
            g.setColor(250, 250, 250);
            drawPrimitive(2, x, y, 15, 10);
            g.setColor(0, 0, 225);
            drawPrimitive(2, x, y + 1, 15, 2);
            drawPrimitive(2, x, y + 7, 15, 2);
            drawPrimitive(0, x + 5, y + 4, x + 9, y + 4);
            drawPrimitive(0, x + 7, y + 2, x + 7, y + 6);
            drawPrimitive(0, x + 5, y + 5, x + 9, y + 5);
        } else if (kind == 4) {
            g.setColor(0, 225, 0);
            drawPrimitive(2, x, y, 5, 10);
            g.setColor(250, 250, 250);
            drawPrimitive(2, x + 5, y, 5, 10);
            g.setColor(190, 0, 0);
            drawPrimitive(2, x + 10, y, 5, 10);
            g.setColor(190, 190, 0);
            drawPrimitive(2, x + 6, y + 3, 3, 4);
        } else if (kind == 5) {
            g.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 10);
            g.setColor(230, 230, 230);
            drawPrimitive(2, x + 5, y, 2, 10);
            drawPrimitive(2, x, y + 4, 15, 2);
        } else if (kind == 6) {
            g.setColor(0, 0, 0);
            drawPrimitive(2, x, y, 5, 10);
            g.setColor(190, 190, 0);
            drawPrimitive(2, x + 5, y, 5, 10);
            g.setColor(190, 0, 0);
            drawPrimitive(2, x + 10, y, 5, 10);
        } else if (kind == 7) {
            g.setColor(230, 230, 230);
            drawPrimitive(2, x, y, 15, 10);
            g.setColor(190, 0, 0);
            g.fillArc(x + 5, y + 3, 5, 5, 0, 360);
        } else if (kind == 8) {
            g.setColor(230, 230, 230);
            drawPrimitive(2, x, y, 15, 10);
            g.setColor(0, 0, 190);
            drawPrimitive(2, x + 5, y, 2, 10);
            drawPrimitive(2, x, y + 4, 15, 2);
        } else if (kind == 9) {
            g.setColor(0, 190, 0);
            drawPrimitive(2, x, y, 5, 10);
            g.setColor(230, 230, 230);
            drawPrimitive(2, x + 5, y, 5, 10);
            g.setColor(190, 100, 0);
            drawPrimitive(2, x + 10, y, 5, 10);
        } else if (kind == 10) {
            g.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 10);
            g.setColor(0, 0, 230);
            drawPrimitive(2, x + 5, y, 2, 10);
            drawPrimitive(2, x, y + 4, 15, 2);
        } else if (kind == 11) {
            g.setColor(0, 0, 0);
            drawPrimitive(2, x, y, 15, 3);
            g.setColor(190, 0, 0);
            drawPrimitive(2, x, y + 3, 15, 4);
            g.setColor(190, 190, 0);
            drawPrimitive(2, x, y + 7, 15, 3);
        } else if (kind == 12) {
            g.setColor(50, 50, 190);
            drawPrimitive(2, x, y, 15, 10);
            g.setColor(190, 190, 0);
            drawPrimitive(2, x + 5, y, 2, 10);
            drawPrimitive(2, x, y + 4, 15, 2);
        } else if (kind == 13) {
            g.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 3);
            g.setColor(230, 230, 0);
            drawPrimitive(2, x, y + 3, 15, 4);
            g.setColor(190, 0, 0);
            drawPrimitive(2, x, y + 7, 15, 3);
        } else if (kind == 14) {
            g.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 3);
            g.setColor(230, 230, 230);
            drawPrimitive(2, x, y + 3, 15, 4);
            g.setColor(0, 0, 190);
            drawPrimitive(2, x, y + 7, 15, 3);
        } else if (kind == 15) {
            g.setColor(230, 230, 230);
            drawPrimitive(2, x, y, 15, 3);
            g.setColor(0, 0, 190);
            drawPrimitive(2, x, y + 3, 15, 4);
            g.setColor(190, 0, 0);
            drawPrimitive(2, x, y + 7, 15, 3);
        } else if (kind == 16) {
            g.setColor(0, 0, 190);
            drawPrimitive(2, x, y, 15, 10);
            g.setColor(230, 230, 230);
            drawPrimitive(0, x + 1, y, x + 15, y + 9);
            drawPrimitive(0, x + 14, y, x, y + 9);
            g.setColor(190, 0, 0);
            drawPrimitive(2, x + 7, y, 2, 10);
            drawPrimitive(2, x, y + 4, 15, 2);
        } else if (kind == 17) {
            g.setColor(100, 100, 190);
            drawPrimitive(2, x, y, 15, 10);
            g.setColor(230, 230, 230);
            for (int row = 0; row < 10; row += 2) {
                drawPrimitive(0, x, y + row, x + 15, y + row);
            }
            g.setColor(100, 100, 190);
            drawPrimitive(2, x, y, 5, 5);
            g.setColor(230, 230, 230);
            drawPrimitive(0, x + 2, y + 1, x + 2, y + 5);
            drawPrimitive(0, x, y + 3, x + 4, y + 3);
        } else if (kind == 18) {
            g.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 10);
            g.setColor(230, 230, 230);
            drawPrimitive(2, x + 7, y + 2, 2, 6);
            drawPrimitive(2, x + 5, y + 4, 6, 2);
        } else if (kind == 19) {
            g.setColor(250, 250, 250);
            drawPrimitive(2, x + 5, y, 5, 10);
            g.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 5, 10);
            drawPrimitive(2, x + 10, y, 5, 10);
            drawPrimitive(2, x + 6, y + 3, 3, 3);
            drawPrimitive(0, x + 7, y + 2, x + 7, y + 7);
        } else if (kind == 20) {
            g.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 3);
            g.setColor(230, 230, 230);
            drawPrimitive(2, x, y + 3, 15, 4);
            g.setColor(190, 0, 0);
            drawPrimitive(2, x, y + 7, 15, 3);
            g.setColor(0, 0, 0);
            drawPrimitive(0, x + 6, y + 5, x + 8, y + 5);
            drawPrimitive(0, x + 7, y + 2, x + 7, y + 6);
            drawPrimitive(0, x + 5, y + 4, x + 9, y + 4);
        } else if (kind == 21) {
            g.setColor(50, 50, 190);
            drawPrimitive(2, x, y, 15, 10);
            g.setColor(230, 230, 230);
            drawPrimitive(0, x + 10, y + 2, x + 10, y + 2);
            drawPrimitive(0, x + 3, y + 7, x + 3, y + 7);
            drawPrimitive(0, x + 13, y + 4, x + 13, y + 4);
            g.setColor(50, 50, 190);
            drawPrimitive(2, x, y, 7, 5);
            g.setColor(230, 230, 230);
            drawPrimitive(0, x, y, x + 7, y + 5);
            drawPrimitive(0, x + 7, y, x, y + 5);
            g.setColor(190, 0, 0);
            drawPrimitive(0, x + 4, y, x + 4, y + 5);
            drawPrimitive(0, x, y + 3, x + 7, y + 3);
        } else if (kind == 22) {
            g.setColor(0, 0, 230);
            drawPrimitive(2, x, y, 5, 10);
            g.setColor(230, 230, 230);
            drawPrimitive(2, x + 5, y, 5, 10);
            g.setColor(190, 0, 0);
            drawPrimitive(2, x + 10, y, 5, 10);
        } else if (kind == 23) {
            g.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 5);
            g.setColor(0, 0, 190);
            drawPrimitive(2, x, y + 5, 15, 5);
            g.setColor(0, 0, 0);
            drawPrimitive(2, x, y + 1, 2, 8);
            drawPrimitive(2, x + 2, y + 3, 2, 4);
            g.setColor(0, 190, 0);
            drawPrimitive(0, x, y, x + 5, y + 5);
            drawPrimitive(0, x, y + 9, x + 4, y + 5);
            drawPrimitive(2, x + 5, y + 4, 10, 2);
        } else if (kind == 24) {
            g.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 3);
            g.setColor(250, 250, 250);
            drawPrimitive(2, x, y + 3, 15, 4);
            g.setColor(0, 0, 190);
            drawPrimitive(2, x, y + 7, 15, 3);
        } else if (kind == 25) {
            g.setColor(255, 255, 255);
            drawPrimitive(2, x, y, 15, 5);
            g.setColor(190, 0, 0);
            drawPrimitive(2, x, y + 5, 15, 5);
            g.setColor(0, 0, 190);
            drawPrimitive(2, x, y + 2, 3, 6);
            drawPrimitive(0, x, y, x + 5, y + 5);
            drawPrimitive(0, x, y + 9, x + 4, y + 5);
            drawPrimitive(0, x, y + 1, x + 4, y + 5);
            drawPrimitive(0, x, y + 8, x + 3, y + 5);
        } else if (kind == 26) {
            g.setColor(240, 240, 0);
            drawPrimitive(2, x, y, 15, 4);
            g.setColor(0, 190, 190);
            drawPrimitive(2, x, y + 5, 15, 4);
            g.setColor(120, 215, 85);
            drawPrimitive(2, x, y + 4, 15, 1);
        } else if (kind == 27) {
            g.setColor(0, 0, 0);
            drawPrimitive(2, x, y, 15, 3);
            g.setColor(250, 0, 0);
            drawPrimitive(2, x, y + 3, 15, 4);
            g.setColor(0, 190, 0);
            drawPrimitive(2, x, y + 7, 15, 3);
        } else if (kind == 28) {
            g.setColor(0, 190, 0);
            drawPrimitive(2, x, y, 15, 3);
            g.setColor(190, 190, 0);
            drawPrimitive(2, x, y + 3, 15, 4);
            g.setColor(190, 0, 0);
            drawPrimitive(2, x, y + 7, 15, 3);
        } else if (kind == 29) {
            g.setColor(50, 50, 250);
            drawPrimitive(2, x, y, 15, 10);
            g.setColor(225, 225, 225);
            drawPrimitive(2, x, y + 2, 15, 2);
            drawPrimitive(2, x, y + 6, 15, 2);
            g.setColor(190, 0, 0);
            drawPrimitive(2, x, y + 2, 3, 6);
            drawPrimitive(0, x, y, x + 5, y + 5);
            drawPrimitive(0, x, y + 9, x + 4, y + 5);
            drawPrimitive(0, x, y + 1, x + 4, y + 5);
            drawPrimitive(0, x, y + 8, x + 3, y + 5);
        }
        g.setColor(savedColor);
    }

    /**
     * Saves the current clip. After clipStackMax pushes the depth stops growing, so each further
     * push overwrites the top slot: after 5 pushes the depth is 5, and a sixth push writes slot 5
     * again.
     */
    void pushClip() {
        clipXStack[clipDepth] = g.getClipX();
        clipYStack[clipDepth] = g.getClipY();
        clipWStack[clipDepth] = g.getClipWidth();
        clipHStack[clipDepth] = g.getClipHeight();
        clipDepth++;
        if (clipDepth > clipStackMax) {
            clipDepth = clipStackMax;
        }
    }

    /**
     * Popping an empty stack restores slot 0 instead of underflowing.
     */
    void popClip() {
        clipDepth--;
        if (clipDepth < 0) {
            clipDepth = 0;
        }
        g.setClip(clipXStack[clipDepth], clipYStack[clipDepth], clipWStack[clipDepth], clipHStack[clipDepth]);
    }

    /**
     * The centerX and centerY parameters hide the fields of the same names. Image 1 is tiled in
     * three copies, shifted by the scroll, and image 2 is drawn over them. The clip is narrowed to
     * image 2's box for these draws and then restored. Nothing happens unless image 2 is loaded.
     */
    void drawScrollingMap(int centerX, int centerY, int mapX, int markerY, boolean marked) {
        if (images[2] != null) {
            // scrollX and scrollY ease toward their targets by a quarter of the gap plus one unit
            // toward the target. From scrollX 0 to mapX -20, the step is (-20>>2) + (-1) = -6.
            scrollX = scrollX + ((mapX - scrollX) >> 2) + sign(mapX - scrollX);
            scrollY = scrollY + ((markerY - scrollY) >> 2) + sign(markerY - scrollY);
            // cycle wraps the scroll into one tile width. With a tile 100 wide and scrollX -30, it
            // is (30 + 100) % 100 = 30.
            int cycle = (((-scrollX) + getImageWidth(1)) % getImageWidth(1));
            if (canDraw) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                int left = centerX - (getImageWidth(2) >> 1);
                int top = centerY - (getImageHeight(2) >> 1);
                int width = getImageWidth(2);
                int height = getImageHeight(2);
                if (clipX > left) {
                    width -= (clipX - left);
                    left = clipX;
                }
                if (clipY > top) {
                    height -= (clipY - top);
                    top = clipY;
                }
                if (clipWidth < width) {
                    width = clipWidth;
                }
                if (clipHeight < height) {
                    height = clipHeight;
                }
                g.setClip(left, top, width, height);
                drawImageAt(1, centerX + cycle + (getImageWidth(1) >> 1), centerY, anchorCenter);
                drawImageAt(1, centerX + cycle - (getImageWidth(1) >> 1), centerY, anchorCenter);
                drawImageAt(1, centerX + cycle - (getImageWidth(1) >> 1) - getImageWidth(1), centerY, anchorCenter);
                if (images[2] != null) {
                    drawImageAt(2, centerX, centerY, anchorCenter);
                }
                // The marker is a 4x4 red dot, horizontally centred, scrollY pixels below the top
                // edge of image 2.
                if (canDraw & marked) {
                    g.setColor(255, 0, 0);
                    drawRoundedBox(4, centerX - 2, centerY + scrollY - 2 - (getImageHeight(2) >> 1), 4, 4, 4, 4);
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Packs 8-bit components as 0xRRGGBB, so 255, 255, 255 gives 0xFFFFFF. Components outside
     * 0..255 spill into their neighbours.
     */
    int packRgb(int r, int g, int b) {
        return b + (g << 8) + (r << 8 << 8);
    }

    // The split parts are only computed locally and not passed back.
    void splitRgb(int c, int rOut, int gOut, int bOut) {
        int greenBlue = c - (((c >> 8) >> 8) << 8 << 8);
        int blue = greenBlue - (((greenBlue >> 8)) << 8);
    }

    /**
     * slideY drives the panel's height through the sine table. Without forceVisible it stops at
     * 90, so h holds at 40 and the panel rests partly shown. With forceVisible it keeps climbing:
     * above 140, h follows slideY, the sine falls, the panel sinks, and at 180 it stops being
     * drawn. Example: panelHeight 14 and h 40 give sine 79 and y = bufferHeight - 17.
     */
    void slideInPanel(String text, int side, int fillColor, int borderColor, boolean forceVisible) {
        int y = 0;
        int h = 0;
        if (canDraw & (slideY < 180)) {
            setFontStyle(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            if ((slideY < 90) | forceVisible) {
                slideY += (3 << 1);
            }
            primaryColor = fillColor;
            secondaryColor = borderColor;
            int panelWidth = stringWidth(text) + 4;
            int panelHeight = fontHeight + 2;
            if ((slideY < 40) | (slideY > 140)) {
                h = slideY;
            } else {
                h = 40;
            }
            y = bufferHeight - ((sine(h) * panelHeight) >> 6);
            // Side -1 docks the panel at the left and 1 at the right. Any other value draws
            // nothing, but slideY still advances.
            if (side == -1) {
                drawFramedRect(1, y, panelWidth, panelHeight, 8, 8);
                drawText(0, 3, y + fontHalfHeight + 2, text, 1);
            } else if (side == 1) {
                drawFramedRect(bufferWidth - panelWidth - 1, y, panelWidth, panelHeight, 8, 8);
                drawText(0, bufferWidth - panelWidth + 1, y + fontHalfHeight + 2, text, 1);
            }
        }
    }

    /**
     * Fills in primaryColor, inset one pixel on the left, then outlines in secondaryColor. Zero
     * arcs, or shadowMode 0, give square corners.
     */
    void drawFramedRect(int x, int y, int w, int h, int arcW, int arcH) {
        if (!canDraw) {
            return;
        }
        if (shadowMode == 0) {
            arcW = 0;
            arcH = 0;
        }
        if ((arcW != 0) | (arcH != 0)) {
            g.setColor(primaryColor);
            drawRoundedBox(4, x + 1, y, w - 1, h, arcW, arcH);
            g.setColor(secondaryColor);
            drawRoundedBox(3, x, y, w, h, arcW, arcH);
        } else {
            g.setColor(primaryColor);
            drawPrimitive(2, x + 1, y, w - 1, h);
            g.setColor(secondaryColor);
            drawRoundedBox(3, x, y, w, h, 0, 0);
        }
    }

    /**
     * Counts the language files /lang01.txt, /lang02.txt and so on until one fails to open. It
     * reads a name and an icon number from the first line of each, then runs a rotating picker
     * until an action key confirms. The chosen file is loaded into wrapBuffer and its 1-based
     * index is returned; if no file is found, the result is 0.
     */
    int selectLanguage(int startIndex) {
        int result = 0;
        boolean keepGoing = true;
        langCount = 1;
        while (keepGoing) {
            keepGoing = openResource("/lang0" + langCount + ".txt");
            if (keepGoing) {
                closeResource();
                langCount++;
            }
        }
        // The probe loop counts one past the last file that opened, so one is taken off.
        langCount--;
        if (langCount < 1) {
            return langCount;
        }
        int[] icons = new int[langCount + 1];
        String[] names = new String[langCount + 1];
        resetTimer();
        canDraw = true;
        langIndex = startIndex;
        // A start index above the count falls back to the first language.
        if (langIndex > langCount) {
            langIndex = 1;
        }
        for (int i = 1; i <= langCount; i++) {
            names[i] = paginateText("/lang0" + i + ".txt", 0, 1, wrapBuffer, 0, 320);
            // Field 2 of the first line is the icon kind passed to drawIcon; a non-numeric field
            // gives -1, which draws only the shadow.
            icons[i] = safeParseInt(paginateText("/lang0" + i + ".txt", 0, 2, wrapBuffer, 0, 320));
        }
        int startAngle = 0;
        int targetAngle = 0;
        int avatarWidth = 0;
        int avatarHeight = 0;
        loadImage(1, "/pics/acc/planisfero");
        loadImage(2, "/pics/acc/planimask");
        int backdropOffset = 0;
        while (result == 0) {
            // Icons sit on a circle about 128/300 of the smaller buffer side across from the
            // centre. With logoRadius 128, the offset reaches 128*128/300 = 54 pixels.
            int logoRadius = bufferWidth;
            int footerY2 = bufferHeight - (bufferHeight >> 2) + 1;
            if (bufferHeight < bufferWidth) {
                logoRadius = bufferHeight;
            }
            animTick++;
            if (animTick > 10) {
                animTick = 0;
            }
            primaryColor = packRgb(255, 255, 255);
            secondaryColor = packRgb(190, 190, 190);
            drawFramedRect(0, 0, bufferWidth - 1, bufferHeight - 1, 8, 8);
            backdropOffset -= 2;
            drawScrollingMap(centerX, centerY, backdropOffset, 0, false);
            primaryColor = packRgb(190, 190, 190);
            secondaryColor = packRgb(150, 150, 150);
            drawFramedRect(5, footerY2 - 3, bufferWidth - 11, bufferHeight - (footerY2 - 3) - 6, 8, 8);
            // Languages are spaced evenly, with the selected one turned to -90 degrees. With 4
            // languages, index 2 gives 360*1/4 - 90 = 0, and index 1 gives mod(-90, 360) = 270.
            int desiredAngle = mod(360 * (langIndex - 1) / langCount - 90, 360);
            // startAngle only ever decreases, by 10, 5 or 1 depending on the remaining gap, and
            // wraps below 0. The ring therefore turns one way and slows as it nears the target.
            if (absInt(startAngle - desiredAngle) > 20) {
                startAngle -= 10;
            } else if (absInt(startAngle - desiredAngle) > 10) {
                startAngle -= 5;
            } else if (absInt(startAngle - desiredAngle) > 0) {
                startAngle--;
            }
            if (startAngle < 0) {
                startAngle += 360;
            }
            targetAngle += 30;
            targetAngle = mod(targetAngle, 360);
            // targetAngle turns 30 degrees per frame. The shifted cosine and sine stay within
            // -2..2, which makes the selected icon circle slightly and varies its shadow offset.
            avatarWidth = cosine(targetAngle) >> 6;
            avatarHeight = sine(targetAngle) >> 6;
            for (int i = 1; i <= langCount; i++) {
                int pickAngle = mod(-startAngle + 360 * (i - 1) / langCount, 360);
                g.setColor(140, 140, 140);
                if (i == langIndex) {
                    drawIcon(icons[i], centerX + cosine(pickAngle) * logoRadius / 300 - 7 + avatarWidth, centerY + sine(pickAngle) * logoRadius / 300 + avatarHeight - 3, 3 + (avatarWidth >> 1));
                } else {
                    drawIcon(icons[i], centerX + cosine(pickAngle) * logoRadius / 300 - 7, centerY + sine(pickAngle) * logoRadius / 300 - 3, 3);
                }
            }
            g.setColor(50, 50, 50);
            drawText(0, centerX, footerY2 + fontHalfHeight, names[langIndex], 0);
            // Any direction key moves to the previous language, wrapping from 1 to the last. All
            // four directions are released so one press moves one step.
            if (upPressed() | downPressed() | leftPressed() | rightPressed()) {
                canDraw = true;
                releaseUp();
                releaseDown();
                releaseLeft();
                releaseRight();
                langIndex--;
                if (langIndex < 1) {
                    langIndex = langCount;
                }
            }
            if (anyActionPressed() | isKeyPressed(KEY_NUM5)) {
                canDraw = true;
                releaseAllActions();
                releaseKey(KEY_NUM5);
                result = 1;
            }
            slideInPanel("Ok", -1, packRgb(255, 255, 255), packRgb(0, 0, 0), true);
            flushFrame();
            throttle(100);
        }
        // Frees the two map images loaded for the picker before the chosen text is loaded.
        images[1] = null;
        images[2] = null;
        System.gc();
        paginateText("/lang0" + langIndex + ".txt", -1, -1, wrapBuffer, 0, 320);
        return langIndex;
    }

    int signum(long value) {
        if (value < 0) {
            return -1;
        } else if (value > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Scales the magnitude of a random int into the range by multiplying in long before dividing.
     * With maxExclusive 10 and r near Integer.MAX_VALUE/2, the result is 4.
     */
    int randomBelow(int maxExclusive) {
        long r = random.nextInt();
        if (r < 0) {
            r = -r;
        }
        return (int) ((maxExclusive * r) / Integer.MAX_VALUE);
    }

    /**
     * Sets the suffix, makes sure the "PR" store exists (it is left as it is), then opens the
     * "PAC" store. If that store is empty, it stores a code generated by buildCode. Opening
     * failures return quietly.
     */
    void loadProfile(String suffix) {
        RecordStore r = null;
        storeSuffix = suffix;
        try {
            r = RecordStore.openRecordStore("PR" + storeSuffix, true);
        } catch (Exception e) {
            return;
        }
        try {
            r.closeRecordStore();
        } catch (Exception e) {
        }
        r = null;
        try {
            r = RecordStore.openRecordStore(("PAC" + storeSuffix), true);
        } catch (Exception e) {
            return;
        }
        if (countRecords(r) == 0) {
            String code = buildCode(storeSuffix);
            try {
                addRecord(code, r);
            } catch (Exception e) {
                return;
            }
        }
        try {
            r.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 when the count fails. Callers that test for 0 therefore treat a failure as a
     * store with records.
     */
    int countRecords(RecordStore r) {
        int n = -1;
        try {
            n = r.getNumRecords();
        } catch (Exception e) {
        }
        return n;
    }

    /**
     * The first array is replaced by getBytes, which uses the platform's default encoding.
     */
    void addRecord(String data, RecordStore r) throws Exception {
        byte[] recData = new byte[data.length()];
        recData = data.getBytes();
        r.addRecord(recData, 0, recData.length);
    }

    /**
     * Takes the record before the next ID, which is the last one added when no later records were
     * deleted. Each byte becomes one char.
     */
    String readLastRecord(RecordStore r) throws Exception {
        String data = "";
        byte[] recData = new byte[150];
        int vh = 0;

        recData = r.getRecord(r.getNextRecordID() - 1);
        for (vh = 0; vh < recData.length; vh++) {
            data = data + ((char) recData[vh]);
        }
        return data;
    }

    /**
     * Values 0 to 9 map to '0' to '9', and values above 9 map to '?'. Negative values also pass
     * the test and land below '0': -1 gives '/'.
     */
    char digitToChar(byte d) {
        char c = (char) 63;
        if (d <= 9) {
            c = (char) (48 + d);
        }
        return c;
    }

    /**
     * Returns -1 for any character other than '0' to '9', and that -1 is added as-is wherever
     * callers sum digits.
     */
    byte charToDigit(char c) {
        byte d = (byte) -1;
        byte b = (byte) c;
        if ((b >= 48) && (b <= 57)) {
            d = (byte) (b - 48);
        }
        return d;
    }

    /**
     * A seed that is not 3 characters long is put at the front of the code. Three random digits
     * follow, then a check digit: their sum plus the digit values of the seed, mod 10. Example:
     * seed "042" with random digits 4, 7 and 1 gives sum 18 and code "4718".
     */
    String buildCode(String seed) {
        String code = "";
        int sum = 0;
        byte d = (byte) 0;
        char[] c = new char[seed.length()];

        if (seed.length() != 3) {
            code = seed;
        }
        for (int i = 0; i < 3; i++) {
            d = (byte) randomBelow(10);
            sum += d;
            code = code + digitToChar(d);
        }
        c = seed.toCharArray();
        for (int i = 0; i < c.length; i++) {
            sum += charToDigit(c[i]);
        }
        code = code + digitToChar((byte) (sum % 10));
        return code;
    }

    /**
     * Opens without creating, so this throws if loadProfile has not made the "PAC" store for the
     * current suffix.
     */
    String readStoredCode() throws Exception {
        RecordStore r = null;
        r = RecordStore.openRecordStore("PAC" + storeSuffix, false);
        r.getNextRecordID();
        String code = readLastRecord(r);
        r.closeRecordStore();
        return code;
    }

    // Derives the registration code from the box code and the application code.
    String computeCode(String boxCode, String appCode) {
        byte[] box = new byte[boxCode.length()];
        byte[] app = new byte[appCode.length()];
        byte[] buffer = new byte[16];
        String key = "REGISTRATION_KEY";
        byte[] keyBuffer = new byte[16];

        // Needs at least 12 box characters and 7 app characters; otherwise the result is "NULL".
        if ((boxCode.length() < 12) || (appCode.length() < 7)) {
            return "NULL";
        }
        String u = boxCode.toUpperCase();
        box = u.getBytes();
        app = appCode.getBytes();
        keyBuffer = key.getBytes();
        // Interleaves the digits into 16 slots: each group of four holds three box digits, then
        // one app digit taken from app positions 3 to 6.
        for (int i = 0; i < 4; i++) {
            buffer[i * 4] = charToDigit((char) box[i * 3]);
            buffer[i * 4 + 1] = charToDigit((char) box[i * 3 + 1]);
            buffer[i * 4 + 2] = charToDigit((char) box[i * 3 + 2]);
            buffer[i * 4 + 3] = charToDigit((char) app[i + 3]);
        }
        for (int i = 0; i < 16; i++) {
            buffer[i] = (byte) ((buffer[i] + charToDigit((char) keyBuffer[i])) % 10);
        }
        String s = "";
        // Adjacent slots are summed mod 10 into 8 output digits; slot values 3 and 5 give '8'.
        for (int i = 0; i < 8; i++) {
            s = s + digitToChar((byte) ((buffer[i * 2] + buffer[i * 2 + 1]) % 10));
        }
        return s;
    }

    /**
     * True only when the "PR" store exists and countRecords is not 0; a failed count also gives
     * true.
     */
    boolean hasSaveRecord() {
        RecordStore r = null;
        try {
            r = RecordStore.openRecordStore("PR" + storeSuffix, false);
        } catch (Exception e) {
            return false;
        }
        boolean ok = (countRecords(r) != 0);
        try {
            r.closeRecordStore();
        } catch (Exception e) {
        }
        return ok;
    }

    /**
     * Writes one fixed record into the "PR" store if it is empty, which makes hasSaveRecord true
     * afterwards.
     */
    void createSaveRecord() {
        RecordStore r = null;
        try {
            r = RecordStore.openRecordStore("PR" + storeSuffix, false);
        } catch (Exception e) {
            return;
        }
        if (countRecords(r) == 0) {
            try {
                addRecord("Rosalind", r);
            } catch (Exception e) {
                return;
            }
        } else {
            try {
                r.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A modal loop that redraws each pass and reads keys 48 to 57 as digits '0' to '9'. Each digit
     * key is released after use, so one press adds one digit. '#' (35) removes the last digit, and
     * '*' (42) or any action key returns the input. throttle is not called, so the loop runs as
     * fast as flushFrame allows.
     */
    String promptDigits(String title, String footer, boolean showFooter) {
        String input = "";
        int blinkCounter = 0;
        canDraw = true;
        while (true) {
            g.setClip(0, 0, bufferWidth, bufferHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, bufferWidth - 1, bufferHeight - 1);
            g.setColor(255, 190, 51);
            g.fillRoundRect(0, 0, bufferWidth - 1, bufferHeight - 1, 10, 10);
            if (showFooter) {
                g.setColor(190, 190, 190);
                g.fillRoundRect(0, 0, bufferWidth - 1, 20, 10, 10);
                g.setColor(255, 255, 255);
                g.drawLine(0, 20, bufferWidth, 20);
                g.drawLine(0, 21, bufferWidth, 21);
                // The title shows during alternate 400 ms slots. After it has been shown more than
                // 100 times it stays on.
                if ( ((System.currentTimeMillis()/ 400L % 2L > 0L ? 1 :0) | (blinkCounter > 100 ? 1 : 0)) != 0 ) {
                    blinkCounter++;
                    g.setColor(255, 255, 255);
                    drawText(1, centerX, 6, title, 0);
                }
                g.drawLine(0, 20, bufferWidth, 20);
                g.drawLine(0, 22, bufferWidth, 22);
                g.setColor(255, 255, 255);
                drawText(1, centerX, centerY - (bufferHeight >> 2) + 7, "#  TO DELETE", 0);
                drawText(1, centerX, centerY + 4, "*  TO CONFIRM", 0);
                drawText(1, centerX, centerY + (bufferHeight >> 2), input + '-', 0);
            } else {
                g.setColor(255, 255, 255);
                drawText(1, centerX, centerY - (bufferHeight >> 2), title, 0);
                drawText(1, centerX, centerY + (bufferHeight >> 2), footer, 0);
            }
            g.setColor(255, 255, 255);
            g.drawRoundRect(0, 0, bufferWidth - 1, bufferHeight - 1, 10, 10);
            flushFrame();
            if (isKeyPressed(48)) {
                releaseKey(48);
                input = input + '0';
            }
            if (isKeyPressed(49)) {
                releaseKey(49);
                input = input + '1';
            }
            if (isKeyPressed(50)) {
                releaseKey(50);
                input = input + '2';
            }
            if (isKeyPressed(51)) {
                releaseKey(51);
                input = input + '3';
            }
            if (isKeyPressed(52)) {
                releaseKey(52);
                input = input + '4';
            }
            if (isKeyPressed(53)) {
                releaseKey(53);
                input = input + '5';
            }
            if (isKeyPressed(54)) {
                releaseKey(54);
                input = input + '6';
            }
            if (isKeyPressed(55)) {
                releaseKey(55);
                input = input + '7';
            }
            if (isKeyPressed(56)) {
                releaseKey(56);
                input = input + '8';
            }
            if (isKeyPressed(57)) {
                releaseKey(57);
                input = input + '9';
            }
            if (anyActionPressed() || isKeyPressed(42)) {
                releaseKey(42);
                return input;
            }
            if (isKeyPressed(35)) {
                releaseKey(35);
                if (input.length() > 0) {
                    input = input.substring(0, input.length() - 1);
                }
            }
        }
    }

    String promptDigitsDefault(String title) {
        return promptDigits(title, "", true);
    }

    void showNotice(String title, String footer) {
        promptDigits(title, footer, false);
    }

    /**
     * Returns quietly if the code store cannot be read.
     */
    void showAppCode() {
        String code = "";
        try {
            code = readStoredCode();
        } catch (Exception e) {
            return;
        }
        showNotice("APP.CODE " + code, "PRESS *");
    }

    /**
     * Shows the stored app code, asks for a box code and a registration code, and compares the
     * upper-cased registration code with the computeCode result. Only a match creates the save
     * record.
     */
    void registerApp() {
        String appCode = "????";
        try {
            appCode = readStoredCode();
        } catch (Exception e) {
            return;
        }
        showNotice("YOUR APP.CODE IS", appCode);
        String boxCode = promptDigitsDefault("ENTER BOX.CODE");
        String regCode = promptDigitsDefault("ENTER REG.CODE");
        if (computeCode(boxCode, appCode).equals(regCode.toUpperCase())) {
            createSaveRecord();
            showNotice("APPLICATION", "REGISTERED");
        } else {
            showNotice("INVALID", "REGISTRATION");
        }
    }

    /**
     * Releases any sound already in the slot, measures the resource, then loads its bytes into a
     * Sound of the given type. The slot number becomes the sound's priority.
     */
    void loadSound(int index, String resourcePath, int type) {
        int length = 0;
        resourceStream = null;
        if (sounds[index] != null) {
            sounds[index].release();
            sounds[index] = null;
        }
        length = readResourceLength(resourcePath.toLowerCase());
        buffer = null;
        buffer = new byte[length];
        try {
            resourceStream = getClass().getResourceAsStream(resourcePath.toLowerCase());
            resourceStream.read(buffer);
            resourceStream.close();
            soundPriority[index] = index;
            sounds[index] = new Sound(buffer, type);
        } catch (IOException io) {
        }
    }

    boolean isSoundPlaying(int index) {
        if (sounds[index] != null) {
            return sounds[index].getState() == Sound.SOUND_PLAYING;
        } else {
            return false;
        }
    }

    /**
     * Clears playingSound only if this sound was audible, then stops it either way.
     */
    void stopSound(int index) {
        if (sounds[index] != null) {
            if (isSoundPlaying(index)) {
                playingSound = 0;
            }
            sounds[index].stop();
        }
    }

    /**
     * Refuses to play while a different sound with a higher slot is playing, and stops a playing
     * sound of lower or equal slot. Example: with slot 5 playing, a request for 3 returns false
     * and a request for 7 stops 5. A sound that is already playing is restarted. With sound
     * disabled, the sound is stopped and false returned.
     */
    boolean playSound(int playId, int mode, int volume, int loop) {
        if (sounds[playId] == null) {
            return false;
        }
        if (!soundEnabled) {
            stopSound(playId);
            return false;
        }
        if ((playingSound > 0) && (playingSound != playId) && (sounds[playingSound].getState() == Sound.SOUND_PLAYING)) {
            if (soundPriority[playingSound] > soundPriority[playId]) {
                return false;
            } else {
                sounds[playingSound].stop();
                playingSound = 0;
            }
        }
        try {
            if (sounds[playId] != null) {
                if (sounds[playId].getState() == Sound.SOUND_PLAYING) {
                    sounds[playId].stop();
                }
            }
            sounds[playId].play(loop);
            playingSound = playId;
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The remaining store helpers all work on the recordStore field opened here. A failed open is
     * silent, and later calls then fail inside their own catch blocks.
     */
    void openStore(String recordStoreName) {
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
        } catch (Exception e) {
        }
    }

    void addStoreRecord(String value) {
        byte[] recordBytes = value.getBytes();
        try {
            recordStore.addRecord(recordBytes, 0, recordBytes.length);
        } catch (Exception e) {
        }
    }

    boolean setStoreRecord(String value, int index) {
        byte[] recordBytes = value.getBytes();
        try {
            recordStore.setRecord(index, recordBytes, 0, recordBytes.length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Record bytes become chars one by one. Any failure gives the text "null", not a null
     * reference.
     */
    String getStoreRecord(int index) {
        String result = "";
        byte[] recordBytes = new byte[150];
        try {
            recordBytes = recordStore.getRecord(index);
            for (int i = 0; i < recordBytes.length; i++) {
                result = result + ((char) recordBytes[i]);
            }
        } catch (Exception e) {
            return "null";
        }
        return result;
    }

    /**
     * Returns 0 on success and -1 if the delete throws.
     */
    int deleteStoreRecord(int index) {
        try {
            recordStore.deleteRecord(index);
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    void deleteStore(String recordStoreName) {
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception e) {
        }
    }

    void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

}
