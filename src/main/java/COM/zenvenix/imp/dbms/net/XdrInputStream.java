package COM.zenvenix.imp.dbms.net;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads XDR records with RFC 1831 record marking.
 * skipRecord moves to the next record; the reads then take their data
 * from that record's fragments and fail past its end.
 */
public class XdrInputStream {

    // The stream from the server.
    private DataInputStream in;

    // Bytes left in the current fragment, and whether it is the last of its record.
    private int remaining = 0;
    /**
     * With nothing remaining and lastFragment true, any read before skipRecord throws
     * ReadPastEndException.
     */
    private boolean lastFragment = true;

    public XdrInputStream(InputStream in, int bufferSize) {
	this.in = new DataInputStream(new BufferedInputStream(in, bufferSize));
    }

    public int readInt() throws IOException {
	// Big-endian, as XDR requires; e.g. bytes 00 00 01 02 give 258.
	return (read() << 24) | (read() << 16) | (read() << 8) | read();
    }

    public String readString() throws IOException {
	return new String(readBytes(), "UTF8");
    }

    /**
     * Read variable-length opaque data written as a length, the bytes
     * and zeros up to a multiple of 4.
     */
    public byte[] readBytes() throws IOException {
	int len = readInt();
	// A negative length makes the allocation throw NegativeArraySizeException.
	byte[] b = new byte[len];
	for (int i = 0; i < len; i++)
	    b[i] = (byte) read();
	// e.g. len 5 reads 3 pad bytes; len 8 reads none.
	for (int i = len; (i & 3) != 0; i++)
	    read();
	return b;
    }

    /**
     * Skip what is left of the current record, then wait for the next
     * one to begin.
     */
    public void skipRecord() throws IOException {
	// Drains the current record; the final readHeader then blocks until the next one starts.
	while (remaining > 0 || !lastFragment) {
	    if (remaining == 0)
		readHeader();
	    else {
		in.readByte();
		// skipBytes may skip fewer than asked, so remaining drops by what it skipped plus the byte
		// read.
		remaining -= 1 + in.skipBytes(remaining - 1);
	    }
	}
	readHeader();
    }

    private int read() throws IOException {
	// A non-last fragment of length 0 is passed over.
	while (remaining == 0) {
	    if (lastFragment)
		throw new ReadPastEndException();
	    readHeader();
	}
	remaining--;
	return in.readUnsignedByte();
    }

    private void readHeader() throws IOException {
	int header = in.readInt();
	// The top bit marks the last fragment; the low 31 bits are its length.
	lastFragment = (header & 0x80000000) != 0;
	remaining = header & 0x7fffffff;
    }
}
