package COM.zenvenix.imp.pro;

import COM.zenvenix.FatalInternalException;
import java.io.IOException;

/**
 * A data output stream into a growable byte array.
 */
public class ByteArrayDataOutputStream {

    public ByteArrayDataOutputStream(int initialSize) {
	throw new FatalInternalException("not written yet");
    }

    public void reset() {
	throw new FatalInternalException("not written yet");
    }

    public void write(byte[] b) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void writeByte(int v) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void writeShort(int v) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void writeInt(int v) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public int size() {
	throw new FatalInternalException("not written yet");
    }

    public byte[] getBytes() {
	throw new FatalInternalException("not written yet");
    }
}
