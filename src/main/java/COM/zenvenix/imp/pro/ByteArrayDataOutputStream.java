package COM.zenvenix.imp.pro;

import java.io.IOException;

/**
 * A data output stream into a growable byte array.
 */
public class ByteArrayDataOutputStream {

    private byte[] buf;
    private int count;

    public ByteArrayDataOutputStream(int initialSize) {
	buf = new byte[initialSize];
    }

    public void reset() {
	// Keeps the array, so earlier bytes beyond size() remain in it.
	count = 0;
    }

    public void write(byte[] b) throws IOException {
	// Grows to twice the length, or to exactly what is needed if that is more. An initial size of
	// 0 still works.
	room(b.length);
	System.arraycopy(b, 0, buf, count, b.length);
	count += b.length;
    }

    public void writeByte(int v) throws IOException {
	room(1);
	buf[count++] = (byte) v;
    }

    public void writeShort(int v) throws IOException {
	room(2);
	// Big-endian: the high byte comes first.
	buf[count++] = (byte) (v >>> 8);
	buf[count++] = (byte) v;
    }

    public void writeInt(int v) throws IOException {
	room(4);
	// Big-endian, most significant byte first.
	buf[count++] = (byte) (v >>> 24);
	buf[count++] = (byte) (v >>> 16);
	buf[count++] = (byte) (v >>> 8);
	buf[count++] = (byte) v;
    }

    public int size() {
	return count;
    }

    /** The backing array, valid up to size(). */
    public byte[] getBytes() {
	return buf;
    }

    private void room(int n) {
	if (count + n > buf.length) {
	    byte[] b = new byte[Math.max(count + n, 2 * buf.length)];
	    System.arraycopy(buf, 0, b, 0, count);
	    buf = b;
	}
    }
}
