package COM.zenvenix.imp.dbms.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes XDR records with RFC 1831 record marking.
 * A record goes out in fragments of at most the buffer size, each
 * behind a 4-byte header holding its length, with the top bit set on
 * the last fragment.
 */
public class XdrOutputStream {

    // The stream to the server.
    private OutputStream out;

    // The fragment being built; its first 4 bytes are left for the header.
    private byte[] buf;
    /**
     * count starts at 4 and returns to 4 after each fragment, leaving room for the header.
     */
    private int count = 4;

    public XdrOutputStream(OutputStream out, int bufferSize) {
	this.out = out;
	buf = new byte[bufferSize];
    }

    public void writeInt(int v) throws IOException {
	// An int is never split across fragments.
	if (count + 4 > buf.length)
	    sendFragment(false);
	buf[count++] = (byte) (v >>> 24);
	buf[count++] = (byte) (v >>> 16);
	buf[count++] = (byte) (v >>> 8);
	buf[count++] = (byte) v;
    }

    public void writeString(String s) throws IOException {
	writeBytes(s.getBytes("UTF8"));
    }

    /**
     * Write variable-length opaque data: the length, the bytes, and
     * zeros up to a multiple of 4.
     */
    public void writeBytes(byte[] b) throws IOException {
	writeInt(b.length);
	// e.g. length 5 pads to 8; length 8 stays 8.
	int padded = (b.length + 3) & ~3;
	for (int i = 0; i < padded; i++) {
	    // Unlike ints, opaque bytes may be split across fragments.
	    if (count == buf.length)
		sendFragment(false);
	    buf[count++] = i < b.length ? b[i] : 0;
	}
    }

    public void writeBoolean(boolean b) throws IOException {
	writeInt(b ? 1 : 0);
    }

    /**
     * Send what is left of the record as its last fragment.
     */
    public void endOfRecord() throws IOException {
	sendFragment(true);
	// Flushed only at the end of a record; earlier fragments may wait in out.
	out.flush();
    }

    private void sendFragment(boolean last) throws IOException {
	int len = count - 4;
	// The top bit marks the last fragment; e.g. a last fragment of 12 bytes gets header
	// 0x8000000c.
	buf[0] = (byte) ((len >>> 24) | (last ? 0x80 : 0));
	buf[1] = (byte) (len >>> 16);
	buf[2] = (byte) (len >>> 8);
	buf[3] = (byte) len;
	out.write(buf, 0, count);
	count = 4;
    }
}
