package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    /**
     * Fills out[k] with the entry named names[k]. Slots whose names are absent stay unchanged, and
     * an IOException ends loading while keeping entries already read.
     */
    public static final void loadBundle(String bundle, String[] names, Object[] out) {
        System.gc();
        DataInputStream in = new DataInputStream(
                bundle.getClass().getResourceAsStream(bundle + ".b2i"));
        try {
            in.skipBytes(4);
            int maxSize = in.readShort();
            // One buffer sized to the bundle's stated maximum is shared by every image entry, with
            // room for the header that type 2 entries get in front.
            byte[] buf = new byte[maxSize + 16];
            int imgCt = in.readByte(),
                    sndCt = in.readByte();
            // Type 2 entries are stored without this 16-byte header, which is copied in front of
            // their data before decoding.
            byte[] header = new byte[16];
            in.readFully(header);
            for (int i = 0, found; i < (imgCt + sndCt); ++i) {
                String name = in.readUTF();
                int type = in.readByte() & 0xff;
                int size = in.readShort();
                int mapping = -1;
                for (found = 0; found < names.length; ++found) {
                    if (names[found].equals(name)) {
                        mapping = found;
                        break;
                    }
                }
                // Entries not asked for are skipped by their size.
                if (mapping == -1) {
                    in.readFully(new byte[size]);
                    continue;
                }
                // Type 0 entries are kept as raw bytes in their own array.
                if (type == 0) {
                    if (size > 0) {
                        out[mapping] = new byte[size];
                        in.readFully((byte[]) out[mapping], 0, size);
                    }
                } else if (type == 2) {
                    if (size > 0) {
                        System.arraycopy(header, 0, buf, 0, header.length);
                        in.readFully(buf, 16, size);
                        out[mapping] = Image.createImage(buf, 0, size + 16);
                    }
                } else {
                    if (size > 0) {
                        in.readFully(buf, 0, size);
                        out[mapping] = Image.createImage(buf, 0, size);
                    }
                }
            }
            System.gc();
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
