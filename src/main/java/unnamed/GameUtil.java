package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Shared helpers: resources, data reading, record stores, SMS, drawing.
 *
 * Binary layouts (all numbers big-endian, as java.io.DataOutputStream writes them):
 * <pre>
 * packed file (openResource with id >= 0):
 *     int count; count x { int id; int length; byte[length] data }
 *   (id -1 takes the whole file as one entry)
 * string        (readString):      writeUTF (unsigned short byte length, modified UTF-8)
 * int tokens    (readIntTokens):   a string of decimal numbers separated by ',' (spaces are
 *                                  allowed around them); "" stands for null
 * short tokens  (readShortTokens): the same, values read as shorts
 * row           (readRow):         short n (0 stands for null); n x { short m; m x string }
 *                                  = an event script: n commands of m tokens each
 * short array   (read/writeShortArray): short n (-1 stands for null); n x short
 * int array     (read/writeIntArray):   short n (-1 stands for null); n x int
 * </pre>
 */
public final class GameUtil {

    /** The opened resource as a stream (its bytes are resource). */
    public static DataInputStream input;
    /** The bytes of the opened resource (the file, or the packed entry). */
    public static byte[] resource;
    /** The id of the opened entry, -1 for a whole file. */
    public static int resourceId;

    /** A 176x220 off-screen image, and its Graphics, for screens drawn in steps. */
    public static Image[] screenBuffers = {Image.createImage(176, 220)};
    /**
     * Shared: BasePanel.layoutText measures text on this Graphics, so it must stay valid.
     */
    public static Graphics[] screenGraphics = {screenBuffers[0].getGraphics()};

    private static final Random random = new Random();
    /**
     * Starts at class load; setTimerOffset restarts it.
     */
    private static long timerStart = System.currentTimeMillis();
    private static long timerOffset;

    /**
     * The colour drawWrappedText uses between '(' and ')'.
     */
    private static final int HIGHLIGHT = 16773250;
    /**
     * Also the row height that BasePanel hard-codes as 18.
     */
    private static final int LINE_HEIGHT = 18;

    private GameUtil() {
    }

    // ---- resources and data

