/*
 * Turns a manifest into binary resource files. run reads resources.txt one line at a time and
 * collects the byte arrays that entry builds for the current pack. It flushes them through
 * writePack when the next pack or image line arrives, or at end of file. Image lines write a solid
 * PNG straight away. Some entry kinds read further data files through text, level or numbers. The
 * static fields data, out and where are shared by every method, and where carries the current
 * manifest location so that main can prefix any error with it.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Builds the game's resource files from src/main/data/resources.txt.
 * Usage: java tools/Pack.java DATA_DIR OUT_DIR  (e.g. src/main/data target/classes)
 *
 * A packed file is: little-endian u16 count C, then C little-endian u32 offsets relative to the
 * start of the data (the first is 0, the last marks the end), then the data; N entries give C = N+1.
 * See the comments at the top of resources.txt for the manifest syntax.
 */
public class Pack {
  /**
   * A Fail carries a message that main prints on its own, without the exception class name, after
   * the location prefix.
   */
  static class Fail extends RuntimeException {
    Fail(String message) { super(message); }
  }

  static Path data;
  static Path out;
  /**
   * Holds "resources.txt:N: " while line N is handled, so a Fail thrown from a nested helper still
   * reports the manifest line it came from.
   */
  static String where = "";

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: java tools/Pack.java DATA_DIR OUT_DIR");
      System.exit(2);
    }
    // Set before any image class is used, so that BufferedImage and ImageIO work without a
    // display.
    System.setProperty("java.awt.headless", "true");
    data = Path.of(args[0]);
    out = Path.of(args[1]);
    try {
      run();
    } catch (Exception e) {
      // A Fail shows only its message; any other exception is shown through toString, which gives
      // its class and message.
      System.err.println("Pack: error: " + where + (e instanceof Fail ? e.getMessage() : e));
      System.exit(1);
    }
  }

  static void run() throws Exception {
    List<String> lines = readLines(data.resolve("resources.txt"));
    String packName = null;
    List<byte[]> entries = new ArrayList<>();
    for (int n = 0; n < lines.size(); n++) {
      where = "resources.txt:" + (n + 1) + ": ";
      String line = lines.get(n);
      int hash = line.indexOf('#');
      // A blank or comment-only line splits into a single empty string, which is why only w[0] is
      // tested for emptiness.
      String[] w = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
      if (w[0].isEmpty()) continue;
      // Both keywords close the open pack first. An image line between entries therefore ends the
      // pack, and any entries after it fail as outside a pack until the next pack line.
      if (w[0].equals("pack") || w[0].equals("image")) {
        if (packName != null) writePack(packName, entries);
        packName = null;
        entries = new ArrayList<>();
        if (w[0].equals("pack")) {
          args(w, 1);
          packName = w[1];
        } else {
          args(w, 3);
          writeImage(w[1], num(w[2], 1, 4096), num(w[3], 1, 4096));
        }
      } else if (packName == null) {
        throw new Fail("entry '" + w[0] + "' outside a pack");
      } else {
        entries.add(entry(w));
      }
    }
    where = "resources.txt: ";
    // No later line closes the final pack, so it is flushed here; a manifest with no pack line
    // writes no pack.
    if (packName != null) writePack(packName, entries);
  }

  static byte[] entry(String[] w) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    switch (w[0]) {
      case "empty": args(w, 0); break;
      case "text": args(w, 1); text(b, w[1]); break;
      // Accepting -128..255 lets values be written signed or unsigned, because only the low bits
      // are kept. For example, -1 and 255 both give 0xFF, and in shorts -1 and 65535 both give FF
      // FF.
      case "bytes": args(w, 1); for (int v : numbers(w[1], -128, 255)) b.write(v); break;
      case "shorts": args(w, 1); for (int v : numbers(w[1], -32768, 65535)) le(b, v, 2); break;
      case "wav": {
        args(w, 0);
        int samples = 800; // 0.1 s at 8 kHz, 8-bit mono; 8-bit PCM silence is 128
        // The RIFF size 36 + samples covers "WAVE" (4), the fmt chunk header and body (8 + 16) and
        // the data chunk header (8), plus the samples.
        b.writeBytes("RIFF".getBytes()); le(b, 36 + samples, 4); b.writeBytes("WAVEfmt ".getBytes());
        // These are the fmt fields in order: chunk size 16, PCM format 1, 1 channel, 8000 Hz, 8000
        // bytes a second, block align 1 and 8 bits a sample.
        le(b, 16, 4); le(b, 1, 2); le(b, 1, 2); le(b, 8000, 4); le(b, 8000, 4); le(b, 1, 2); le(b, 8, 2);
        b.writeBytes("data".getBytes()); le(b, samples, 4);
        for (int i = 0; i < samples; i++) b.write(128);
        break;
      }
      case "midi":
        args(w, 0); // format 0, one track, 96 ticks a quarter; track: delta 96, end of track
        b.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0});
        break;
      case "amr":
        args(w, 0); // AMR-NB storage format; 0x7C is a NO_DATA frame (20 ms each)
        b.writeBytes("#!AMR\n".getBytes());
        for (int i = 0; i < 5; i++) b.write(0x7C);
        break;
      case "sheet": { // read by SpriteSheet.loadData
        args(w, 1);
        int groups = num(w[1], 0, 32767);
        b.writeBytes(new byte[6]); // skipped
        le(b, 0, 2); le(b, 0, 2); le(b, groups, 2); // frames, parts, groups
        // Each group takes 4 bytes of record and 4 trailing bytes. For groups = 2 the entry is 6 +
        // 6 + 16 + 4 = 32 bytes in total.
        b.writeBytes(new byte[groups * 4 + groups * 4]); // group records (0 parts), trailing bytes
        le(b, 0, 2); le(b, 0, 2); // boxes, pieces; no palettes or pixels without frames
        break;
      }
      case "texture": { // read by TextureLoader.parseHeader: 8 bits a pixel, one colour a palette
        args(w, 3);
        int width = num(w[1], 1, 32767), height = num(w[2], 1, 32767), palettes = num(w[3], 1, 255);
        int pixels = width * height;
        // The pixel count is stored halved in a u16, so it must be even and pixels / 2 at most
        // 65535. For example, 16x16 gives 256 pixels, stored as 128.
        if (pixels % 2 != 0 || pixels / 2 > 65535) throw new Fail("texture W*H must be even and at most 131070");
        le(b, pixels / 2, 2); le(b, width, 2); le(b, height, 2); b.write(palettes);
        // High byte 8 with low byte 0 gives 0x0800, which is written as the bytes 00 08.
        le(b, (8 << 8) | (1 - 1), 2);
        for (int p = 0; p < palettes; p++) {
          // v stays within 64..255. The expression packs 5, 6 and 5 bits of that grey. For
          // example, p = 0 gives v = 64 and the value 0x4208, and p = 10 wraps to 64 + 200 % 192 =
          // 72.
          int v = 64 + (p * 20) % 192; // a different grey for each palette, as RGB565
          le(b, (v >> 3) << 11 | (v >> 2) << 5 | (v >> 3), 2);
        }
        b.writeBytes(new byte[pixels]); // every pixel is colour 0
        break;
      }
      case "level": args(w, 1); level(b, w[1]); break;
      default: throw new Fail("unknown entry '" + w[0] + "'");
    }
    return b.toByteArray();
  }

  /** Lines "NNN text" with contiguous indices from 000; each string in UTF-8 plus a 0 byte. */
  static void text(ByteArrayOutputStream b, String file) throws Exception {
    List<String> lines = readLines(data.resolve(file));
    int expected = 0;
    for (int n = 0; n < lines.size(); n++) {
      String line = lines.get(n), at = file + ":" + (n + 1) + ": ";
      if (line.isBlank() || line.startsWith("#")) continue;
      // The index needs at least three digits, and the text after one space is optional, so a line
      // such as "007" gives an empty string.
      Matcher m = Pattern.compile("(\\d{3,})(?: (.*))?").matcher(line);
      if (!m.matches()) throw new Fail(at + "expected 'NNN text'");
      // The post-increment advances expected even when the check fails, hence expected - 1 in the
      // message.
      if (Integer.parseInt(m.group(1)) != expected++) {
        throw new Fail(at + "index " + m.group(1) + " where " + String.format("%03d", expected - 1) + " was expected");
      }
      StringBuilder s = new StringBuilder();
      String raw = m.group(2) == null ? "" : m.group(2);
      for (int i = 0; i < raw.length(); i++) {
        char c = raw.charAt(i);
        if (c == '\\') {
          // A backslash at the end of the line reads as ' ' and so falls through to the bad-escape
          // error.
          char e = ++i < raw.length() ? raw.charAt(i) : ' ';
          if (e == 'n') s.append('\n');
          else if (e == 's') s.append(' ');
          else if (e == '\\') s.append('\\');
          else throw new Fail(at + "bad escape (only \\n, \\s and \\\\ are known)");
        } else if (c == 0) {
          throw new Fail(at + "NUL character in text");
        } else {
          s.append(c);
        }
      }
      b.writeBytes(s.toString().getBytes(StandardCharsets.UTF_8));
      b.write(0);
    }
    // b holds only this table, because entry creates a new buffer for each entry.
    if (expected == 0) throw new Fail(file + ": no strings");
    // GolfCanvas keeps text positions as 16-bit values
    if (b.size() > 65535) throw new Fail(file + ": text table is " + b.size() + " bytes, over 65535");
  }

  /**
   * A hole for RaceScene.loadHoleData from a source in yards (see levels/*.txt): shorts cols, rows,
   * cell, originX, originY, 3 tees, pin, 5 waypoints (world units), (cols+1)*(rows+1) vertex heights
   * (rows from the south), then cols*rows terrain bytes (rows from the south).
   */
  static void level(ByteArrayOutputStream b, String file) throws Exception {
    List<String> lines = readLines(data.resolve(file));
    Map<String, double[]> keys = new HashMap<>();
    List<double[]> hills = new ArrayList<>();
    List<String> map = new ArrayList<>();
    boolean inMap = false;
    for (int n = 0; n < lines.size(); n++) {
      String at = file + ":" + (n + 1) + ": ", line = lines.get(n).trim();
      // Lines are trimmed, so indented rows are accepted. Blank lines between rows are skipped,
      // and every row must match the width of the first.
      if (inMap) { // rows run to the end of the file; '#' is out of bounds here, not a comment
        if (line.isEmpty()) continue;
        if (!line.matches("[.trRbgw#]+")) throw new Fail(at + "map row with a character other than . t r R b g w #");
        if (!map.isEmpty() && line.length() != map.get(0).length()) throw new Fail(at + "map rows differ in length");
        map.add(line);
        continue;
      }
      int hash = line.indexOf('#');
      String[] w = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
      if (w[0].isEmpty()) continue;
      // Gives how many numbers each key takes; "map" takes none and switches to reading rows.
      int count = switch (w[0]) {
        case "cell" -> 1; case "origin", "pin", "slope" -> 2; case "hill" -> 4; case "tees" -> 6;
        case "waypoints" -> 10; case "map" -> 0;
        default -> throw new Fail(at + "unknown key '" + w[0] + "'");
      };
      if (w.length != count + 1) throw new Fail(at + "'" + w[0] + "' takes " + count + " number(s)");
      if (w[0].equals("map")) { inMap = true; continue; }
      double[] v = new double[count];
      for (int i = 0; i < count; i++) {
        try {
          v[i] = Double.parseDouble(w[i + 1]);
        } catch (NumberFormatException e) {
          throw new Fail(at + "'" + w[i + 1] + "' is not a number");
        }
      }
      // hill may appear any number of times, while every other key may appear only once.
      if (w[0].equals("hill")) hills.add(v);
      else if (keys.put(w[0], v) != null) throw new Fail(at + "'" + w[0] + "' given twice");
    }
    for (String k : new String[] {"cell", "origin", "tees", "pin", "waypoints", "slope"}) {
      if (!keys.containsKey(k)) throw new Fail(file + ": no '" + k + "' line");
    }
    if (map.isEmpty()) throw new Fail(file + ": no map rows");
    // cell is converted to world units, so 10 yards becomes 1000. It is rounded to the nearest
    // hundredth of a yard and range-checked by world.
    int cols = map.get(0).length(), rows = map.size(), cell = world(file + ": cell", keys.get("cell")[0]);
    double[] o = keys.get("origin"), tees = keys.get("tees"), pin = keys.get("pin"), s = keys.get("slope");
    if (cell < 100) throw new Fail(file + ": cell is under 1 yard");
    // These results are thrown away; the calls only check that the far corner of the map stays
    // within the world range.
    world(file + ": map east edge", o[0] + cols * cell / 100.0); world(file + ": map north edge", o[1] + rows * cell / 100.0);
    le(b, cols, 2); le(b, rows, 2); le(b, cell, 2);
    // Ten points are written in a fixed order: origin, tees 0 to 2, pin, then waypoints 0 to 4.
    // The names in the loop below depend on this order.
    List<double[]> points = new ArrayList<>(List.of(o, new double[] {tees[0], tees[1]}, new double[] {tees[2], tees[3]},
        new double[] {tees[4], tees[5]}, pin));
    double[] wp = keys.get("waypoints");
    for (int i = 0; i < 10; i += 2) points.add(new double[] {wp[i], wp[i + 1]});
    StringBuilder yards = new StringBuilder();
    for (int i = 0; i < points.size(); i++) {
      double[] p = points.get(i);
      String name = i == 0 ? "origin" : i <= 3 ? "tee " + (i - 1) : i == 4 ? "pin" : "waypoint " + (i - 5);
      le(b, world(file + ": " + name, p[0]), 2); le(b, world(file + ": " + name, p[1]), 2);
      if (i == 0) continue;
      // Finds the cell holding the point. For example, origin (0, 0), cell 1000 and point (25, 5)
      // give c = floor(2500 / 1000) = 2 and r = 0. Rows count from the south, while the list holds
      // source order, hence rows - 1 - r.
      int c = (int) Math.floor((p[0] - o[0]) * 100 / cell), r = (int) Math.floor((p[1] - o[1]) * 100 / cell);
      // A point off the map reads as ' ', which fails the tee and pin checks below.
      char t = c < 0 || r < 0 || c >= cols || r >= rows ? ' ' : map.get(rows - 1 - r).charAt(c);
      if (i <= 3 && t != 't' && t != '.') throw new Fail(file + ": tee " + (i - 1) + " is not on a 't' or '.' cell");
      if (i == 4 && t != 'g') throw new Fail(file + ": pin is not on a 'g' cell");
      // Builds "a/b/c", the straight distances in whole yards from tees 0, 1 and 2 to the pin, for
      // the summary line.
      if (i <= 3) yards.append(i > 1 ? "/" : "").append(Math.round(Math.hypot(p[0] - pin[0], p[1] - pin[1])));
    }
    for (int r = 0; r <= rows; r++) {
      for (int c = 0; c <= cols; c++) {
        // The base height is a plane that rises s[0] yards for each 100 yards east and s[1] for
        // each 100 yards north.
        double x = o[0] + c * cell / 100.0, y = o[1] + r * cell / 100.0, h = (s[0] * x + s[1] * y) / 100;
        for (double[] hl : hills) {
          double d = Math.hypot(x - hl[0], y - hl[1]);
          // Each hill adds a cosine bump of height hl[3] at its centre, falling to 0 at radius
          // hl[2]. At half the radius the bump adds hl[3] / 2.
          if (d < hl[2]) h += hl[3] * (1 + Math.cos(Math.PI * d / hl[2])) / 2;
        }
        le(b, world(file + ": height at " + x + " " + y, h), 2);
      }
    }
    // Indexed by position in "t.rRbgw#", so 't' and '.' both give type 0, and 'w' and '#' both
    // give type 5.
    int[] type = {0, 0, 1, 2, 3, 4, 5, 5}; // of t . r R b g w #
    for (int r = rows - 1; r >= 0; r--) { // the last source line is the south row 0
      for (char t : map.get(r).toCharArray()) b.write(type["t.rRbgw#".indexOf(t)]);
    }
    System.out.println("Pack: " + file + ": " + cols + "x" + rows + " cells, tees " + yards + " yards to the pin");
  }

  /** Yards to world units (1/100 yard), within -32000..32000. */
  static int world(String what, double yards) {
    // Rounds to the nearest hundredth of a yard. For example, 1.234 yards becomes 123 and -0.005
    // becomes 0.
    long v = Math.round(yards * 100);
    if (v < -32000 || v > 32000) throw new Fail(what + " " + String.format("%.2f", yards) + " yards is outside -320..320");
    return (int) v;
  }

  /** Whitespace-separated integers, '#' to end of line a comment. */
  static List<Integer> numbers(String file, int min, int max) throws Exception {
    List<Integer> values = new ArrayList<>();
    List<String> lines = readLines(data.resolve(file));
    for (int n = 0; n < lines.size(); n++) {
      String line = lines.get(n);
      int hash = line.indexOf('#');
      for (String t : (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+")) {
        if (t.isEmpty()) continue;
        try {
          values.add(num(t, min, max));
        } catch (Fail e) {
          throw new Fail(file + ":" + (n + 1) + ": " + e.getMessage());
        }
      }
    }
    return values;
  }

  static void writePack(String name, List<byte[]> entries) throws Exception {
    if (entries.isEmpty()) throw new Fail("pack " + name + " has no entries");
    // The count stored is entries + 1 and must fit the u16 header.
    if (entries.size() + 1 > 65535) throw new Fail("pack " + name + " has too many entries");
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    le(b, entries.size() + 1, 2);
    int offset = 0;
    le(b, 0, 4);
    // Offsets are running totals of the entry lengths. For example, lengths 3, 0 and 5 give
    // offsets 0, 3, 3 and 8 after a header of 2 + 4 * 4 = 18 bytes.
    for (byte[] e : entries) le(b, offset += e.length, 4);
    for (byte[] e : entries) b.writeBytes(e);
    Path file = target(name);
    Files.write(file, b.toByteArray());
    System.out.println("Pack: " + file + " (" + entries.size() + " entries, " + b.size() + " bytes)");
  }

  static void writeImage(String name, int width, int height) throws Exception {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) image.setRGB(x, y, 0x1E4620); // plain dark green
    }
    Path file = target(name);
    if (!ImageIO.write(image, "png", file.toFile())) throw new Fail("no PNG writer");
    System.out.println("Pack: " + file + " (" + width + "x" + height + " PNG)");
  }

  static Path target(String name) throws Exception {
    String relative = name.startsWith("/") ? name.substring(1) : name;
    // A leading '/' is dropped, and any name containing ".." is refused, even inside a word such
    // as "a..b".
    if (relative.isEmpty() || relative.contains("..")) throw new Fail("bad resource name '" + name + "'");
    Path file = out.resolve(relative);
    Files.createDirectories(file.getParent());
    return file;
  }

  static List<String> readLines(Path file) throws Exception {
    if (!Files.isRegularFile(file)) throw new Fail("missing file " + file);
    List<String> lines;
    try {
      // With the strict UTF-8 decoder, malformed bytes raise a CharacterCodingException instead of
      // being replaced.
      lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
    } catch (java.nio.charset.CharacterCodingException e) {
      throw new Fail(file + " is not valid UTF-8");
    }
    // Drops a leading byte order mark, so the first keyword or index on the line still matches.
    if (!lines.isEmpty() && lines.get(0).startsWith("\uFEFF")) lines.set(0, lines.get(0).substring(1));
    return lines;
  }

  static int num(String s, int min, int max) {
    int v;
    try {
      v = Integer.parseInt(s);
    } catch (NumberFormatException e) {
      throw new Fail("'" + s + "' is not a number");
    }
    if (v < min || v > max) throw new Fail(v + " is outside " + min + ".." + max);
    return v;
  }

  static void args(String[] w, int count) {
    if (w.length != count + 1) throw new Fail("'" + w[0] + "' takes " + count + " argument(s)");
  }

  static void le(ByteArrayOutputStream b, int value, int size) {
    // Writes the low byte first. write keeps only the low 8 bits, and >> copies the sign, so -2
    // with size 2 gives FE FF and 0x1234 gives 34 12.
    for (int i = 0; i < size; i++) b.write(value >> (8 * i));
  }
}
