import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the resource packs (/rN.xdf) that app.game.ResourceLoader reads, from readable sources.
 * Usage: java tools/PackWriter.java PACKS_DIR OUT_DIR
 * Each PACKS_DIR/rN.txt becomes OUT_DIR/rN.xdf. One entry a line ('#' starts a comment):
 *   NAME png W H                 blank (transparent) W x H PNG, stored stripped (type 3)
 *   NAME sprite F A [x,y,w,h].. [x,y]..  SPRX placeholder: 1 quad (0,0,16,16), F frames, A anims (2 steps of frame 0);
 *                                every frame has the colliders x,y,w,h given (default two of 0,0,16,16)
 *                                and the anchors x,y given (default one at 0,0); stored raw (type 0)
 *   NAME wav                     silent 8 kHz 8-bit mono PCM WAV (80 samples), stored raw (type 0)
 *   NAME mid                     empty format-0 MIDI, stored stripped (type 2)
 *   NAME data FILE [FILE]..      the FILEs (relative to PACKS_DIR) in the data text form below, one after
 *                                another, stored raw (type 0)
 * Data text form, big-endian as java.io.DataOutputStream writes it: a letter sets the kind of the values after it:
 *   i = int, s = short, b = byte, z = boolean (1/0 or true/false), u = writeUTF string ("..." with \" \\ \n);
 *   numbers may be decimal, negative or 0x hex; '#' starts a comment. Example: i 5 s 1 2 3 b 1 z 0 u "text"
 */
public class PackWriter {
    static final Pattern TOKEN = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|#.*|\\S+");
    static final Pattern ESCAPE = Pattern.compile("\\\\(.)");

    /** One index entry: its name, type byte, the bytes stored in the pack and the size of the rebuilt file. */
    record Entry(String name, int type, byte[] stored, int size) {}

    public static void main(String[] args) throws Exception {
        File src = new File(args[0]), out = new File(args[1]);
        out.mkdirs();
        File[] lists = src.listFiles((d, n) -> n.matches("r\\d+\\.txt"));
        Arrays.sort(lists);
        for (File list : lists) {
            String pack = list.getName().replace(".txt", ".xdf");
            Files.write(new File(out, pack).toPath(), pack(list, src));
            System.out.println("PackWriter: " + pack);
        }
    }

    static List<String> tokens(String line) {
        List<String> ret = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            if (!m.group().startsWith("#")) ret.add(m.group());
        }
        return ret;
    }

    /** One pack: header, index sorted by String.hashCode() (signed), entries back to back in index order. */
    static byte[] pack(File list, File src) throws Exception {
        List<Entry> entries = new ArrayList<>();
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
            List<String> t = tokens(line);
            if (t.isEmpty()) continue;
            try {
                entries.add(entry(t, src));
            } catch (RuntimeException e) {
                throw new IOException(list + ": bad line: " + line, e);
            }
        }
        entries.sort(Comparator.comparingInt(e -> e.name().hashCode()));
        for (int i = 1; i < entries.size(); i++) {
            if (entries.get(i).name().hashCode() == entries.get(i - 1).name().hashCode())
                throw new IOException(list + ": same hash: " + entries.get(i - 1).name() + ", " + entries.get(i).name());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeUTF("XDF");
        o.writeInt(0x100);
        o.writeInt(entries.size());
        o.writeInt(0);
        int pos = 17 + 13 * entries.size();
        for (Entry e : entries) {
            o.writeInt(e.name().hashCode());
            o.writeInt(e.size());
            o.writeInt(pos);
            o.writeByte(e.type());
            pos += e.stored().length;
        }
        for (Entry e : entries) o.write(e.stored());
        return bytes.toByteArray();
    }

    static Entry entry(List<String> t, File src) throws IOException {
        String name = t.get(0), kind = t.get(1);
        switch (kind) {
            case "png": return png(name, Integer.parseInt(t.get(2)), Integer.parseInt(t.get(3)));
            case "sprite": return raw(name, sprite(t));
            case "wav": return raw(name, wav());
            case "mid": return new Entry(name, 2, Arrays.copyOfRange(mid(), 8, mid().length), mid().length);
            case "data": {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (String file : t.subList(2, t.size())) all.write(data(new File(src, file)));
                return raw(name, all.toByteArray());
            }
            default: throw new IllegalArgumentException("unknown kind " + kind);
        }
    }

    static Entry raw(String name, byte[] b) {
        return new Entry(name, 0, b, b.length);
    }

    /** A blank RGBA PNG, kept as the reader rebuilds it: IHDR data + CRC, one IDAT, no PLTE/tRNS. */
    static Entry png(String name, int w, int h) throws IOException {
        byte[] ihdr = be(o -> { o.writeInt(w); o.writeInt(h); o.write(new byte[]{8, 6, 0, 0, 0}); });
        Deflater d = new Deflater();
        d.setInput(new byte[(w * 4 + 1) * h]); // filter 0 + transparent black pixels, per row
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        byte[] idat = z.toByteArray();
        byte[] stored = be(o -> {
            o.writeShort(1);
            o.writeByte(0);
            o.write(ihdr);
            o.writeInt(crc("IHDR", ihdr));
            o.writeInt(idat.length);
            o.write(idat);
            o.writeInt(crc("IDAT", idat));
        });
        int size = 8 + 8 + 13 + 4 + 12 + idat.length + 12; // signature, IHDR, IDAT, IEND
        return new Entry(name, 3, stored, size);
    }

    static int crc(String tag, byte[] data) {
        CRC32 c = new CRC32();
        c.update(tag.getBytes(StandardCharsets.US_ASCII));
        c.update(data);
        return (int) c.getValue();
    }

    static byte[] sprite(List<String> t) throws IOException {
        int frames = Integer.parseInt(t.get(2)), anims = Integer.parseInt(t.get(3));
        List<int[]> boxes = new ArrayList<>(), anchors = new ArrayList<>();
        for (String s : t.subList(4, t.size())) {
            String[] p = s.split(",");
            int[] v = new int[p.length];
            for (int i = 0; i < p.length; i++) v[i] = Integer.parseInt(p[i]);
            if (v.length == 4) boxes.add(v);
            else if (v.length == 2) anchors.add(v);
            else throw new IllegalArgumentException(s);
        }
        if (boxes.isEmpty()) { boxes.add(new int[]{0, 0, 16, 16}); boxes.add(new int[]{0, 0, 16, 16}); }
        if (anchors.isEmpty()) anchors.add(new int[]{0, 0});
        return be(o -> {
            o.writeInt(0x53505258);
            o.writeByte(0x21);
            o.writeByte(0x01);
            o.writeInt(1);
            ints(o, 0, 0, 16, 16);
            o.writeInt(frames);
            for (int f = 0; f < frames; f++) {
                ints(o, 1, boxes.size(), anchors.size());
                ints(o, 0, 16, 0, 16); // top, bottom, left, right
                ints(o, 0, 0, 0, 0);   // block: quad 0 at (0,0), transform 0
                for (int[] b : boxes) ints(o, b);
                for (int[] a : anchors) ints(o, a);
            }
            o.writeInt(anims);
            for (int a = 0; a < anims; a++) {
                o.writeInt(2);      // steps
                o.writeByte(0);     // single values
                ints(o, 0, 0, 0);   // anim id 0, frames 0, 0
            }
        });
    }

    static byte[] wav() throws IOException {
        return be(o -> {
            o.writeBytes("RIFF");
            o.writeInt(Integer.reverseBytes(36 + 80));
            o.writeBytes("WAVEfmt ");
            o.writeInt(Integer.reverseBytes(16));
            o.writeShort(Short.reverseBytes((short) 1));     // PCM
            o.writeShort(Short.reverseBytes((short) 1));     // mono
            o.writeInt(Integer.reverseBytes(8000));          // sample rate
            o.writeInt(Integer.reverseBytes(8000));          // byte rate
            o.writeShort(Short.reverseBytes((short) 1));     // block align
            o.writeShort(Short.reverseBytes((short) 8));     // bits
            o.writeBytes("data");
            o.writeInt(Integer.reverseBytes(80));
            for (int i = 0; i < 80; i++) o.writeByte(0x80);
        });
    }

    static byte[] mid() throws IOException {
        return be(o -> {
            o.writeBytes("MThd");
            ints(o, 6);
            o.writeShort(0);    // format 0
            o.writeShort(1);    // one track
            o.writeShort(96);   // ticks per quarter note
            o.writeBytes("MTrk");
            ints(o, 4, 0x00FF2F00); // end of track
        });
    }

    static byte[] data(File file) throws IOException {
        List<String> t = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) t.addAll(tokens(line));
        return be(o -> {
            char kind = 0;
            for (String s : t) {
                if (s.length() == 1 && "isbzu".indexOf(s.charAt(0)) >= 0) { kind = s.charAt(0); continue; }
                switch (kind) {
                    case 'i': o.writeInt((int) (long) Long.decode(s)); break;
                    case 's': o.writeShort((int) (long) Long.decode(s)); break;
                    case 'b': o.writeByte((int) (long) Long.decode(s)); break;
                    case 'z': o.writeBoolean(s.equals("1") || s.equals("true"));
                        if (!s.matches("1|0|true|false")) throw new IllegalArgumentException(file + ": boolean " + s);
                        break;
                    case 'u': o.writeUTF(ESCAPE.matcher(s.substring(1, s.length() - 1)).replaceAll(
                            m -> m.group(1).equals("n") ? "\n" : Matcher.quoteReplacement(m.group(1)))); break;
                    default: throw new IllegalArgumentException(file + ": value before a kind letter: " + s);
                }
            }
        });
    }

    static void ints(DataOutputStream o, int... v) throws IOException {
        for (int x : v) o.writeInt(x);
    }

    interface Writer { void to(DataOutputStream o) throws IOException; }

    static byte[] be(Writer w) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        w.to(new DataOutputStream(b));
        return b.toByteArray();
    }
}
