import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends Canvas implements GameConstants, HudConstants, Runnable, Layout, Metrics {
  private static boolean statusFlag;
  private static int stateValue;
  private static int stateLimit;
  private static int stateOffset;
  private static int stateStep;
  private static int[] intBuffer;
  private static Image bufferImage;
  private static Graphics bufferGraphics;
  private static String textValue;
  private static Animation[] animations;
  private static Animation[] scaledAnimations;
  private static short[] shortTable;
  public static Background[] backgrounds;
  public static int currentBackgroundIndex;
  private static String[] textLines;
  private static String[] textItems;
  private static int[][] intGrid;
  private static int[][] intTable;
  private static byte[] byteBuffer;
  private static byte byteState;
  public static boolean animatingBackground;
  public static Graphics g = null;
  private static Graphics defaultGraphics = null;
  private static int logicalWidth = 128;
  private static int logicalHeight = 160;
  private static Display display;
  private static MIDlet midlet;
  private static Game instance;
  private static Hashtable resourceTable;
  private static InputStream dataStream;
  private static int streamType;
  private static int streamPosition;
  private static boolean compressed;
  private static byte[] skipBuffer;
  private static byte[][] dataBlocks;
  private static byte[] rangeInput;
  private static long rangeSize;
  private static long rangeCode;
  private static int rangeInputPos;
  private static short[] probabilities;
  private static int streamBytesRead = 0;
  private static int stringCount;
  private static String encoding = "UTF-8";
  private static byte[] stringData;
  private static int[] stringOffsets;
  private static String[] strings;
  private static RecordStore recordStore;

  private static void skipBytes(int n) {
    if (n == 0) {
      return;
    }
    // Type 3 streams use skip, which may skip fewer bytes than asked, so it loops; streamPosition
    // is advanced up front here, while other types advance it through readBytes.
    if (streamType == 3) {
      streamPosition += n;
      try {
        while (n > 0) {
          n = (int)((long)n - dataStream.skip((long)n));
        }
      } catch (Exception e) {
        return;
      }
    } else {
      if (skipBuffer == null) {
        skipBuffer = new byte[256];
      }
      // Other stream types are consumed by reading into a shared 256-byte scratch buffer.
      while (n > 256) {
        readBytes(skipBuffer, 0, 256);
        n -= 256;
      }
      if (n > 0) {
        readBytes(skipBuffer, 0, n);
      }
    }
  }

  private static int readByte() {
    int n = 0;
    try {
      n = dataStream.read();
    } catch (Exception e) {
    }
    streamPosition++;
    return n;
  }

  private static int readShort() {
    // Java evaluates operands left to right, so the first byte is the low one: bytes 0x34,0x12
    // give 0x1234.
    return (readByte() & 255) | ((readByte() & 255) << 8);
  }

  // Always fills the buffer from index 0; the offset argument is ignored.
  private static int readBytes(byte[] b, int offset, int bytes) {
    int i = 0;
    int b1 = bytes;
    try {
      while (b1 > 0) {
        int b2 = dataStream.read(b, i, b1);
        b1 -= b2;
        i += b2;
      }
    } catch (Exception e) {
    }
    streamPosition += bytes;
    return bytes;
  }

  /**
   * streamBytesRead must be reset before an uncompressed read, because its total is what advances
   * streamPosition afterwards.
   */
  private static Object readObject(int segment) {
    seekSegment(segment);
    streamBytesRead = 0;
    Object object;
    if (compressed) {
      byte[] b = decodeLzma(segment);
      object = readValue(new ByteArrayInputStream(b));
    } else {
      object = readValue(dataStream);
      streamPosition += streamBytesRead;
    }
    return object;
  }

  private static void loadDataBlocks(String fileName) {
    if (dataBlocks == null) {
      // The current stream is swapped out and restored, so a caller's position is unchanged;
      // blocks load once per run.
      InputStream origStream = dataStream;
      dataStream = openResource(fileName);
      dataBlocks = new byte[readByte()][];
      for (int i = 0; i < dataBlocks.length; i++) {
        // Block count and each block size are single bytes, so each is 0..255.
        int size = readByte();
        dataBlocks[i] = new byte[size];
        readBytes(dataBlocks[i], 0, size);
      }
      try {
        dataStream.close();
      } catch (Exception e) {
      }
      dataStream = origStream;
    }
  }

  // Range decoder: decodes one bit using the adaptive probability at pos.
  private static int decodeBit(int pos) {
    // Probabilities are on the 11-bit LZMA scale (2048 = certainty), so mid is the share of the
    // range given to a 0 bit; each update moves the probability 1/32 of the way toward the bit
    // just seen.
    long mid = (rangeSize >> 11) * probabilities[pos];
    if (rangeCode < mid) {
      rangeSize = mid;
      probabilities[pos] += ('\u0800' - probabilities[pos]) >> 5;
      // Renormalise once the range falls below 2^24, shifting in one more input byte so the range
      // keeps about 32 bits of precision.
      if (rangeSize < 16777216) {
        rangeCode = (rangeCode << 8) | rangeInput[rangeInputPos++] & 255;
        rangeSize <<= 8;
      }
      return 0;
    }
    rangeSize -= mid;
    rangeCode -= mid;
    probabilities[pos] -= probabilities[pos] >> 5;
    if (rangeSize < 16777216) {
      rangeCode = (rangeCode << 8) | rangeInput[rangeInputPos++] & 255;
      rangeSize <<= 8;
    }
    return 1;
  }

  private static int decodeBitTree(int start, int bit) {
    int m = 1;
    for (int p = bit; p > 0; --p) {
      // Walks the tree most significant bit first; the node index doubles and adds the bit, e.g.
      // bits 1,0,1 for bit=3 go 1→3→6→13 and return 13-8=5.
      m += m + decodeBit(start + m);
    }
    return m - (1 << bit);
  }

  private static int decodeLength(int base, int posState) {
    // Choice bit 0 gives 0..7 from the low tree, choice 1 then 0 gives 8..15 from the mid tree,
    // else 16..271 from the 8-bit high tree; each posState owns 8 slots, so 16 states fill
    // base+2..base+129 before the mid tree at base+130.
    return decodeBit(base) == 0 ? decodeBitTree(base + 2 + (posState << 3), 3)
      : decodeBit(base + 1) == 0 ? 8 + decodeBitTree(base + 130 + (posState << 3), 3)
      : 16 + decodeBitTree(base + 2 + 256, 8);
  }

  private static int decodeReverseBitTree(int base, int count) {
    int b1 = 1, m1 = 0;
    // Bits arrive least significant first, e.g. count=2 with bits 1 then 0 returns 1.
    for (int i = 0; i < count; ++i) {
      int pos = decodeBit(base + b1);
      b1 += b1 + pos;
      m1 |= pos << i;
    }
    return m1;
  }

  private static void setGraphics(Graphics g2) {
    // Null selects the default graphics.
    if (g2 == null) {
      g = defaultGraphics;
    } else {
      g = g2;
    }
  }

  static final int getLogicalWidth() {
    return logicalWidth;
  }

  static final int getLogicalHeight() {
    return logicalHeight;
  }

  private static void setDrawColor(int c) {
    g.setColor(c);
  }

  static final void setClipRect(
    int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  static final int getClipX(Graphics graphics) {
    return graphics.getClipX();
  }

  static final int getClipY(Graphics graphics) {
    return graphics.getClipY();
  }

  static final int getClipWidth(Graphics graphics) {
    return graphics.getClipWidth();
  }

  static final int getClipHeight(Graphics graphics) {
    return graphics.getClipHeight();
  }

  static final boolean isNotNull(Graphics graphics) {
    return graphics != null;
  }

  private static void drawLine(int x1, int y1, int x2, int y2) {
    g.drawLine(x1, y1, x2, y2);
  }

  private static void fillRectCurrent(int x, int y, int w, int h) {
    fillRectOn(g, x, y, w, h);
  }

  static final void fillRectOn(
    Graphics graphics, int x, int y, int w, int h) {
    graphics.fillRect(x, y, w, h);
  }

  static final void drawRectCurrent(
    int x, int y, int w, int h) {
    g.drawRect(x, y, w, h);
  }

  private static void fillTriangleCurrent(
    int x1, int y1, int x2, int y2, int x3, int y3) {
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  static final Image createRgbImage(
    int[] rgb, int w, int h, boolean processAlpha) {
    Image image = Image.createRGBImage(rgb, w, h, processAlpha);
    return image;
  }

  static final void drawTransformedRgb(
    final Graphics g,
    int[] rgbData,
    final int rgbOffset,
    int scanlength,
    final int x,
    final int y,
    int width,
    int height,
    final boolean processAlpha,
    final boolean reserved,
    final int transform) {

    if (transform != 0) {
      // bit 4 of the transform means the image is turned sideways: width and height swap
      if ((transform & 4) != 0) {
        final int b2 = width;
        width = height;
        height = b2;
        // Rows of the transformed data are as long as the new width.
        scanlength = width;
      }
      rgbData = Renderer.transformRgb(rgbData, width, height, transform);
    }
    final int translateX = g.getTranslateX();
    final int translateY = g.getTranslateY();
    // The translation is cancelled and added to x and y, then restored, so callers keep their
    // origin.
    g.translate(-translateX, -translateY);
    g.drawRGB(
      rgbData, rgbOffset, scanlength,
      x + translateX, y + translateY, width, height,
      processAlpha);
    g.translate(translateX, translateY);
  }

  // Reads a tagged value: low 3 bits give the element type, bit 3 a 16-bit count, high bits the width.
  private static Object readValue(InputStream in) {
    Object obj = null;
    try {
      int flags = readStreamByte(in);
      int tag = flags >> 4;
      int type = flags & 7;
      boolean hasCount = (flags & 8) != 0;
      int count = hasCount ? readStreamShort(in) : readStreamByte(in);
      switch (type) {
        case 0: {
          byte[] arr = new byte[count];
          for (int i = 0; i < count; ++i) {
            arr[i] = (byte) readStreamByte(in);
          }
          obj = arr;
        }
        break;
        case 1: {
          short[] arr = new short[count];
          if (tag == 0) {
            for (int i = 0; i < count; ++i) {
              // Tag 0 stores signed bytes; the cast sign-extends them into the wider element type.
              arr[i] = (byte) readStreamByte(in);
            }
          } else {
            for (int i = 0; i < count; ++i) {
              arr[i] = (short) readStreamShort(in);
            }
          }
          obj = arr;
        }
        break;
        case 2: {
          int[] arr = new int[count];
          if (tag == 0) {
            for (int i = 0; i < count; ++i) {
              arr[i] = (byte) readStreamByte(in);
            }
          } else if (tag == 1) {
            for (int i = 0; i < count; ++i) {
              arr[i] = (short) readStreamShort(in);
            }
          } else {
            for (int i = 0; i < count; ++i) {
              arr[i] = readStreamInt(in);
            }
          }
          obj = arr;
        }
        break;
        default: {
          Object[] arr;
          // Types 3..7 are nested arrays whose element kind is type&3; tag 2 builds arrays of 1-D
          // arrays, other tags 2-D, and each element is read as its own tagged value.
          switch (type & 3) {
            case 0:
              arr = (tag == 2) ? (Object[]) new byte[count][] : (Object[]) new byte[count][][];
              break;
            case 1:
              arr = (tag == 2) ? (Object[]) new short[count][] : (Object[]) new short[count][][];
              break;
            default:
              arr = (tag == 2) ? (Object[]) new int[count][] : (Object[]) new int[count][][];
              break;
          }
          for (int i = 0; i < count; ++i) {
            arr[i] = readValue(in);
          }
          obj = arr;
        }
        break;
      }
    } catch (Exception e) {
    }
    return obj;
  }

  private static int readStreamByte(InputStream in) throws IOException {
    int i = in.read();
    if (i >= 0) {
      // Only bytes actually returned are counted, so end of stream does not inflate
      // streamBytesRead.
      ++streamBytesRead;
    }
    return i;
  }

  private static int readStreamShort(InputStream in) throws IOException {
    return (readStreamByte(in) & 255) | ((readStreamByte(in) & 255) << 8);
  }

  private static int readStreamInt(InputStream in) throws IOException {
    return (readStreamByte(in) & 255) | ((readStreamByte(in) & 255) << 8)
      | ((readStreamByte(in) & 255) << 16) | ((readStreamByte(in) & 255) << 24);
  }

  // Always fills the buffer from index 0; the offset argument is ignored.
  private static int readStreamBytes(InputStream in, byte[] b, int offset, int bytes) {
    int i = 0;
    int b2 = bytes;
    try {
      while (b2 > 0) {
        int read = in.read(b, i, b2);
        b2 -= read;
        i += read;
      }
    } catch (Exception e) {
    }
    streamBytesRead += bytes;
    return bytes;
  }

  private static int readStringTable(InputStream in) {
    try {
      stringCount = readStreamInt(in);
      // Slot 0 stays 0, so string i spans offsets[i]..offsets[i+1] and the last offset is the
      // total data size.
      stringOffsets = new int[stringCount + 1];
      for (int i = 1; i < stringCount + 1; ++i) {
        stringOffsets[i] = readStreamInt(in);
      }
      stringData = new byte[stringOffsets[stringCount]];
      readStreamBytes(in, stringData, 0, stringData.length);
    } catch (Exception e) {
    }
    // Bytes consumed: string data plus four per offset and four for the count, e.g. 3 strings of
    // 20 bytes total give 20+16=36.
    return stringData.length + ((stringCount + 1) << 2);
  }

  private static void loadStringTable(String fileName, int segment) {
    // The old cache must be cleared first, otherwise getString would keep returning the previous
    // table.
    if (strings != null) {
      for (int i = 0; i < stringCount; ++i) {
        strings[i] = null;
      }
      strings = null;
    }
    stringOffsets = null;
    stringData = null;
    stringCount = 0;
    loadScreen(fileName);
    seekSegment(segment);
    if (compressed) {
      byte[] b = decodeLzma(segment);
      readStringTable(new ByteArrayInputStream(b));
    } else {
      readStringTable(dataStream);
    }
    releaseResources();
    buildStringCache();
  }

  private static String decodeUtf8(byte[] data, int offset, int length) {
    char[] result = new char[length];
    int count = 0;
    int pos = offset, end = offset + length;
    while (pos < end) {
      if ((data[pos] & 0x80) == 0) {
        result[count++] = (char) data[pos++];
      } else if ((data[pos] & 0xE0) == 0xE0 && pos + 2 < end
        && (data[pos + 1] & 0xC0) == 0x80 && (data[pos + 2] & 0xC0) == 0x80) {
        result[count++] = (char) (
          ((data[pos] & 0x0F) << 12) | ((data[pos + 1] & 0x3F) << 6) | (data[pos + 2] & 0x3F));
        pos += 3;
      } else if ((data[pos] & 0xC0) == 0xC0 && pos + 1 < end
        && (data[pos + 1] & 0xC0) == 0x80) {
        result[count++] = (char) (((data[pos] & 0x1F) << 6) | (data[pos + 1] & 0x3F));
        pos += 2;
      } else {
        // Any malformed or four-byte sequence turns the whole string into "".
        return "";
      }
    }
    return new String(result, 0, count);
  }


  private static String getString(int idx) {
    if (strings != null) {
      return strings[idx];
    }
    try {
      int length = stringOffsets[idx + 1] - stringOffsets[idx];
      // A zero-length entry comes back as null, not as an empty string.
      if (length == 0) {
        return null;
      }
      if (!encoding.equals("UTF-8")) {
        return new String(stringData, stringOffsets[idx], length, encoding);
      }
      return decodeUtf8(stringData, stringOffsets[idx], length);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Decodes every string once and drops the raw table data.
   */
  private static void buildStringCache() {
    // strings stays null until the loop finishes, because getString only reads the raw table while
    // strings is null.
    String[] table = new String[stringCount];
    int tableIndex = 0;
    for (int s = 0; s < stringCount; ++s) {
      table[tableIndex++] = getString(s);
    }
    strings = table;
    stringOffsets = null;
    stringData = null;
    System.gc();
  }

  // Groups the digits in thousands with the separator used by the given language.
  private static String formatNumber(int num, int languageIndex) {
    String b = "";
    String c0 = "";
    if (num < 1000) {
      return new StringBuffer().append("").append(num).toString();
    }
    switch (languageIndex) {
      case 0:
      case 7:
      case 8:
      case 9:
        c0 = ",";
        break;
      case 1:
      case 5:
        c0 = ".";
        break;
      case 2:
      case 4:
      case 6:
      case 10:
        // These languages group only from 10000 up, so a four-digit number comes out with no
        // separator.
        if (num >= 10000) {
          c0 = " ";
        }
        break;
      case 3:
      case 12:
      case 13:
        c0 = " ";
        break;
      case 11:
      case 14:
        if (num >= 10000) {
          c0 = ".";
        }
        break;
      default:
        return new StringBuffer().append("").append(num).toString();
    }
    int n1 = num % 1000;
    if (num % 1000 < 0) {
      n1 = -(num % 1000);
    }
    int n2 = num / 1000;
    // Each group is zero-padded to three digits except the leading one, e.g. 1000005 with ","
    // gives "1,000,005".
    while ((n1 != 0) || (n2 != 0)) {
      if (n1 < 10) {
        b = new StringBuffer().append("00").append(n1 < 0 ? -n1 : n1).append(b).toString();
      } else if (n1 < 100) {
        b = new StringBuffer().append("0").append(n1 < 0 ? -n1 : n1).append(b).toString();
      } else {
        b = new StringBuffer().append(n1 < 0 ? -n1 : n1).append(b).toString();
      }
      n1 = n2 % 1000;
      n2 /= 1000;
      if (n2 != 0) {
        b = new StringBuffer().append(c0).append(b).toString();
      } else {
        if (n1 != 0) {
          b = new StringBuffer().append(n1).append(c0).append(b).toString();
          n1 = 0;
        }
      }
    }
    return b;
  }

  // Replaces each "%sN" (N a digit) with args[N].
  private static String formatText(String text, String[] args) {
    String s = "";
    if (text.indexOf('%') < 0) {
      return text;
    }
    int n3 = 0;
    int n = 0;
    do {
      // A "%" at the end, or "%s" without a following digit, is copied unchanged; only one digit
      // is read, so indexes stop at 9.
      if ((n = text.indexOf('%', n)) >= 0 && n != text.length() - 1) {
        if (text.charAt(n + 1) == 's') {
          int arrayOff = -1;
          if (n + 2 < text.length()) {
            arrayOff = text.charAt(n + 2) - '0';
          }
          if (arrayOff >= 0 && arrayOff <= 9) {
            s += text.substring(n3, n);
            // Throws if the digit is past the end of args.
            s += args[arrayOff];
            n += 3;
            n3 = n;
          } else {
            ++n;
          }
        } else {
          ++n;
        }
      } else {
        s += text.substring(n3);
        n = -1;
      }
    } while (n >= 0);
    return s;
  }

  private static void closeRecordStore() {
    if (recordStore == null) {
      return;
    }
    try {
      recordStore.closeRecordStore();
    } catch (RecordStoreException e) {
    }
    // Cleared even when closing fails, so the next open starts fresh.
    recordStore = null;
  }

  private static void openRecordStore(String name) throws RecordStoreException {
    // Passing true creates the store when it does not exist yet.
    recordStore = RecordStore.openRecordStore(name, true);
  }

  private static byte[] loadRecord(String fname) {
    byte[] b = null;
    try {
      openRecordStore(fname);
      // Only record 1 is used; an empty store yields null.
      if (recordStore.getNumRecords() > 0) {
        b = recordStore.getRecord(1);
      }
    } catch (RecordStoreException ex) {
      new StringBuffer().append("ERROR! Failed reading from RMS: ").append(ex);
      b = null;
    }
    closeRecordStore();
    return b;
  }

  private static void saveRecord(String fname, byte[] b) {
    int Y = b.length;
    int g = 0;
    int y = Y;
    byte[] a = b;
    String str = fname;
    try {
      openRecordStore(str);
      // Overwrites record 1, or adds it as the first record on an empty store.
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, a, g, y);
      } else {
        recordStore.addRecord(a, g, y);
      }
    } catch (RecordStoreException e) {
    }
    closeRecordStore();
  }
}
