import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Builds the game's data, art and sound from the plain text sources beside this file.
 *
 * Run: java src/data/DataBuilder.java SRC_DIR OUT_DIR   (Maven runs it in generate-resources)
 *
 * Sources (all UTF-8; '#' at the start of a line or after a blank starts a comment, outside
 * quotes; tokens are separated by blanks, "double quotes" keep blanks, "" is an empty token):
 *   art.txt      images: /other/NN.png and the entries of /sprite.bin, /fighter.bin, /effect.bin
 *   audio.txt    silent MIDI tracks /audio/N.mid
 *   items.txt    /item.bin       (DataStore.readItems)
 *   units.txt    /property.bin   (DataStore.readAnimations)
 *   events.txt   /event.bin      (DataStore.readFlags)
 *   scenes.txt   /scene.bin      (WorldScene.load, one packed entry per scene id)
 *   effects.txt  /animation.bin  (DataStore.loadEffects)
 * Each file's head comment describes its lines. Binary layouts follow the readers in
 * src/main/java/unnamed (GameUtil, DataStore, WorldScene); numbers are big-endian.
 */
public class DataBuilder {

    static File srcDir;
    static File outDir;
    /** Packed files being built: file name -> (entry id -> bytes). */
    static Map<String, TreeMap<Integer, byte[]>> packs = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        // Set before any AWT class starts up, so images can be drawn on a build machine with no
        // display.
        System.setProperty("java.awt.headless", "true");
        srcDir = new File(args[0]);
        outDir = new File(args[1]);
        outDir.mkdirs();
        buildArt();
        buildAudio();
        buildEffects();
        buildItems();
        buildUnits();
        buildEvents();
        buildScenes();
        // This runs after every builder, because buildArt and buildScenes only collect entries.
        // The TreeMaps write packs in name order and entries in ascending id order.
        for (Map.Entry<String, TreeMap<Integer, byte[]>> pack : packs.entrySet()) {
            writePack(pack.getKey(), pack.getValue());
        }
        System.out.println("DataBuilder: game data written to " + outDir);
    }

    // ---------------------------------------------------------------- source reading

    /** One source line: its tokens. */
    static class Line {
        List<String> tokens;

        String get(int i) {
            return tokens.get(i);
        }

        int num(int i) {
            // Integer.decode reads "0x1F" and "#1F" as hex and a leading 0 as octal, so "010"
            // gives 8.
            return Integer.decode(get(i));
        }

        int size() {
            return tokens.size();
        }
    }

    /** Reads a source file into token lines; comment and blank lines are dropped. */
    static List<Line> readLines(String name) throws IOException {
        List<Line> result = new ArrayList<>();
        for (String s : Files.readAllLines(new File(srcDir, name).toPath(), StandardCharsets.UTF_8)) {
            Line line = new Line();
            line.tokens = tokenize(s);
            if (!line.tokens.isEmpty()) {
                result.add(line);
            }
        }
        return result;
    }

    static List<String> tokenize(String s) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            // These are the same four blanks as in the token loop below; U+3000 is the full-width
            // space.
            if (c == ' ' || c == '\t' || c == '\r' || c == '\u3000') {
                i++;
            } else if (c == '#') {
                // '#' ends the line only where a token would start; inside a bare token such as
                // a#b it stays part of the token.
                break;
            } else if (c == '"') {
                // For a quote with no closing quote, close is -1 and substring throws.
                int close = s.indexOf('"', i + 1);
                tokens.add(s.substring(i + 1, close));
                i = close + 1;
            } else {
                int start = i;
                while (i < n && " \t\r\u3000".indexOf(s.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(s.substring(start, i));
            }
        }
        return tokens;
    }

    /** "1,2,3" -> the numbers; "-" -> none. */
    static List<Integer> numberList(String s) {
        List<Integer> list = new ArrayList<>();
        if (s.equals("-") || s.isEmpty()) {
            return list;
        }
        for (String part : s.split(",")) {
            list.add(Integer.decode(part.trim()));
        }
        return list;
    }

    /** A section header "[kind args...]": its tokens, or null when the line is no header. */
    static List<String> header(Line line) {
        // readLines drops empty lines, so token 0 always exists here.
        String first = line.tokens.get(0);
        String last = line.tokens.get(line.size() - 1);
        if (!first.startsWith("[") || !last.endsWith("]")) {
            return null;
        }
        List<String> h = new ArrayList<>();
        // Joining and splitting again lets "[scene 3]" and "[ scene 3 ]" give the same tokens; a
        // quoted header token holding blanks is split too.
        String joined = String.join(" ", line.tokens);
        for (String t : joined.substring(1, joined.length() - 1).trim().split("\\s+")) {
            h.add(t);
        }
        return h;
    }

    // ---------------------------------------------------------------- binary writers

    /** The layouts GameUtil reads (see GameUtil's class comment). */
    static void writeString(DataOutputStream out, String s) throws IOException {
        // writeUTF writes a 2-byte length and modified UTF-8; a string over 65535 encoded bytes
        // throws UTFDataFormatException.
        out.writeUTF(s);
    }

    /** int or short tokens: "1,2,3" as one UTF string; "" for null. */
    static void writeTokens(DataOutputStream out, List<Integer> values) throws IOException {
        // [3, 5, -1] becomes "3,5,-1"; an empty list writes "", the reader's null.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values.get(i));
        }
        out.writeUTF(sb.toString());
    }

    /** row: short n (0 = null); n x { short m; m x UTF token }. */
    static void writeRow(DataOutputStream out, List<List<String>> script) throws IOException {
        // An empty script writes 0, which reads back as null.
        out.writeShort(script.size());
        for (List<String> command : script) {
            out.writeShort(command.size());
            for (String token : command) {
                out.writeUTF(token);
            }
        }
    }

    static void writeFile(String path, byte[] data) throws IOException {
        File f = new File(outDir, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /** Packed file: int count; count x { int id; int length; byte[length] }. */
    static void writePack(String name, TreeMap<Integer, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(entries.size());
        for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
            out.writeInt(e.getKey());
            out.writeInt(e.getValue().length);
            out.write(e.getValue());
        }
        writeFile(name, bytes.toByteArray());
    }

    static void addEntry(String pack, int id, byte[] data) {
        // A second entry with the same pack and id replaces the first, so the later line wins.
        packs.computeIfAbsent(pack, k -> new TreeMap<>()).put(id, data);
    }

    // ---------------------------------------------------------------- art

    /**
     * art.txt: TARGET FRAME_W FRAME_H COLS ROWS COLOURS [STYLE [ARG]]
     * TARGET is "other/NN.png" or "PACK.bin:ID"; the image is COLS x ROWS frames. COLOURS is
     * rrggbb or aarrggbb, or a comma list (one per frame, the last repeats).
     */
    static void buildArt() throws IOException {
        for (Line line : readLines("art.txt")) {
            String target = line.get(0);
            int fw = line.num(1);
            int fh = line.num(2);
            int cols = line.num(3);
            int rows = line.num(4);
            String[] colours = line.get(5).split(",");
            String style = line.size() > 6 ? line.get(6) : "flat";
            String arg = line.size() > 7 ? line.get(7) : null;
            BufferedImage image = new BufferedImage(fw * cols, fh * rows, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            for (int f = 0; f < cols * rows; f++) {
                // Frames run row by row: with COLS 3, frame 4 sits at column 1, row 1.
                int x = (f % cols) * fw;
                int y = (f / cols) * fh;
                // Frames past the end of the colour list reuse its last colour.
                Color c = colour(colours[Math.min(f, colours.length - 1)]);
                // The clip keeps each frame's drawing, such as wide text or anti-aliased edges,
                // out of its neighbours.
                g.setClip(x, y, fw, fh);
                drawFrame(g, style, arg, f, x, y, fw, fh, c);
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            // "sprite.bin:3" is entry 3 of sprite.bin. The id is read with parseInt, so it is
            // decimal only, unlike numbers read with decode.
            int colon = target.indexOf(':');
            if (colon >= 0) {
                addEntry(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)), png.toByteArray());
            } else {
                writeFile(target, png.toByteArray());
            }
        }
    }

    static Color colour(String s) {
        // This is parsed as a long because eight hex digits such as 80ff0000 exceed int range. The
        // cast keeps the low 32 bits, with alpha in the top byte.
        long v = Long.parseLong(s, 16);
        return s.length() > 6 ? new Color((int) v, true) : new Color((int) v);
    }

    /**
     * Styles: flat (filled frame), box (filled, darker 1px edge: tiles and characters), oval,
     * ring (an oval outline in the upper half),
     * border (the 3x3 "border" sheet: each frame's outer edge drawn), facing N (box with a dark
     * mark on the side faced; N frames per direction, directions up, right, down, left),
     * glyphs FIRST (character codes from FIRST, one per frame), digits FIRST (digit FIRST + frame,
     * last digit of larger numbers).
     */
    static void drawFrame(Graphics2D g, String style, String arg, int f, int x, int y, int w, int h,
            Color c) {
        // Rendering hints and the stroke stay set on g, so every later frame of the same image
        // keeps them.
        g.setColor(c);
        switch (style) {
            case "flat":
                g.fillRect(x, y, w, h);
                break;
            case "box":
                g.fillRect(x, y, w, h);
                g.setColor(c.darker());
                // drawRect covers width + 1 pixels, so w - 1 keeps the edge inside the frame.
                g.drawRect(x, y, w - 1, h - 1);
                break;
            case "oval":
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.fillOval(x, y, w, h);
                break;
            case "ring":
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setStroke(new BasicStroke(2));
                // The ring is inset 8 pixels at the left, right and top, and is half the frame
                // height tall.
                g.drawOval(x + 8, y + 8, w - 16, h / 2);
                break;
            case "border": {
                // frames 0 TL, 1 top, 2 TR, 3 left, 4 unused, 5 right, 6 BL, 7 bottom, 8 BR
                int col = f % 3;
                // col and row come from f alone, so the sheet needs COLS 3. Frame 4 draws nothing
                // and corner frames get two edges.
                int row = f / 3;
                if (row == 0) {
                    g.fillRect(x, y, w, 2);
                }
                if (row == 2) {
                    g.fillRect(x, y + h - 2, w, 2);
                }
                if (col == 0) {
                    g.fillRect(x, y, 2, h);
                }
                if (col == 2) {
                    g.fillRect(x + w - 2, y, 2, h);
                }
                break;
            }
            case "facing": {
                // ARG is required here. With N 2, frames 0-1 face up, 2-3 right, 4-5 down and 6-7
                // left; % 4 sends frame 8 and later back to up.
                int perDir = Integer.parseInt(arg);
                int dir = (f / perDir) % 4;
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(c.darker().darker());
                // w - 3 puts the outline on the edge of the inner box filled above.
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                int m = 4;
                if (dir == 0) {
                    g.fillRect(x + 1, y + 1, w - 2, m);
                } else if (dir == 1) {
                    g.fillRect(x + w - 1 - m, y + 1, m, h - 2);
                } else if (dir == 2) {
                    g.fillRect(x + 1, y + h - 1 - m, w - 2, m);
                } else {
                    g.fillRect(x + 1, y + 1, m, h - 2);
                }
                break;
            }
            case "glyphs": {
                // With FIRST 0x41, frame 2 draws 'C'. Control characters are skipped and leave the
                // frame transparent.
                char ch = (char) (Integer.decode(arg) + f);
                if (!Character.isISOControl(ch)) {
                    drawText(g, String.valueOf(ch), x, y, w, h, c);
                }
                break;
            }
            case "digits": {
                // With FIRST 7, frame 5 gives 12 and draws 2.
                int d = (Integer.decode(arg) + f) % 10;
                drawText(g, String.valueOf(d), x, y, w, h, c);
                break;
            }
        }
    }

    /** Draws text centred in the frame with a monospaced font sized to fit; a box if no font. */
    static void drawText(Graphics2D g, String text, int x, int y, int w, int h, Color c) {
        try {
            // The size starts at the frame height and shrinks one point at a time until the text
            // fits the width and the height plus 2. Because size-- applies after use, the smallest
            // size tried is 6.
            int size = h;
            Font font;
            do {
                font = new Font(Font.MONOSPACED, Font.BOLD, size--);
                g.setFont(font);
            } while (size > 5 && (g.getFontMetrics().stringWidth(text) > w
                    || g.getFontMetrics().getAscent() + g.getFontMetrics().getDescent() > h + 2));
            java.awt.FontMetrics m = g.getFontMetrics();
            g.setColor(c);
            // The ascent-plus-descent box is centred; drawString takes the baseline, hence the
            // added ascent.
            g.drawString(text, x + (w - m.stringWidth(text)) / 2, y + (h - m.getAscent() - m.getDescent()) / 2 + m.getAscent());
        } catch (Throwable noFont) {
            // no font on this machine: a plain mark keeps the frame visible
            g.setColor(c);
            g.drawRect(x + 1, y + 2, w - 3, h - 5);
        }
    }

    // ---------------------------------------------------------------- audio

    /** audio.txt: one track number per line (or "N.mid"); each becomes a silent MIDI file. */
    static void buildAudio() throws IOException {
        for (Line line : readLines("audio.txt")) {
            String name = line.get(0);
            if (!name.endsWith(".mid")) {
                name = name + ".mid";
            }
            // An optional second token gives the number of bars, which defaults to 1.
            int bars = line.size() > 1 ? line.num(1) : 1;
            writeFile("audio/" + name, silentMidi(bars));
        }
    }

    /** A format 0 MIDI file: tempo 120, 4/4, the given number of silent bars, end of track. */
    static byte[] silentMidi(int bars) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // tempo 500000 us per quarter
        track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});
        // time signature 4/4
        track.write(new byte[] {0, (byte) 0xFF, 0x58, 4, 4, 2, 24, 8});
        // end of track after the silent bars (96 ticks per quarter)
        int ticks = bars * 4 * 96;
        // One bar is 4 x 96 = 384 ticks; 2 bars give 768, written as the bytes 0x86 0x00.
        writeVarLen(track, ticks);
        // The end-of-track event follows that delta, so the track lasts the full silent time.
        track.write(new byte[] {(byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeBytes("MThd");
        // The header holds length 6, format 0, one track and 96 ticks per quarter; the 96 must
        // match the tick count above.
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        // The track length must be written before the track, so the track is built in its own
        // buffer.
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return file.toByteArray();
    }

    static void writeVarLen(ByteArrayOutputStream out, int value) {
        // buffer collects 7-bit groups: the lowest sits in the low byte without 0x80, the others
        // carry it. The loop below writes them most significant first. An int holds four groups,
        // enough for 0x0FFFFFFF.
        int buffer = value & 0x7F;
        while ((value >>= 7) > 0) {
            buffer <<= 8;
            buffer |= ((value & 0x7F) | 0x80);
        }
        while (true) {
            out.write(buffer & 0xFF);
            if ((buffer & 0x80) != 0) {
                buffer >>= 8;
            } else {
                break;
            }
        }
    }

    // ---------------------------------------------------------------- items

    /**
     * items.txt: ID TYPE PRICE NAME DESCRIPTION PARAMS [BUFFS]
     * PARAMS and BUFFS are comma lists ("-" for none).
     * /item.bin: int count; count x { int id; byte type; UTF name; UTF description; short price;
     * short tokens params; short tokens buffData }.
     */
    static void buildItems() throws IOException {
        List<Line> lines = readLines("items.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // There is one item per line, so the count is the line count.
        out.writeInt(lines.size());
        for (Line line : lines) {
            out.writeInt(line.num(0));
            // writeByte keeps the low 8 bits of TYPE and writeShort the low 16 bits of PRICE, so a
            // price of 70000 is stored as 4464.
            out.writeByte(line.num(1));
            // The file order (name, description, price) differs from the order on the line.
            writeString(out, line.get(3));
            writeString(out, line.get(4));
            out.writeShort(line.num(2));
            writeTokens(out, numberList(line.get(5)));
            writeTokens(out, numberList(line.size() > 6 ? line.get(6) : "-"));
        }
        writeFile("item.bin", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- units

    /**
     * units.txt: ID NAME SPRITE CLASS STATS SKILLS DROPS
     * STATS: the 19 stat base values, comma separated (blanks allowed after the commas);
     * SKILLS: item ids; DROPS: (item id, drop %) pairs; "-" for none.
     * /property.bin: int count; count x { int id; UTF name; int tokens (sprite, class, 19 stats);
     * short tokens skills; short tokens drops; short tokens unused "" }.
     */
    static void buildUnits() throws IOException {
        List<Line> lines = readLines("units.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(lines.size());
        for (Line line : lines) {
            out.writeInt(line.num(0));
            writeString(out, line.get(1));
            List<Integer> data = new ArrayList<>();
            data.add(line.num(2));
            data.add(line.num(3));
            // the stats may be written with blanks after the commas: all tokens between CLASS
            // and SKILLS
            StringBuilder joined = new StringBuilder();
            // Tokens are joined with nothing between them, so each must end with its comma: "10,
            // 5" reads as 10,5 but "10 5" reads as 105. The last two tokens are always taken as
            // SKILLS and DROPS.
            for (int i = 4; i < line.size() - 2; i++) {
                joined.append(line.get(i));
            }
            data.addAll(numberList(joined.toString()));
            writeTokens(out, data);
            writeTokens(out, numberList(line.get(line.size() - 2)));
            writeTokens(out, numberList(line.get(line.size() - 1)));
            writeTokens(out, new ArrayList<>());
        }
        writeFile("property.bin", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- events

    /**
     * events.txt: "[event ID]" (a one-shot flag, off), "[event ID switch]" (flips each time it
     * runs), "on" marks a flag set from the start; the script lines follow, one command each.
     * /event.bin: int count; count x { int id; boolean state; boolean isSwitch; row script }.
     */
    static void buildEvents() throws IOException {
        List<Line> lines = readLines("events.txt");
        // This keeps file order; a repeated id replaces the earlier event but keeps its first
        // position.
        LinkedHashMap<Integer, Object[]> events = new LinkedHashMap<>();
        List<List<String>> script = null;
        for (Line line : lines) {
            List<String> h = header(line);
            if (h != null) {
                script = new ArrayList<>();
                // A header token "on" or "switch" anywhere after the kind sets that flag.
                events.put(Integer.parseInt(h.get(1)), new Object[] {h.contains("on"), h.contains("switch"), script});
            } else {
                // A command before the first header meets a null script, so the file must open
                // with a header.
                script.add(line.tokens);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(events.size());
        for (Map.Entry<Integer, Object[]> e : events.entrySet()) {
            out.writeInt(e.getKey());
            // The casts follow the array built above: state, isSwitch, script.
            out.writeBoolean((Boolean) e.getValue()[0]);
            out.writeBoolean((Boolean) e.getValue()[1]);
            @SuppressWarnings("unchecked")
            List<List<String>> s = (List<List<String>>) e.getValue()[2];
            writeRow(out, s);
        }
        writeFile("event.bin", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- scenes

    /**
     * scenes.txt: before the first scene, "tile C FRAME WALL" lines give the map characters
     * (tileset frame, wall value: 0 open, 7 wall); a scene may add or override its own.
     *   [scene N]          scene N (the packed entry id, the "scene N x y dir" number), then:
     *     tileset ID       "sprite_ID" of /sprite.bin, 16x16 frames
     *     save 0|1         whether the in-game menu may save in this scene
     *     nosave X Y       a tile where saving is refused (any number)
     *     row CHARS        one map row per line, top to bottom, one character per tile
     *   [entry]            script run each time the scene loads (follows its [scene])
     *   [touch X Y]        script run when the hero ends a step on tile X,Y
     * /scene.bin entry (WorldScene.load): short w; short h; UTF tileset; short tiles[w*h];
     *   byte walls[w*h]; byte canSave; short n; n x (short x, short y); row entry;
     *   short n; n x (short x, short y, row script).
     */
    static void buildScenes() throws IOException {
        Map<Character, int[]> globalLegend = new TreeMap<>();
        Scene scene = null;
        List<List<String>> script = null;
        List<Scene> scenes = new ArrayList<>();
        for (Line line : readLines("scenes.txt")) {
            List<String> h = header(line);
            if (h != null) {
                // Every header ends the current script; after [scene] or an unknown kind, lines
                // are read as keys again.
                script = null;
                if (h.get(0).equals("scene")) {
                    scene = new Scene();
                    scene.id = Integer.parseInt(h.get(1));
                    // The scene copies the shared legend at its header, so shared tile lines must
                    // come before the first scene. Tile lines after it change only the current
                    // scene.
                    scene.legend.putAll(globalLegend);
                    scenes.add(scene);
                } else if (h.get(0).equals("entry")) {
                    // A second [entry] for the same scene appends to the same list.
                    script = scene.entry;
                } else if (h.get(0).equals("touch")) {
                    script = new ArrayList<>();
                    // The array holds {x, y, script}, read back by the casts in Scene.bytes.
                    scene.touches.add(new Object[] {Integer.parseInt(h.get(1)), Integer.parseInt(h.get(2)), script});
                }
                continue;
            }
            // Inside [entry] or [touch], every line is a command until the next header, even one
            // starting with "row" or "tile".
            if (script != null) {
                script.add(line.tokens);
                continue;
            }
            String key = line.get(0);
            if (key.equals("tile")) {
                // Only the first character of the C token is used as the key.
                int[] v = {line.num(2), line.num(3)};
                (scene == null ? globalLegend : scene.legend).put(line.get(1).charAt(0), v);
            } else if (key.equals("tileset")) {
                // tileset, save, nosave and row lines need a scene first; before it, scene is
                // null.
                scene.tileset = "sprite_" + line.num(1);
            } else if (key.equals("save")) {
                scene.canSave = line.num(1) != 0;
            } else if (key.equals("nosave")) {
                scene.noSave.add(new int[] {line.num(1), line.num(2)});
            } else if (key.equals("row")) {
                // bytes() reads only token 1, so a row holding blanks must be quoted.
                scene.rows.add(line);
            }
        }
        for (Scene sc : scenes) {
            // The scene id is the pack id; a repeated id replaces the earlier scene.
            addEntry("scene.bin", sc.id, sc.bytes());
        }
    }

    /**
     * One [scene] block as read; legend maps a map character to {tileset frame, wall value}.
     */
    static class Scene {
        int id;
        String tileset;
        boolean canSave = true;
        Map<Character, int[]> legend = new TreeMap<>();
        List<int[]> noSave = new ArrayList<>();
        List<Line> rows = new ArrayList<>();
        List<List<String>> entry = new ArrayList<>();
        List<Object[]> touches = new ArrayList<>();

        byte[] bytes() throws IOException {
            // The first row sets the width, so a scene needs at least one row. A shorter later row
            // throws at charAt and a longer one is cut.
            int w = rows.get(0).get(1).length();
            int h = rows.size();
            short[] tiles = new short[w * h];
            byte[] walls = new byte[w * h];
            for (int y = 0; y < h; y++) {
                String cells = rows.get(y).get(1);
                for (int x = 0; x < w; x++) {
                    // A character missing from the legend gives null here, so every map character
                    // needs a tile line.
                    int[] v = legend.get(cells.charAt(x));
                    // Tiles are stored row by row: with w 20, tile (3, 2) is index 43.
                    tiles[y * w + x] = (short) v[0];
                    walls[y * w + x] = (byte) v[1];
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(w);
            out.writeShort(h);
            // With no tileset line this is null and writeUTF throws.
            out.writeUTF(tileset);
            for (short t : tiles) {
                out.writeShort(t);
            }
            // All tiles come first, then all walls, in the order the layout above fixes.
            out.write(walls);
            out.writeByte(canSave ? 1 : 0);
            out.writeShort(noSave.size());
            for (int[] p : noSave) {
                out.writeShort(p[0]);
                out.writeShort(p[1]);
            }
            writeRow(out, entry);
            out.writeShort(touches.size());
            for (Object[] t : touches) {
                @SuppressWarnings("unchecked")
                List<List<String>> s = (List<List<String>>) t[2];
                out.writeShort((Integer) t[0]);
                out.writeShort((Integer) t[1]);
                writeRow(out, s);
            }
            return bytes.toByteArray();
        }
    }

    // ---------------------------------------------------------------- effects

    /**
     * effects.txt:
     *   sprite ID FRAMES          effect sprite "effect_ID" (an entry of /effect.bin, art.txt) cut
     *                             into FRAMES equal columns
     *   [anim N side S anchor A]  battle animation N; S 0: placed on the target, 1: on the screen;
     *                             A 0: target's middle / lower area's centre, 1: target's feet /
     *                             the point 88,173
     *   step VALUE [E,F,X,Y,L ...] one frame of animation N: VALUE > 0 starts that screen mode,
     *                             < 0 plays that shake on enemy targets; then the sprites drawn:
     *                             effect id, frame, x, y (offsets), layer (0 topmost ... 4)
     *   step VALUE =K             draws the same sprites as step K (counted from 0)
     * /animation.bin: short maxEffectId; short count; count x { byte id; byte frames };
     *   short maxAnim; for anim 1..maxAnim: short parts; parts x { short len; byte[len] }
     *   (part 0: side, anchor, the step values; part 1+k: step k's sprites, 5 bytes each, or one
     *   byte naming another step).
     */
    static void buildEffects() throws IOException {
        TreeMap<Integer, Integer> sprites = new TreeMap<>();
        TreeMap<Integer, List<byte[]>> anims = new TreeMap<>();
        List<byte[]> parts = null;
        ByteArrayOutputStream head = null;
        for (Line line : readLines("effects.txt")) {
            List<String> h = header(line);
            if (h != null) {
                parts = new ArrayList<>();
                head = new ByteArrayOutputStream();
                // Tokens 3 and 5 are fixed positions in "[anim N side S anchor A]"; the words side
                // and anchor are not checked. write keeps only the low byte.
                head.write(Integer.parseInt(h.get(3)));
                head.write(Integer.parseInt(h.get(5)));
                // This is a placeholder for part 0, filled after each step. An anim with no step
                // keeps null, and writing it fails at part.length.
                parts.add(null);
                // A repeated anim id replaces the earlier one.
                anims.put(Integer.parseInt(h.get(1)), parts);
            } else if (line.get(0).equals("sprite")) {
                sprites.put(line.num(1), line.num(2));
            } else if (line.get(0).equals("step")) {
                // A step needs an [anim] header before it, or head is null. The value is stored as
                // one byte, so -2 becomes 0xFE.
                head.write(line.num(1));
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (int i = 2; i < line.size(); i++) {
                    String t = line.get(i);
                    if (t.startsWith("=")) {
                        // "=K" makes a 1-byte part, which tells it apart from the 5-byte sprite
                        // lists.
                        data.write(Integer.parseInt(t.substring(1)));
                    } else {
                        for (int v : numberList(t)) {
                            // Each number keeps only its low byte, so an offset of -4 becomes
                            // 0xFC.
                            data.write(v);
                        }
                    }
                }
                parts.add(data.toByteArray());
                // part 0 is rewritten after each step so it always holds every step value
                parts.set(0, head.toByteArray());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // This is the largest id, not the count. Ids and frame counts above 255 keep only their
        // low 8 bits.
        out.writeShort(sprites.isEmpty() ? 0 : sprites.lastKey());
        out.writeShort(sprites.size());
        for (Map.Entry<Integer, Integer> e : sprites.entrySet()) {
            out.writeByte(e.getKey());
            out.writeByte(e.getValue());
        }
        int maxAnim = anims.isEmpty() ? 0 : anims.lastKey();
        out.writeShort(maxAnim);
        // Anims are written for every id from 1 to the largest, so ids 0 and below are dropped and
        // gaps get a placeholder.
        for (int a = 1; a <= maxAnim; a++) {
            List<byte[]> p = anims.get(a);
            if (p == null) {
                // an unused id: no steps
                out.writeShort(1);
                // The placeholder is one part, 2 bytes long: side 0, anchor 0 and no step values.
                out.writeShort(2);
                out.write(new byte[] {0, 0});
                continue;
            }
            out.writeShort(p.size());
            for (byte[] part : p) {
                out.writeShort(part.length);
                out.write(part);
            }
        }
        writeFile("animation.bin", bytes.toByteArray());
    }
}
