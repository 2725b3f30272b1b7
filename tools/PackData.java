// PackData: writes the game's data files from the readable sources in src/main/data.
//   java tools/PackData.java <inDir> <outDir>
// lang.txt      -> lang.dat: line N is text N; "\n" in a line becomes a newline.
// images.txt    -> resource0.pak: "name width height colour(hex)" per line, each written as a
//                  solid-colour PNG; 0.mid (title) and 5.mid (level music) are added.
// maps/N.txt    -> resource1.pak entry N.map. A map file has a tile grid between the lines "grid"
//                  and "end", one character per cell, then one object per line: "type field ..."
//                  (shorts; the last is the difficulty filter, 0 = always). Outside the grid "#"
//                  starts a comment. Grid characters (TILES lists them all): "." 0 floor, "," 1 floor,
//                  "#" 2 wall, "%" 3 wall, "4".."9" 4..9, "S" 12 stone, "_" 15 switch, "=" 25 and
//                  "X" 26 (lowered and raised floor), "~" 27 water.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public class PackData {
    /** Character of each tile id 0..47 in a map grid; id 31 ('?') has no image and is refused. */
    static final String TILES = ".,#%456789ABSCD_EFGHIJKLM=X~NOP?QRTUVWYZabcdefgh";
    /** Shorts per object of each type (types 0..15), written into every map. */
    static final int[] FIELDS = {4, 5, 5, 3, 5, 9, 4, 5, 3, 4, 5, 4, 4, 7, 7, 3};

    public static void main(String[] args) throws Exception {
        Path in = Paths.get(args[0]), out = Paths.get(args[1]);
        Files.createDirectories(out);
        Files.write(out.resolve("lang.dat"), texts(in.resolve("lang.txt")));
        Map<String, byte[]> res0 = new LinkedHashMap<>();
        for (String line : lines(in.resolve("images.txt"))) {
            String[] f = line.split("\\s+");
            res0.put(f[0], png(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3], 16)));
        }
        res0.put("0.mid", midi(60, 64, 67, 72));
        res0.put("5.mid", midi(57, 60, 64));
        Files.write(out.resolve("resource0.pak"), pack(res0));
        Map<String, byte[]> res1 = new LinkedHashMap<>();
        try (Stream<Path> maps = Files.list(in.resolve("maps"))) {
            for (Path p : maps.sorted().collect(Collectors.toList())) {
                String name = p.getFileName().toString();
                if (name.endsWith(".txt")) {
                    res1.put(name.replace(".txt", ".map"), map(p));
                }
            }
        }
        Files.write(out.resolve("resource1.pak"), pack(res1));
    }

    /** The lines of a source file without comments ("#" to the end) and blank lines. */
    static List<String> lines(Path p) throws IOException {
        return clean(Files.readAllLines(p, StandardCharsets.UTF_8));
    }

    static List<String> clean(List<String> lines) {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            int hash = line.indexOf('#');
            line = (hash < 0 ? line : line.substring(0, hash)).trim();
            if (!line.isEmpty()) {
                result.add(line);
            }
        }
        return result;
    }

    /** int count, then each text as writeUTF. */
    static byte[] texts(Path p) throws IOException {
        List<String> all = Files.readAllLines(p, StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(all.size());
        for (String text : all) {
            out.writeUTF(text.replace("\\n", "\n"));
        }
        return bytes.toByteArray();
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A format-0 standard MIDI file playing the notes one after another, a quarter note each. */
    static byte[] midi(int... notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int note : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 0x50, 0x60, (byte) 0x80, (byte) note, 0x40});
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        return bytes.toByteArray();
    }

    /** Width, height, the columns of tile bytes, the size table, then the objects. */
    static byte[] map(Path p) throws IOException {
        List<String> all = Files.readAllLines(p, StandardCharsets.UTF_8);
        int start = all.indexOf("grid"), end = all.indexOf("end");
        if (start < 0 || end < start + 2) {
            throw new IOException(p + ": no grid ... end block");
        }
        List<String> rows = new ArrayList<>();
        for (String row : all.subList(start + 1, end)) {
            rows.add(row.stripTrailing());
        }
        int width = rows.get(0).length(), height = rows.size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(width);
        out.writeInt(height);
        for (int col = 0; col < width; col++) {
            for (String row : rows) {
                int tile = row.length() == width ? TILES.indexOf(row.charAt(col)) : -1;
                if (tile < 0 || tile == 31) {
                    throw new IOException(p + ": bad grid row \"" + row + "\"");
                }
                out.writeByte(tile);
            }
        }
        out.writeInt(FIELDS.length);
        for (int count : FIELDS) {
            out.writeInt(count);
        }
        List<String> objects = clean(all.subList(end + 1, all.size()));
        out.writeInt(objects.size());
        for (String line : objects) {
            String[] f = line.split("\\s+");
            int type = Integer.parseInt(f[0]);
            if (type < 0 || type >= FIELDS.length || f.length != FIELDS[type] + 1) {
                throw new IOException(p + ": bad object \"" + line + "\"");
            }
            out.writeByte(type);
            for (int i = 1; i < f.length; i++) {
                out.writeShort(Short.parseShort(f[i]));
            }
        }
        return bytes.toByteArray();
    }

    /** Header (base, count, then name, offset from base, size per entry), then the data. */
    static byte[] pack(Map<String, byte[]> entries) throws IOException {
        int base = 4;
        for (String name : entries.keySet()) {
            base += 2 + name.length() + 4 + 2;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(base);
        out.writeShort(entries.size());
        int offset = 0;
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            if (e.getValue().length > Short.MAX_VALUE) {
                throw new IOException(e.getKey() + " is too large");
            }
            out.writeUTF(e.getKey());
            out.writeInt(offset);
            out.writeShort(e.getValue().length);
            offset += e.getValue().length;
        }
        if (out.size() != base || base > Short.MAX_VALUE) {
            throw new IOException("bad pack header");
        }
        for (byte[] data : entries.values()) {
            out.write(data);
        }
        return bytes.toByteArray();
    }
}