    /**
     * Opens a resource file: id -1 takes the whole file, otherwise entry id of a packed file.
     * Sets resource, resourceId and input.
     */
    public static void openResource(String file, int id) {
        byte[] data = null;
        try {
            InputStream in = GameUtil.class.getResourceAsStream(file);
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
                byte[] buf = new byte[4096];
                int n;
                // Reads until read returns -1, since a resource stream's total length is not known
                // beforehand.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                in.close();
                data = out.toByteArray();
                if (id >= 0) {
                    DataInputStream packed = new DataInputStream(new ByteArrayInputStream(data));
                    int count = packed.readInt();
                    // Cleared so that a file without the wanted id ends in the exception below.
                    data = null;
                    for (int i = 0; i < count; i++) {
                        int entryId = packed.readInt();
                        int length = packed.readInt();
                        // The first entry with the id wins; later duplicates are never read.
                        if (entryId == id) {
                            data = new byte[length];
                            // A truncated entry throws EOFException, which ends as the
                            // RuntimeException below.
                            packed.readFully(data);
                            break;
                        }
                        packed.skipBytes(length);
                    }
                }
            }
        } catch (IOException ex) {
            data = null;
        }
        // A missing file, a missing entry and a read failure all throw, naming the file and id.
        if (data == null) {
            throw new RuntimeException(file + " " + id);
        }
        // Set only on success, so after a throw the previously opened resource stays current.
        resource = data;
        resourceId = id;
        input = new DataInputStream(new ByteArrayInputStream(data));
    }

    /** The number after the last '_' of a name ("sprite_12" gives 12), -1 when there is none. */
    public static int parseSuffixInt(String name) {
        int i = name.lastIndexOf('_');
        if (i < 0) {
            return -1;
        }
        try {
            // parseInt accepts a sign: "x_-3" gives -3; "x_" gives "" and so -1.
            return Integer.parseInt(name.substring(i + 1));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    public static String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    public static int[] readIntTokens(DataInputStream in) throws IOException {
        String[] tokens = splitNumbers(in.readUTF());
        if (tokens == null) {
            return null;
        }
        int[] values = new int[tokens.length];
        for (int i = 0; i < values.length; i++) {
            // A bad or empty token ("1,,2") throws NumberFormatException, which is not an
            // IOException.
            values[i] = Integer.parseInt(tokens[i]);
        }
        return values;
    }

    public static short[] readShortTokens(DataInputStream in) throws IOException {
        String[] tokens = splitNumbers(in.readUTF());
        if (tokens == null) {
            return null;
        }
        short[] values = new short[tokens.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 16 bits: 40000 becomes -25536.
            values[i] = (short) Integer.parseInt(tokens[i]);
        }
        return values;
    }

    private static String[] splitNumbers(String s) {
        // A blank or whitespace-only string gives null, not an empty array.
        if (s.trim().length() == 0) {
            return null;
        }
        String[] tokens = split(s, ',');
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokens[i].trim();
        }
        return tokens;
    }

    /** An event script: Object[] of String[] commands, null when it has none. */
    public static Object[] readRow(DataInputStream in) throws IOException {
        int n = in.readShort();
        // An empty script (n 0) reads as null, the same as no script.
        if (n <= 0) {
            return null;
        }
        Object[] row = new Object[n];
        for (int i = 0; i < n; i++) {
            // A negative command length throws NegativeArraySizeException.
            String[] command = new String[in.readShort()];
            for (int j = 0; j < command.length; j++) {
                command[j] = in.readUTF();
            }
            row[i] = command;
        }
        return row;
    }

    public static short[] readShortArray(DataInputStream in) throws IOException {
        int n = in.readShort();
        // Only a negative count means null; 0 gives an empty array.
        if (n < 0) {
            return null;
        }
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static void writeShortArray(DataOutputStream out, short[] values) throws IOException {
        if (values == null) {
            out.writeShort(-1);
            return;
        }
        // The length must fit a short (up to 32767); writeShort keeps only its low 16 bits.
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    public static int[] readIntArray(DataInputStream in) throws IOException {
        int n = in.readShort();
        if (n < 0) {
            return null;
        }
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public static void writeIntArray(DataOutputStream out, int[] values) throws IOException {
        if (values == null) {
            out.writeShort(-1);
            return;
        }
        // The same short length limit as writeShortArray.
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    // ---- record stores

    /** The bytes of the store's one record, null when the store or record is absent. */
    public static byte[] loadStore(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            // With no comparator the enumeration has no fixed order; the store is expected to hold
            // one record.
            byte[] data = e.hasNextElement() ? store.getRecord(e.nextRecordId()) : null;
            e.destroy();
            return data;
        } catch (Exception ex) {
            return null;
        } finally {
            // Runs after the return value is computed, on success and failure alike.
            close(store);
        }
    }

    /** Writes length bytes of data as the store's one record; false on failure. */
    public static boolean saveStore(String name, byte[] data, int length) {
        RecordStore store = null;
        try {
            // Creates the store when absent.
            store = RecordStore.openRecordStore(name, true);
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            if (e.hasNextElement()) {
                // Overwrites the existing record, so the store keeps a single record.
                store.setRecord(e.nextRecordId(), data, 0, length);
            } else {
                store.addRecord(data, 0, length);
            }
            e.destroy();
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /** The saved member (account) name, "" when none. */
    public static String loadMemberName() {
        byte[] data = loadStore("member");
        if (data != null) {
            try {
                // Reads the writeUTF layout saveMemberName writes; unreadable data gives "".
                return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
            } catch (IOException ex) {
            }
        }
        return "";
    }

    public static void saveMemberName(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(name == null ? "" : name);
            byte[] data = bytes.toByteArray();
            saveStore("member", data, data.length);
        } catch (IOException ex) {
        }
    }

    /** The saved verify count, 0 when none. */
    public static int loadVerify() {
        byte[] data = loadStore("verify");
        if (data != null) {
            try {
                return new DataInputStream(new ByteArrayInputStream(data)).readInt();
            } catch (IOException ex) {
            }
        }
        return 0;
    }

    public static void saveVerify(int value) {
        // Big-endian, as readInt in loadVerify expects: 258 is stored as 0, 0, 1, 2.
        byte[] data = {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
        saveStore("verify", data, data.length);
    }

    // ---- SMS

    /** Sends a text message; false on any failure (no SMS support, no network, refusal). */
    public static boolean sendSms(String url, String text) {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open(url);
            TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            conn.send(message);
            return true;
        } catch (Throwable ex) {
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Throwable ex) {
                }
            }
        }
    }

    // ---- numbers and text

    /** A random int in 0..n-1; 0 when n < 1. */
    public static int randomBelow(int n) {
        if (n < 1) {
            return 0;
        }
        // Clearing the sign bit keeps the remainder non-negative; a nextInt of -1 gives 0x7fffffff
        // % 8 = 7.
        return (random.nextInt() & 0x7fffffff) % n;
    }

    /** value limited to 0..max. */
    public static int clamp(int value, int max) {
        // With a negative max, a value of 0 or more returns max: clamp(5, -3) is -3.
        if (value < 0) {
            return 0;
        }
        return value > max ? max : value;
    }

    /** Splits s at groupSep into groups, and each group at itemSep: Object[] of String[]. */
    public static Object[] parseTable(String s, char groupSep, char itemSep) {
        String[] groups = split(s, groupSep);
        Object[] table = new Object[groups.length];
        for (int i = 0; i < groups.length; i++) {
            table[i] = split(groups[i], itemSep);
        }
        return table;
    }

    private static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        int i;
        while ((i = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        // Always adds the last part: "a,b," gives {"a", "b", ""} and "" gives {""}.
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** The int written in text between start and end. */
    public static int parseIntRange(String text, int start, int end) {
        // Spaces around the number are allowed; anything else throws NumberFormatException.
        return Integer.parseInt(text.substring(start, end).trim());
    }

    /** Experience needed to rise from the given level to the next. */
    public static int levelCost(int level) {
        // Level 1 needs 10 + 40 = 50; level 3 needs 90 + 120 = 210.
        return level * level * 10 + level * 40;
    }

    /** Play time in milliseconds: the offset last set plus the time since. */
    public static long getElapsedMillis() {
        // With offset 60000 set 5000 ms ago, this gives 65000.
        return System.currentTimeMillis() - timerStart + timerOffset;
    }

    /** Restarts the play-time clock at offset milliseconds. */
    public static void setTimerOffset(long offset) {
        timerStart = System.currentTimeMillis();
        timerOffset = offset;
    }

    /** Whether actor may stand on tile x, y of its map (the same test as GridMover.canMove). */
    public static boolean isWalkable(Actor actor, int x, int y) {
        // Bounds come before ignoresWalls, so even an actor that ignores walls stays on its map.
        if (x < 0 || x >= actor.mapWidth || y < 0 || y >= actor.mapHeight) {
            return false;
        }
        if (actor.ignoresWalls) {
            return true;
        }
        // Row-major collision map; only values below 7 can be entered.
        return actor.collisionMap[y * actor.mapWidth + x] < 7;
    }

    /** Width in pixels: 16 for each character above 255, 8 for the others. */
    public static int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // Unlike drawWrappedText, '(', ')' and '|' count 8 px each here.
            width += text.charAt(i) > 255 ? 16 : 8;
        }
        return width;
    }

    /**
     * Draws text in lines of 18 px, wrapped at width pixels, from line firstLine for at most
     * maxLines lines, the first at x, y; returns the number of lines the whole text takes.
     * '|' starts a new line; '(' switches to the highlight colour and ')' back (neither is
     * drawn). A width or maxLines of 0 means no limit. Characters above 255 use the platform
     * font, others the "ascii" sprite (frame ch - 33).
     */
    public static int drawWrappedText(String text, int width, int firstLine, int maxLines, Graphics g,
            int x, int y) {
        // Saved so that ')' and the end of the text restore the caller's colour.
        int color = g.getColor();
        Sprite ascii = DataStore.getResource("ascii");
        int line = 0;
        int lineX = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '(') {
                g.setColor(HIGHLIGHT);
                continue;
            }
            if (ch == ')') {
                g.setColor(color);
                continue;
            }
            if (ch == '|') {
                line++;
                lineX = 0;
                continue;
            }
            int cw = ch > 255 ? 16 : 8;
            // lineX > 0 lets a character wider than width sit alone on a line rather than wrap
            // forever.
            if (width > 0 && lineX > 0 && lineX + cw > width) {
                line++;
                lineX = 0;
            }
            // Lines outside the window still advance, so the count returned covers the whole text.
            if (line >= firstLine && (maxLines <= 0 || line < firstLine + maxLines)) {
                int dx = x + lineX;
                int dy = y + (line - firstLine) * LINE_HEIGHT;
                if (ch > 255) {
                    g.drawChar(ch, dx, dy, Graphics.TOP | Graphics.LEFT);
                } else if (ch > 32) {
                    // Frame 0 is '!' (33), the first drawable character.
                    ascii.drawFrame(g, ch - 33, dx, dy + 1);
                }
            }
            lineX += cw;
        }
        g.setColor(color);
        // An empty text counts as one line; a trailing '|' adds an empty one.
        return line + 1;
    }

    /**
     * Draws value with the "ascii" sprite's digits (frame ch - 33, 8 px wide) at y + 1.
     * align 0: x is the left edge; 1: x is the centre; 2: x is the right edge and the number is
     * given at least two digits ("05"). sign: positive values get a '+'.
     */
    public static void drawNumber(int value, boolean sign, int align, Graphics g, int x, int y) {
        String s = String.valueOf(value < 0 ? -value : value);
        // Padding comes before the sign: -5 right-aligned draws "-05".
        if (align == 2 && s.length() < 2) {
            s = "0" + s;
        }
        if (value < 0) {
            s = "-" + s;
        } else if (sign) {
            s = "+" + s;
        }
        int width = s.length() * 8;
        if (align == 1) {
            // "123" is 24 px wide, so it starts 12 px left of x.
            x -= width / 2;
        } else if (align == 2) {
            x -= width;
        }
        Sprite ascii = DataStore.getResource("ascii");
        for (int i = 0; i < s.length(); i++) {
            ascii.drawFrame(g, s.charAt(i) - 33, x + i * 8, y + 1);
        }
    }

    /**
     * Draws the digits of value (its absolute value) with font, whose frames 0-9 are the digits.
     * align 0: x is the left edge; 1: x is the centre.
     */
    public static void drawNumberWithFont(int value, int align, Sprite font, Graphics g, int x, int y) {
        String s = String.valueOf(value < 0 ? -value : value);
        int w = font.getWidth();
        if (align == 1) {
            // The sign is never drawn, so centring uses only the digit count.
            x -= s.length() * w / 2;
        }
        for (int i = 0; i < s.length(); i++) {
            font.drawFrame(g, s.charAt(i) - '0', x + i * w, y);
        }
    }

    /**
     * Draws a bar of width x height at x, y for the fighter's hp (hp true) or mp, filled in
     * proportion to the current value. numbers: the value is written below the bar, right-aligned,
     * with the "statenum" digits; showMax adds "/max".
     */
    public static void drawStatBar(Fighter fighter, boolean hp, boolean numbers, boolean showMax,
            Graphics g, int x, int y, int width, int height) {
        int value = hp ? fighter.getStat(3, 0) : fighter.getStat(5, 0);
        int max = hp ? fighter.getStat(2, 3) : fighter.getStat(4, 3);
        // Clamped so overfull or negative values stay inside the bar: 30 of 120 on 60 px fills 15
        // px.
        int filled = max > 0 ? clamp(value, max) * width / max : 0;
        g.setColor(0x404040);
        g.fillRect(x, y, width, height);
        g.setColor(hp ? 0xe04030 : 0x3070e0);
        g.fillRect(x, y, filled, height);
        if (numbers) {
            Sprite digits = DataStore.getResource("statenum");
            int w = digits.getWidth();
            int right = x + width;
            int top = y + height + 1;
            if (showMax) {
                String m = String.valueOf(max);
                // Laid out right to left from the bar's right edge: max, then the slash, then the
                // value.
                right -= m.length() * w;
                drawNumberWithFont(max, 0, digits, g, right, top);
                g.setColor(0xffffff);
                // A 4 px gap holds the slash, a line rising from bottom-left to top-right.
                right -= 4;
                g.drawLine(right + 1, top + digits.height() - 1, right + 3, top);
            }
            // The width uses the absolute value's digits, as drawNumberWithFont draws no sign.
            drawNumberWithFont(value, 0, digits, g, right - String.valueOf(value < 0 ? -value : value).length() * w, top);
        }
    }

    /**
     * Draws an equipment item's grade (params[2]) as "star" sprites ending at x; other items
     * (types outside 10-14) draw nothing.
     */
    public static void drawStars(Item item, Graphics g, int x, int y) {
        if (item.type < 10 || item.type > 14 || item.params == null || item.params.length < 3) {
            return;
        }
        Sprite star = DataStore.getResource("star");
        int w = star.getWidth();
        // A grade of 0 or less draws nothing; star 1 ends at x, the next one further left.
        for (int i = 1; i <= item.params[2]; i++) {
            // Centred vertically in an 18 px text line.
            star.draw(g, x - i * w, y + (LINE_HEIGHT - star.height()) / 2);
        }
    }

    /** The background of a box: the rectangle x, y, width, height grown by padding on each side. */
    public static void drawFrame(Graphics g, int x, int y, int width, int height, int padding) {
        g.setColor(0x202838);
        // Padding grows the box on every side, so x, y stays the inner top-left corner.
        g.fillRect(x - padding, y - padding, width + padding * 2, height + padding * 2);
        // text drawn in the box comes next, in white
        g.setColor(0xFFFFFF);
    }

    /** Fills the rectangle in the current colour (a highlight). */
    public static void drawBox(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    /** The same as drawFrame. */
    public static void drawBox(Graphics g, int x, int y, int width, int height, int padding) {
        drawFrame(g, x, y, width, height, padding);
    }

    /**
     * Draws the edge of the box drawFrame fills, with the "border" sprite: 14x14 frames in a 3x3
     * sheet, 0 top-left, 1 top, 2 top-right, 3 left, 5 right, 6 bottom-left, 7 bottom,
     * 8 bottom-right (4 unused); edges are tiled and clipped to the box.
     */
    public static void drawBorder(Graphics g, int x, int y, int width, int height, int padding) {
        Sprite border = DataStore.getResource("border");
        int s = 14;
        int left = x - padding;
        int top = y - padding;
        int right = left + width + padding * 2;
        int bottom = top + height + padding * 2;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects the current clip, so the edge stays inside both the box and the
        // caller's clip.
        g.clipRect(left, top, right - left, bottom - top);
        // Edge tiles may overhang into the corners; the corners, drawn after, cover them.
        for (int i = left + s; i < right - s; i += s) {
            border.drawFrame(g, 1, i, top);
            border.drawFrame(g, 7, i, bottom - s);
        }
        for (int j = top + s; j < bottom - s; j += s) {
            border.drawFrame(g, 3, left, j);
            border.drawFrame(g, 5, right - s, j);
        }
        border.drawFrame(g, 0, left, top);
        border.drawFrame(g, 2, right - s, top);
        border.drawFrame(g, 6, left, bottom - s);
        border.drawFrame(g, 8, right - s, bottom - s);
        // Restores the caller's clip.
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Clears list and fills it with plain Items named names[i], described by descriptions[i]
     * (null: none) and opening list submenus[i] (submenus null: -1).
     */
    public static void fillList(Vector list, String[] names, String[] descriptions, int[] submenus) {
        list.removeAllElements();
        for (int i = 0; i < names.length; i++) {
            // descriptions and submenus, when given, must be at least as long as names.
            Item item = new Item(0, (byte) 0, names[i], descriptions == null ? null : descriptions[i],
                    (short) 0, null, null);
            // Kept as a byte, so submenu values must fit -128..127.
            item.nextList = (byte) (submenus == null ? -1 : submenus[i]);
            list.addElement(item);
        }
    }
}
