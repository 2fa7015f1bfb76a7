import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements GameConstants, HudConstants, Runnable, Layout, Metrics {
    private static int previousState;
    private static int currentState;
    private static int nextState;
    private static boolean stateChangePending;
    private static boolean stateEntered;
    public static int stateFrames;
    private static int stateTime;
    private static int extraCounter;
    private static int extraIndex;
    private static int extraValue;
    // -1 when idle, otherwise counts frames of the confirm blink
    private static int selectBlinkFrames;
    private static int storedOffset;
    private static int flashFrames;
    private static String[] stringTable;
    private static int leftSoftkey;
    private static int rightSoftkey;
    private static boolean softkeysVisible;
    private static int[] intBuffer;
    private static int overlayResult;
    private static int[] scratchInts;
    private static int[] indexInts;
    private static int[] valueInts;
    private static boolean overlayActive;
    private static boolean overlayClosing;
    private static int overlayType;
    private static int overlaySelection;
    private static boolean overlayCancelable;
    private static int overlayTextHeight;
    private static boolean skipSoftkeys;
    private static int overlayFlags;
    public static int[] sharedInts;
    private static boolean graphicsReady;
    private static Image overlayImage;
    protected static Graphics overlayGraphics;
    private static Graphics auxGraphics;
    private static String pendingText;
    private static Image[] images;
    public static Renderer[] sprites;
    private static Entity[] entities;
    private static String overlayText;
    private static String secondaryText;
    private static long overlayScale;
    private static short[] shortTable;
    private static boolean overlayDirty;
    private static boolean flashPrimary;
    private static boolean flashSecondary;
    private static String[] textLines;
    private static String[] extraTextLines;
    private static int[][] layoutTable;
    public static boolean optionFlag;
    public static Graphics screenBuffer = null;
    private static Graphics canvasGraphics = null;
    static boolean paused;
    private static int maxFrames;
    private static long timeStamp;
    private static boolean inputConsumed;
    private static int screenWidth = 128;
    private static int screenHeight = 160;
    private static Display display;
    private static boolean paintBusy;
    private static MIDlet midlet;
    private static int frameDelay = 62;
    private long frameTime;
    static int dt;
    private static long lastPaintTime;
    private static int elapsedTime;
    private static int paintCount;
    // Per-frame snapshot of the key states: positive while held, negative on release
    private static byte[] keyArray;
    private static byte[] keyBackupMalloc;
    private static int inputLockTime;
    private static Hashtable tab;
    private static Hashtable softwareTable;
    private static Random dataSource;
    private static String currentRead;
    private static InputStream currentFile;
    private static int currentStream;
    private static byte[] byteArray;
    private static int filePointer;
    private static int streamOffset;
    private static short fileSize;
    private static int[] segmentOffset;
    private static short segmentsCount;
    private static short[] currentSegmentSizes;
    private static int currentSegment;
    private static int decompressedData1Len;
    private static boolean decompressedCode;
    private static byte[][] dataCache;
    private static byte[] compressedData;
    private static int compressedDataLen;
    private static long rc_range;
    private static long rc_initbound;
    private static byte[] decompressedData;
    private static int compressedDataIndex;
    private static short[] rc_probs;

    private void showCanvas() {
        // The display is switched only when another screen is current.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }

    protected static final void stopLoop() {
        // Any negative maxFrames ends run() after the current frame.
        maxFrames = -1;
    }

    public final void run() {
        try {
            showCanvas();
            paintBusy = false;
            while (maxFrames >= 0) {
                if (!paused) {
                    repaint();
                    serviceRepaints();
                    // Message 3 reaches the leaving state before currentState changes. Message 0
                    // then reaches the new state with its frame and time counters at zero.
                    if (stateChangePending) {
                        dispatchMessage(3);
                        stateChangePending = false;
                        stateEntered = true;
                        previousState = currentState;
                        currentState = nextState;
                        nextState = -1;
                    }
                    if (stateEntered) {
                        stateEntered = false;
                        stateFrames = 0;
                        stateTime = 0;
                        dispatchMessage(0);
                    }
                    if (overlayActive) {
                        skipSoftkeys = false;
                        int released = findReleasedKey();
                        if (selectBlinkFrames >= 0) {
                            selectBlinkFrames++;
                            overlayDirty = true;
                        }
                        if (overlayClosing) {
                            flashSecondary = false;
                            flashPrimary = false;
                        }
                        // Keys 18, 5 and 11 confirm. While a blink is already running, further
                        // presses are ignored.
                        if ((released == 18 || released == 5 || released == 11) && selectBlinkFrames == -1) {
                            overlayDirty = true;
                            selectBlinkFrames = 0;
                        }
                        // Navigation keys flip between options 0 and 1. Selection 2 means
                        // cancelled and draws no highlight.
                        if (overlayType == 1 && (released == 2 || released == 14 || released == 1 || released == 8)
                                && selectBlinkFrames == -1 && !overlayClosing) {
                            notifyInput(1, -1, false);
                            overlaySelection = (overlaySelection + 1) % 2;
                            overlayDirty = true;
                        }
                        // The overlay closes with result 3 after 6 blink frames.
                        if (selectBlinkFrames == 6) {
                            if (currentState != 4) {
                                notifyInput(1, 4, false);
                            }
                            overlayResult = 3;
                            overlayClosing = true;
                            overlayDirty = true;
                            selectBlinkFrames = -1;
                        }
                        if (overlayType == 1 && overlayCancelable && released == 19 && selectBlinkFrames == -1) {
                            overlayClosing = true;
                            overlayResult = 3;
                            overlaySelection = 2;
                            notifyInput(1, -1, false);
                        }
                        if (selectBlinkFrames == -1) {
                            updateOverlay(true);
                        }
                        // If the overlay closed this frame, keys are cleared so the closing press
                        // does not reach the state, and the state updates in the same frame. The
                        // next paint leaves the soft keys out.
                        if (!overlayActive) {
                            skipSoftkeys = true;
                            clearKeys();
                            dispatchMessage(1);
                        }
                    } else {
                        skipSoftkeys = false;
                        dispatchMessage(1);
                    }
                    stateFrames++;
                    stateTime += dt;
                    // A collection is forced every 60 frames, except in state 5.
                    if (stateFrames % 60 == 0 && currentState != 5) {
                        System.gc();
                    }
                    if (flashPrimary || flashSecondary) {
                        flashFrames++;
                    }
                    // A flash lasts 4 frames.
                    if (flashFrames >= 4) {
                        flashFrames = 0;
                        flashSecondary = false;
                        flashPrimary = false;
                    }
                    Scheduler.tick();
                    inputConsumed = false;
                    long now = System.currentTimeMillis();
                    // frameTime is capped at now, so a clock step back cannot lengthen the sleep.
                    // The sleep fills the rest of frameDelay (62 ms, about 16 frames per second)
                    // and is at least 1 ms.
                    frameTime = Math.min(frameTime, now);
                    Thread.sleep(Math.max(1L, frameDelay - (now - frameTime)));
                    frameTime = System.currentTimeMillis();
                    continue;
                }
                // While paused, each loop only sleeps 1 ms; frame logic and painting stop.
                frameTime = Math.min(frameTime, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        } catch (Exception e) {
            // Any exception ends the loop, after which the key and cache buffers are dropped and
            // the MIDlet is destroyed.
            maxFrames = -1;
        }
        keyArray = null;
        keyBackupMalloc = null;
        dataCache = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics graphics) {
        // paintBusy stops an overlapping paint from running the frame logic twice.
        if (!paused && !paintBusy) {
            paintBusy = true;
            // Each key is latched into keyArray for this frame, then the live copy is aged. A
            // release (negative) lasts one frame, a held count climbs to 126 so it stays inside a
            // byte, and 1 means pressed this frame.
            for (int i = 0; i < 24; i++) {
                keyArray[i] = keyBackupMalloc[i];
                if (keyBackupMalloc[i] != 0) {
                    if (keyBackupMalloc[i] < 0) {
                        keyBackupMalloc[i] = 0;
                    } else if (keyBackupMalloc[i] < 126) {
                        keyBackupMalloc[i]++;
                        // Keys 18 and up are reported released the frame after their press, even
                        // while still held, so each press fires once. The sequence is 1, then -2,
                        // then 0.
                        if (i >= 18) {
                            keyBackupMalloc[i] = (byte) -keyBackupMalloc[i];
                        }
                    }
                }
            }
            // Keys are cleared on every frame while locked. A lock of Integer.MAX_VALUE never
            // counts down.
            if (inputLockTime > 0) {
                if (inputLockTime != Integer.MAX_VALUE) {
                    inputLockTime -= dt;
                }
                clearKeys();
            }
            timeStamp = System.currentTimeMillis();
            // dt is clamped to 0..1000 ms, so a clock step back or a long stall gives neither a
            // negative nor a huge step.
            dt = (int) (timeStamp - lastPaintTime);
            if (dt < 0) {
                dt = 0;
            }
            if (dt > 1000) {
                dt = 1000;
            }
            lastPaintTime = timeStamp;
            elapsedTime += dt;
            paintCount++;
            try {
                canvasGraphics = graphics;
                screenBuffer = graphics;
                graphicsReady = true;
                if (overlayActive) {
                    dispatchMessage(2);
                    // overlayScale is out of 300. A scale of 150 on a 128-pixel screen gives a
                    // clip 64 wide starting at x 32.
                    int clipWidth = (int) (screenWidth * overlayScale / 300L);
                    setClip(screenWidth - clipWidth >> 1, 0, clipWidth, screenHeight);
                    int centerY = Layout.CENTER_Y;
                    // This adds 15 pixels of padding above and below the text. The two-option box
                    // adds 54 more for the options.
                    int boxHeight = overlayTextHeight + 30;
                    if (overlayType == 0) {
                        // Message box is drawn once into its own image and redrawn from there
                        if ((overlayFlags & 2) != 0) {
                            Graphics saved = screenBuffer;
                            setTarget(overlayGraphics);
                            sprites[3].drawFrame(screenBuffer, 0, 0, 0, 0);
                            setFillColor(2713021);
                            fillRect(screenBuffer, Layout.BOX_X, Layout.CENTER_Y - (boxHeight >> 1), Layout.BOX_WIDTH, boxHeight);
                            screenBuffer.setColor(-1);
                            drawRect(Layout.BOX_X, Layout.CENTER_Y - (boxHeight >> 1), Layout.BOX_WIDTH, boxHeight);
                            sprites[2].drawTextBlock(screenBuffer, overlayText, screenWidth >> 1, centerY, 3);
                            // Clearing bit 2 means the cached image is rebuilt only when the bit
                            // is set again.
                            overlayFlags &= ~2;
                            setTarget(saved);
                        }
                        screenBuffer.drawImage(overlayImage, 0, 0, 0);
                    } else if (overlayType == 1) {
                        boxHeight += 54;
                        if (sprites[3] != null && sprites[18] != null) {
                            if (currentState != 4) {
                                sprites[3].drawFrame(screenBuffer, 0, 0, 0, 0);
                            }
                            sprites[17].drawFrame(screenBuffer, 10, 6, 3, 0);
                        } else {
                            setFillColor(2713021);
                            fillRect(screenBuffer, Layout.BOX_X, Layout.CENTER_Y - (boxHeight >> 1), Layout.BOX_WIDTH, boxHeight);
                            screenBuffer.setColor(-1);
                            drawRect(Layout.BOX_X, Layout.CENTER_Y - (boxHeight >> 1), Layout.BOX_WIDTH, boxHeight);
                        }
                        int textY = centerY - (boxHeight >> 1) + 15 + (overlayTextHeight >> 1);
                        sprites[2].drawTextBlock(screenBuffer, overlayText, screenWidth >> 1, textY, 3);
                        textY -= 10;
                        int optionY = textY + ((overlayTextHeight >> 1) + 10 + 17 - 1);
                        screenBuffer.setColor(-1);
                        Renderer font = sprites[2];
                        font.layout(getText(6));
                        int lineHeight = Renderer.lastHeight();
                        // Highlight behind the selected option
                        if (overlaySelection != 2) {
                            if (sprites[18] != null) {
                                screenBuffer.setColor(16748048);
                                drawLine(50, optionY - 14 - (lineHeight >> 1) + (overlaySelection == 1 ? 0 : 15) + 18, 77,
                                        optionY - 14 - (lineHeight >> 1) + (overlaySelection == 1 ? 0 : 15) + 18);
                            } else {
                                screenBuffer.setColor(2236962);
                                fillArea(Layout.BOX_X + 1, optionY - (lineHeight >> 1) + (overlaySelection == 1 ? 0 : 17), Layout.BOX_WIDTH - 1, lineHeight);
                            }
                        }
                        optionY += 10;
                        if (selectBlinkFrames >= 0 && selectBlinkFrames <= 6) {
                            // The style alternates every 2 frames: frames 0 and 1 normal, 2 and 3
                            // highlighted, 4 and 5 normal, 6 highlighted.
                            if (selectBlinkFrames / 2 % 2 == 0) {
                                sprites[2].setStyle(0);
                            } else {
                                sprites[2].setStyle(3);
                            }
                            if (overlaySelection == 1) {
                                sprites[2].drawText(screenBuffer, getText(6), screenWidth >> 1, optionY - 14, 3);
                                optionY += 15;
                                sprites[2].setStyle(0);
                                sprites[2].drawText(screenBuffer, getText(7), screenWidth >> 1, optionY - 14, 3);
                            } else if (overlaySelection == 0) {
                                optionY += 15;
                                sprites[2].drawText(screenBuffer, getText(7), screenWidth >> 1, optionY - 14, 3);
                                optionY -= 15;
                                sprites[2].setStyle(0);
                                sprites[2].drawText(screenBuffer, getText(6), screenWidth >> 1, optionY - 14, 3);
                            }
                        } else {
                            sprites[2].setStyle(overlaySelection == 1 ? 3 : 0);
                            sprites[2].drawText(screenBuffer, getText(6), screenWidth >> 1, optionY - 14, 3);
                            optionY += 15;
                            sprites[2].setStyle(overlaySelection == 0 ? 3 : 0);
                            sprites[2].drawText(screenBuffer, getText(7), screenWidth >> 1, optionY - 14, 3);
                        }
                        screenBuffer.setColor(-1);
                    }
                    overlayDirty = false;
                    // The overlay's soft key labels replace the state's only for this draw, and
                    // the state's labels are then restored.
                    int savedLeft = leftSoftkey;
                    int savedRight = rightSoftkey;
                    boolean savedVisible = softkeysVisible;
                    if (overlayType == 1) {
                        if (overlayCancelable) {
                            setSoftkeys(1, 2, true);
                        } else {
                            setSoftkeys(1, -1, true);
                        }
                    } else {
                        setSoftkeys(1, -1, true);
                    }
                    drawSoftkeys();
                    setSoftkeys(savedLeft, savedRight, savedVisible);
                } else {
                    dispatchMessage(2);
                    if (!skipSoftkeys) {
                        drawSoftkeys();
                    }
                }
            } catch (Exception e) {
                // A drawing failure also ends the main loop.
                maxFrames = -1;
            }
            paintBusy = false;
        }
    }

    protected final void keyPressed(int keyCode) {
        byte key = lookupKeyState(keyCode);
        if (keyBackupMalloc == null) {
            return;
        }
        // Repeats are ignored while a key is held. A release that paint has not yet seen is
        // dropped in favour of the new press.
        if (keyBackupMalloc[key] > 0) {
            return;
        }
        if (keyBackupMalloc[key] < 0) {
            keyBackupMalloc[key] = 0;
        }
        if (keyBackupMalloc[key] < 126) {
            keyBackupMalloc[key]++;
        }
    }

    protected final void keyReleased(int keyCode) {
        byte key = lookupKeyState(keyCode);
        if (keyBackupMalloc == null) {
            return;
        }
        if (keyBackupMalloc[key] > 0) {
            // Negation keeps the held count as the magnitude, and paint clears it after one frame.
            keyBackupMalloc[key] = (byte) -keyBackupMalloc[key];
        }
    }

    private static void putKeyOverride(boolean flag, int keyCode, int action) {
        Integer key = new Integer(keyCode);
        Hashtable table;
        if ((table = tab).get(key) != null) {
            table.remove(key);
        }
        table.put(key, new Integer(action));
    }

    private static byte lookupKeyState(int keyCode) {
        // Negative key codes share entries with their positive value. Overrides in tab win over
        // softwareTable, and unknown codes map to slot 0.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        Integer key = new Integer(keyCode);
        if (tab == null) {
            return 0;
        }
        Integer mapped;
        if ((mapped = (Integer) tab.get(key)) != null) {
            return mapped.byteValue();
        }
        Integer fallback;
        if ((fallback = (Integer) softwareTable.get(key)) != null) {
            return fallback.byteValue();
        }
        return 0;
    }

    private static void clearKeys() {
        if (keyArray != null && keyBackupMalloc != null) {
            for (int i = 0; i < 24; i++) {
                keyArray[i] = 0;
                keyBackupMalloc[i] = 0;
            }
        }
    }

    private static boolean isKeyDown(int key) {
        if (keyArray[key] > 0) {
            return true;
        }
        return false;
    }

    private static int findPressedKey() {
        // The scan runs from 23 down, so the highest index wins when several keys were pressed
        // this frame.
        int key = 24;
        while (--key >= 0) {
            if (keyArray[key] == 1) {
                return key;
            }
        }
        return -1;
    }

    private static int findReleasedKey() {
        // The scan runs from 23 down, so the highest released index wins.
        int key = 24;
        while (--key >= 0) {
            if (keyArray[key] < 0) {
                return key;
            }
        }
        return -1;
    }

    private static boolean isKeyPressed(int key) {
        if (keyArray[key] == 1) {
            return true;
        }
        return false;
    }

    static int randomInt(int unused, int bound) {
        // A zero bound returns 0 instead of dividing by it. The first argument is not read.
        if (bound != 0) {
            int value;
            if ((value = dataSource.nextInt()) < 0) {
                value = -value;
            }
            return 0 + value % bound;
        }
        return bound;
    }

    static final int absValue(int value) {
        return Math.abs(value);
    }

    private static InputStream openResource(String name) {
        InputStream stream = null;
        // Mode 3 reads from the in-memory byteArray starting at filePointer, and mode 1 loads a
        // packaged resource. Any other mode returns null.
        if (currentStream == 3) {
            stream = new ByteArrayInputStream(byteArray, filePointer, byteArray.length - filePointer);
        } else if (currentStream == 1) {
            stream = "".getClass().getResourceAsStream(name);
        }
        return stream;
    }

    private static void readSegmentTable() {
        int count;
        // The entry count is the next segment's first index minus this one's, with the last
        // segment measured against fileSize. First indices 10 and 14 give 4 entries.
        if (currentSegment == segmentsCount - 1) {
            count = fileSize - currentSegmentSizes[currentSegment];
        } else {
            count = currentSegmentSizes[currentSegment + 1] - currentSegmentSizes[currentSegment];
        }
        // count + 1 offsets are read, so every entry's length is the difference of two neighbours.
        // Each offset is a 4-byte little-endian value.
        segmentOffset = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            segmentOffset[i] = readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
        }
    }

    private static void closeStream() {
        if (currentFile != null) {
            try {
                currentFile.close();
            } catch (Exception e) {
            }
            currentFile = null;
        }
        streamOffset = 0;
    }

    // Positions the stream at the given entry and returns its stored length
    private static int seekSegment(int index) {
        int segment;
        // This picks the last segment whose first entry index is not above index.
        // currentSegmentSizes is searched as ascending first indices.
        for (segment = segmentsCount - 1; segment >= 0 && currentSegmentSizes[segment] > index; segment--) {
        }
        if (currentSegment != segment) {
            currentSegment = segment;
            closePlayers();
            // Segment 0 is opened through loadScreen. Later segments are separate resources named
            // with a dot and the segment number, each starting with its own offset table.
            if (currentSegment == 0) {
                String name = currentRead;
                currentRead = null;
                loadScreen(name);
            } else {
                currentFile = openResource(currentRead + "." + currentSegment);
                readSegmentTable();
            }
        } else if (currentFile == null) {
            if (currentSegment == 0) {
                String name = currentRead;
                currentRead = null;
                loadScreen(name);
            } else {
                currentFile = openResource(currentRead + "." + currentSegment);
            }
        }
        // The entry is counted within the segment. A segment starting at 10 and index 12 give
        // entry 2, whose length is segmentOffset[3] - segmentOffset[2].
        int entry = index - currentSegmentSizes[currentSegment];
        int offset = segmentOffset[entry];
        int length = segmentOffset[entry + 1] - segmentOffset[entry];
        int skip = offset;
        // Streams only move forward. A target behind the current position reopens the resource and
        // skips from its start; otherwise only the gap is skipped.
        if (streamOffset != skip) {
            if (streamOffset > skip) {
                closeStream();
                if (currentSegment == 0) {
                    currentFile = openResource(currentRead);
                } else {
                    currentFile = openResource(currentRead + "." + currentSegment);
                }
            } else {
                skip -= streamOffset;
            }
            skipBytes(skip);
        }
        // This is reset first, so an empty entry reads as uncompressed.
        decompressedCode = false;
        if (length > 0) {
            // The first byte of an entry is a header. A value of 127 or more marks LZMA data, and
            // the header minus 127 is kept, so 130 means compressed with 3 kept. The header counts
            // toward the stored length, hence the decrement.
            if ((decompressedData1Len = readByte() & 0xff) >= 127) {
                decompressedData1Len -= 127;
                decompressedCode = true;
            }
            length--;
        }
        return length;
    }

    // Reads an entry; entries flagged as compressed are unpacked with LZMA
    static byte[] decodeLzma(int index) {
        int size = seekSegment(index);
        // This stays null if unpacking throws, so callers get null rather than a partial buffer.
        byte[] result = null;
        if (decompressedCode) {
            try {
                // This is one byte larger than the stored data, so the range coder has a byte to
                // read past the end. That byte is set to 0xFF below.
                byte[] input = new byte[size + 1];
                readFully(currentFile, input, 0, size);
                int outSize = 0;
                // Bytes 5 to 8 hold the unpacked size, little-endian, so 00 10 00 00 gives 4096.
                // Bytes 1 to 4 and 9 to 12 are not read.
                for (int i = 0; i < 4; i++) {
                    outSize += (input[i + 5] & 0xff) << (i << 3);
                }
                int props = input[0] & 0xff;
                int posBits = props / 45;
                int rest = props % 45;
                int litPosBits = rest / 9;
                int litContextBits = rest % 9;
                // The property byte packs (posBits * 5 + litPosBits) * 9 + litContextBits. For
                // example, 93 gives posBits 2, litPosBits 0, litContextBits 3, and 1846 + (768 <<
                // 3) = 7990 probabilities: 1846 fixed model slots, then one 768-entry literal
                // table per context.
                int probCount = 1846 + (768 << litContextBits + litPosBits);
                decompressedData = new byte[outSize];
                rc_probs = new short[probCount];
                int state = 0;
                int prevWasMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                int posMask = (1 << posBits) - 1;
                int litPosMask = (1 << litPosBits) - 1;
                for (int i = 0; i < probCount; i++) {
                    // 1024 is half of the 11-bit probability scale, so both bit values start out
                    // equally likely.
                    rc_probs[i] = 1024;
                }
                compressedData = input;
                compressedDataLen = input.length;
                // Coder data starts after the 13-byte header, and its first five bytes seed the
                // code value.
                compressedDataIndex = 13;
                rc_initbound = 0L;
                rc_range = 4294967295L;
                input[compressedDataLen - 1] = -1;
                for (int i = 0; i < 5; i++) {
                    rc_initbound = rc_initbound << 8 | compressedData[compressedDataIndex++] & 0xff;
                }
                while (outPos < outSize) {
                    int posState = outPos & posMask;
                    // Model offsets are: 0 is-match, 192 is-rep, 204, 216 and 228 rep selectors,
                    // 240 single-byte rep, 432 distance slots, 688 and 802 distance bits, 818 and
                    // 1332 lengths, 1846 literals.
                    if (decodeBit(0 + (state << 4) + posState) == 0) {
                        // The literal table is chosen from the low litPosBits bits of the output
                        // position and the top litContextBits bits of the previous byte.
                        int litBase = 1846 + 768 * (((outPos & litPosMask) << litContextBits) + ((prevByte & 0xff) >> 8 - litContextBits));
                        if (state < 4) {
                            state = 0;
                        } else if (state < 10) {
                            state -= 3;
                        } else {
                            state -= 6;
                        }
                        // Right after a match, the literal is coded against the byte at distance
                        // rep0 until the first bit that differs, and from then on as a plain
                        // literal.
                        if (prevWasMatch != 0) {
                            byte matchByte = decompressedData[outPos - rep0];
                            int symbol = 1;
                            do {
                                int matchBit = matchByte >> 7 & 1;
                                matchByte <<= 1;
                                int bit = decodeBit(litBase + (matchBit + 1 << 8) + symbol);
                                symbol = symbol << 1 | bit;
                                if (matchBit != bit) {
                                    for (; symbol < 256; symbol = symbol << 1 | decodeBit(litBase + symbol)) {
                                    }
                                    break;
                                }
                            } while (symbol < 256);
                            prevByte = symbol & 0xff;
                            prevWasMatch = 0;
                        } else {
                            int symbol = 1;
                            while ((symbol = symbol << 1 | decodeBit(litBase + symbol)) < 256) {
                            }
                            prevByte = symbol & 0xff;
                        }
                        decompressedData[outPos++] = (byte) prevByte;
                        continue;
                    }
                    prevWasMatch = 1;
                    int length;
                    if (decodeBit(state + 192) == 1) {
                        if (decodeBit(state + 204) == 0) {
                            if (decodeBit(240 + (state << 4) + posState) == 0) {
                                // Short repeat: copy a single byte
                                state = state < 7 ? 9 : 11;
                                prevByte = decompressedData[outPos - rep0] & 0xff;
                                decompressedData[outPos++] = (byte) prevByte;
                                continue;
                            }
                        } else {
                            int distance;
                            if (decodeBit(state + 216) == 0) {
                                distance = rep1;
                            } else {
                                if (decodeBit(state + 228) == 0) {
                                    distance = rep2;
                                } else {
                                    distance = rep3;
                                    rep3 = rep2;
                                }
                                rep2 = rep1;
                            }
                            rep1 = rep0;
                            rep0 = distance;
                        }
                        length = decodeLength(1332, posState);
                        state = state < 7 ? 8 : 11;
                    } else {
                        rep3 = rep2;
                        rep2 = rep1;
                        rep1 = rep0;
                        state = state < 7 ? 7 : 10;
                        length = decodeLength(818, posState);
                        int posSlot;
                        if ((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
                            // Slots 0 to 3 are the distance itself. Higher slots give a prefix of
                            // 2 or 3 shifted by directBits extra bits; slot 9 gives base 3 << 3 =
                            // 24 plus 3 extra bits.
                            int directBits = (posSlot >> 1) - 1;
                            int base = (2 | posSlot & 1) << directBits;
                            if (posSlot < 14) {
                                rep0 = base + decodeReverseBits(base + 688 - posSlot - 1, directBits);
                            } else {
                                // From slot 14 up, the middle bits are read without probabilities,
                                // using local copies of range and code, and the low 4 bits come
                                // from the align model. Slot 14 has 6 extra bits: 2 direct and 4
                                // aligned.
                                int count = directBits - 4;
                                long range = rc_range;
                                long code = rc_initbound;
                                int direct = 0;
                                for (int i = count; i > 0; i--) {
                                    range >>= 1;
                                    direct <<= 1;
                                    if (code >= range) {
                                        code -= range;
                                        direct |= 1;
                                    }
                                    // Range is renormalised once it drops below 2^24, keeping 32
                                    // bits of precision.
                                    if (range < 16777216L) {
                                        range <<= 8;
                                        code = code << 8 | compressedData[compressedDataIndex++] & 0xff;
                                    }
                                }
                                rc_range = range;
                                rc_initbound = code;
                                rep0 = base + (direct << 4) + decodeReverseBits(802, 4);
                            }
                        } else {
                            rep0 = posSlot;
                        }
                        // Distances are stored minus one, so rep0 is at least 1 once a match has
                        // been decoded.
                        rep0++;
                    }
                    // The shortest match is 2 bytes. Copying also stops at outSize, so a length
                    // running past the end cannot write beyond the output.
                    length += 2;
                    do {
                        prevByte = decompressedData[outPos - rep0] & 0xff;
                        decompressedData[outPos++] = (byte) prevByte;
                    } while (--length > 0 && outPos < outSize);
                }
                rc_probs = null;
                compressedData = null;
                System.gc();
                // This keeps streamOffset in step with the bytes consumed, so the next seek can
                // skip forward from here.
                streamOffset += size;
                result = decompressedData;
                decompressedData = null;
            } catch (Exception e) {
            }
        } else {
            result = new byte[size];
            readBytes(result, 0, result.length);
        }
        return result;
    }
}
