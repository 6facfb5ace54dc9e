/*
 * Loads named media as byte arrays wrapped in MediaResource, either as separate files under a base
 * path or as entries in one packed XDF archive. In archive mode each call opens the stream and
 * reads the index on first use; later opens skip straight to the first entry. It then walks
 * forward to the wanted entries, rebuilds the headers the archive leaves out, and closes the
 * stream again. The stream only moves forward, so several entries are read in rising index order.
 * Any exception is logged, and the public load methods then return null.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ResourceLoader {
    private static final byte PNG_SIG[] = new byte[]{
            (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };

    private static final byte IHDR_CHUNK[] = new byte[]{
            0x00, 0x00, 0x00, 0x0D,
            0x49, 0x48, 0x44, 0x52
    };

    /**
     * Appended verbatim as the last 12 bytes of every rebuilt PNG.
     */
    private static final byte IEND_CHUNK[] = new byte[]{
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x49, (byte) 0x45, (byte) 0x4E, (byte) 0x44,
            (byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82
    };

    private static final byte TAG_IHDR[] = "IHDR".getBytes();
    private static final byte TAG_PLTE[] = "PLTE".getBytes();
    private static final byte TAG_TRNS[] = "tRNS".getBytes();
    private static final byte TAG_IDAT[] = "IDAT".getBytes();

    private static final byte RIFF_TAG[] = new byte[]{'R', 'I', 'F', 'F'};
    private static final byte WAVE_TAG[] = new byte[]{'W', 'A', 'V', 'E'};
    private static final byte FMT_TAG[] = new byte[]{'f', 'm', 't', ' '};
    private static final byte MTHD_TAG[] = new byte[]{'M', 'T', 'h', 'd'};
    private static final byte MIDI_HEADER_LEN[] = new byte[]{0x00, 0x00, 0x00, 0x06};

    /**
     * Index arrays hold one slot per archive entry and are filled together by readXdfIndex.
     * positions holds absolute stream offsets, and hashes must be in ascending order for the
     * binary search in findEntry.
     */
    private int entryCount;
    private int[] hashes;
    private int[] sizes;
    private int[] values;
    private int[] positions;
    private byte[] types;

    /**
     * The index is read once per loader and then reused; it stays false after a failed read, so
     * the next load tries again.
     */
    private boolean hasIndex;

    private DataInputStream input;
    private boolean usingXdf;
    private String basePath;

    /**
     * Process-wide switch checked in the constructor; when it is set, every new loader uses the
     * archive even if asked not to.
     */
    private static boolean preferXdf;

    public ResourceLoader(String path, boolean useXdf) {
        if (isPreferXdf()) {
            useXdf = true;
        }

        StringBuffer buf = new StringBuffer();
        if (path==null || path.length()==0)
            path = "";
        buf.append(path);

        // In archive mode the base path names the archive file itself, so "/snd" becomes
        // "/snd.xdf"; otherwise it is the folder that resolvePath prefixes.
        if (useXdf) {
            buf.append(".xdf");
        }

        basePath = buf.toString();
        buf = null;
        usingXdf = useXdf;
    }

    public MediaResource load(String name) {
        MediaResource ret = null;

        try {
            if (usesXdf()) {
                if (openXdfIndex()) {
                    ret = loadFromIndex(name);
                }
                // Closed after every call, so each load reopens the archive from the start.
                closeStream();
            } else {
                ret = loadSingle(resolvePath(name));
            }
        } catch (Exception e) {
            // Failures end here, including a missing resource whose stream cannot be read, and the
            // result stays null.
            Utils.logException(e);
            try { closeStream(); } catch (Exception ignored) { }
        }

        return ret;
    }

    public MediaResource[] loadAll(String[] names) {
        MediaResource[] ret = null;
        try {
            if (usesXdf()) {
                if (openXdfIndex()) {
                    ret = loadManyFromIndex(names);
                }
                closeStream();
            } else {
                int count = names.length;
                String[] paths = new String[count];
                
                for (int i = 0; i < count; ++i) {
                    paths[i] = resolvePath(names[i]);
                }

                // One failed file aborts the whole array, so loadAll returns null rather than a
                // partial result.
                ret = loadArray(paths);
            }
        } catch (Exception e) {
            Utils.logException(e);
            try { closeStream(); } catch (Exception ignored) { }
        }

        return ret;
    }

    private boolean usesXdf() {
        return usingXdf;
    }

    private boolean openXdfIndex() throws Exception {
        Object dummy = new Object();

        input = new DataInputStream(dummy.getClass().getResourceAsStream(basePath));
        if (!isIndexReady()) {
            hasIndex = readXdfIndex();
            return hasIndex;
        }

        // The first open reads the index and leaves the stream at entry 0's data. Later opens skip
        // that many bytes instead, which relies on entry 0 starting right after the index.
        skipFully(positions[0]);
        return true;
    }

    private void closeStream() throws Exception {
        if (input != null) {
            input.close();
            input = null;
        }
    }

    private boolean readXdfIndex() throws Exception {
        // Expected layout is the UTF string "XDF", int version 0x100, an entry count and one
        // ignored int, then 13 bytes per entry: hash, size, position and a type byte.
        String format = input.readUTF();
        if (!format.equals("XDF")) {
            return false;
        }

        int version = input.readInt();
        if (version != 0x100) {
            return false;
        }

        entryCount = input.readInt();
        input.readInt();

        hashes = new int[entryCount];
        sizes = new int[entryCount];
        values = new int[entryCount];
        positions = new int[entryCount];
        types = new byte[entryCount];

        for (int i = 0; i < entryCount; ++i) {
            hashes[i] = input.readInt();
            sizes[i] = input.readInt();
            positions[i] = input.readInt();
            types[i] = input.readByte();
        }

        return true;
    }

    private boolean isIndexReady() {
        return hasIndex;
    }

    private MediaResource loadFromIndex(String name) throws Exception {
        int id = hash(name);
        MediaResource ret = null;
        int idx = findEntry(id);

        if (idx != -1) {
            // The stream sits at positions[0], so skipping positions[idx] - positions[0] bytes
            // lands at the wanted entry.
            skipEntries(0, idx);
            byte[] bytes = readEntryData(idx);
            ret = new MediaResource(bytes, types[idx], values[idx]);
        }

        return ret;
    }

    private MediaResource[] loadManyFromIndex(String[] names) throws Exception {
        int count = names.length;
        MediaResource[] ret = new MediaResource[count];
        int id;

        // Each row pairs a caller slot with its entry index. The pass below only reads forward, so
        // it needs the rows in rising entry order after the sort; misses (-1) are skipped.
        int[][] ids = new int[count][2];
        for (int i = 0; i < count; ++i) {
            id = hash(names[i]);
            ids[i][1] = findEntry(id);
            ids[i][0] = i;
        }

        Utils.sortRowsByColumn(ids, 1, true);

        for (int i = 0; i < count; ++i) {
            if (ids[i][1] == -1) continue;
            if (i > 0 && ids[i][1] == ids[i - 1][1]) { // the same name again: its entry is read already
                ret[ids[i][0]] = ret[ids[i - 1][0]];
                continue;
            }

            // After reading entry k the stream is at entry k + 1, so the skip starts there; while
            // only misses have come before, it is still at entry 0. Example: sorted entries -1, 2,
            // 5 skip from 0 to 2, then from 3 to 5.
            int startId = (i == 0) ? 0 : (ids[i - 1][1] + 1);
            int nextId = ids[i][1];

            skipEntries(startId, nextId);
            byte[] bytes = readEntryData(nextId);
            MediaResource res = new MediaResource(bytes, types[nextId], values[nextId]);
            ret[ids[i][0]] = res;
        }

        ids = null;
        return ret;
    }

    public static int hash(String name) {
        // Keys are String.hashCode values, so two names with the same hash resolve to the same
        // entry.
        return name.hashCode();
    }

    private int findEntry(int id) {
        // The callers treat -1 as no entry with this hash.
        return Utils.binarySearch(hashes, id);
    }

    private void skipEntries(int fromIndex, int toIndex) throws Exception {
        // Negative indices are clamped to 0, and nothing is skipped unless toIndex is past
        // fromIndex.
        if (fromIndex < 0)
            fromIndex = 0;
        if (toIndex < 0)
            toIndex = 0;

        if (toIndex > fromIndex) {
            int offset = positions[toIndex] - positions[fromIndex];
            skipFully(offset);
        }
    }

    // skip may pass over fewer bytes than asked; readByte throws at the end of the stream
    private void skipFully(int count) throws IOException {
        while (count > 0) {
            int skipped = (int) input.skip(count);
            if (skipped <= 0) {
                input.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private byte[] readEntryData(int idx) throws Exception {
        byte[] bytes = null;

        if (idx >= 0) {
            // sizes holds the rebuilt length with headers included, and each writer fills the
            // array exactly; the bytes taken from the stream are fewer by the length of the
            // rebuilt headers.
            int size = sizes[idx];
            int type = types[idx];

            bytes = new byte[size];

            switch (type) {
                case 1: // wav
                    writeWav(input, bytes);
                    break;
                case 2: // midi
                    writeMidi(input, bytes);
                    break;
                case 3: // png
                    writePng(input, bytes);
                    break;
                default:
                    readRaw(input, bytes);
                    break;
            }
        }

        return bytes;
    }

    private void writePng(DataInputStream in, byte[] out) throws IOException {
        // Stored PNG form is a short IDAT chunk count, a flag byte (bit 0 for PLTE, bit 1 for
        // tRNS), then the chunks without signature or type tags. The signature, tags, IHDR length
        // and the closing IEND are written back here.
        short chunks = in.readShort();
        byte flags = in.readByte();

        int ihdrLen = 13;
        int plteLen = 0;
        int trnsLen = 0;

        boolean hasPLTE = ((flags & (byte) 0x01) != 0);
        boolean hasTRNS = ((flags & (byte) 0x02) != 0);

        int pos = 0;
        int len;

        // copy signature
        writeBytes(out, pos, PNG_SIG);
        pos += PNG_SIG.length;

        // copy IHDR
        writeInt(out, pos, ihdrLen);
        pos += 4;

        writeBytes(out, pos, TAG_IHDR);
        pos += 4;

        // IHDR data is 13 bytes plus a 4-byte CRC, copied straight from the stream.
        in.readFully(out, pos, ihdrLen + 4);
        pos += (ihdrLen + 4);

        // copy PLTE
        if (hasPLTE) {
            plteLen = in.readInt();

            writeInt(out, pos, plteLen);
            pos += 4;

            writeBytes(out, pos, TAG_PLTE);
            pos += 4;

            in.readFully(out, pos, plteLen + 4);
            pos += (plteLen + 4);
        }

        // copy tRNS
        if (hasTRNS) {
            trnsLen = in.readInt();

            writeInt(out, pos, trnsLen);
            pos += 4;

            writeBytes(out, pos, TAG_TRNS);
            pos += 4;

            in.readFully(out, pos, trnsLen + 4);
            pos += (trnsLen + 4);
        }

        // copy IDAT
        for (int i = 0; i < chunks; ++i) {
            // Each IDAT keeps its stored length, and its data and CRC follow.
            len = in.readInt();

            writeInt(out, pos, len);
            pos += 4;

            writeBytes(out, pos, TAG_IDAT);
            pos += 4;

            in.readFully(out, pos, len + 4);
            pos += (len + 4);
        }

        // Example: with no PLTE or tRNS and one 100-byte IDAT, the result is 8 + 25 + 112 + 12 =
        // 157 bytes, which must equal sizes[idx].
        writeBytes(out, pos, IEND_CHUNK);
    }

    private void writeWav(DataInputStream in, byte[] out) throws IOException {
        // Rebuilds a 16-byte header (RIFF tag, size, WAVE and fmt tags) and reads the rest. The
        // size field is the total minus 8, so a 1000-byte entry stores 992.
        int len = out.length;
        writeBytes(out, 0, RIFF_TAG);
        writeInt(out, 4, len - 8);
        writeBytes(out, 8, WAVE_TAG);
        writeBytes(out, 12, FMT_TAG);
        in.readFully(out, 16, len - 16);
    }

    private void writeMidi(DataInputStream in, byte[] out) throws IOException {
        int len = out.length;
        // Only the 8-byte MThd tag and header-length field are rebuilt; every other byte comes
        // from the stream.
        writeBytes(out, 0, MTHD_TAG);
        writeBytes(out, 4, MIDI_HEADER_LEN);
        in.readFully(out, 8, len - 8);
    }

    private void readRaw(DataInputStream in, byte[] out) throws IOException {
        in.readFully(out);
    }

    private void writeInt(byte[] a, int pos, int n) {
        // Writes n most significant byte first, the order PNG chunk lengths use.
        a[pos] = (byte) ((n >>> 24) & 255);
        a[pos + 1] = (byte) ((n >>> 16) & 255);
        a[pos + 2] = (byte) ((n >>> 8) & 255);
        a[pos + 3] = (byte) (n & 255);
    }

    private void writeBytes(byte[] a, int pos, byte[] b) {
        System.arraycopy(b, 0, a, pos, b.length);
    }

    private MediaResource loadSingle(String path) throws Exception {
        Object dummy = new Object();
        DataInputStream input = new DataInputStream(dummy.getClass().getResourceAsStream(path));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        // Reads in 1024-byte blocks until the end of the stream, since the resource size is not
        // known up front.
        for (int n = input.read(buf); n != -1; n = input.read(buf)) {
            bytes.write(buf, 0, n);
        }
        byte data[] = bytes.toByteArray();
        input.close();
        dummy = null;

        // The type comes from the file extension, and loose files get 0 as the third MediaResource
        // argument.
        byte type = detectType(path);
        MediaResource res = new MediaResource(data, type, 0);
        return res;
    }

    private MediaResource[] loadArray(String[] paths) throws Exception {
        int count = paths.length;
        MediaResource[] res = new MediaResource[count];

        for (int i = 0; i < count; ++i) {
            res[i] = loadSingle(paths[i]);
        }

        return res;
    }

    private String resolvePath(String name) {
        StringBuffer buf = new StringBuffer(basePath);

        // Adds a separator unless the name starts with '/', so base "/snd" and "hit.wav" give
        // "/snd/hit.wav". An empty name throws here.
        if (name.charAt(0) != '/') {
            buf.append('/');
        }
        buf.append(name);

        return buf.toString();
    }

    public static byte detectType(String path) {
        byte type = 0;

        // Extension checks are case-sensitive; .jpg and .jpeg share code 4, and unknown extensions
        // give 0.
        if (path.endsWith(".wav")) {
            type = 1;
        } else if (path.endsWith(".mid")) {
            type = 2;
        } else if (path.endsWith(".png")) {
            type = 3;
        } else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            type = 4;
        } else if (path.endsWith(".gif")) {
            type = 5;
        } else if (path.endsWith(".bmp")) {
            type = 6;
        } else if (path.endsWith(".xdf")) {
            type = 'P';
        } else if (path.endsWith(".lst")) {
            type = 'Q';
        }

        return type;
    }

    public static void setPreferXdf(boolean flag) {
        preferXdf = flag;
    }

    public static boolean isPreferXdf() {
        return preferXdf;
    }
}
