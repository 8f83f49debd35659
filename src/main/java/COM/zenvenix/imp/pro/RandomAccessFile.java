package COM.zenvenix.imp.pro;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.Session;
import java.io.File;
import java.io.IOException;

/**
 * A random access file with cross-process and per-transaction locks.
 */
public class RandomAccessFile {

    public RandomAccessFile(String name, String mode, boolean shouldLock) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public static File getExclusiveLock(String canonicalPath) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public int read(byte[] b, int off, int len) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void write(byte[] b, int off, int len) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void seek(long pos) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public long length() throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public byte readByte() throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public short readShort() throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public int readInt() throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public String readUTF() throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void writeInt(int v) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void forceOutput() throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void close(Session session) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void lock(boolean exclusiveWrite, boolean exclusiveRead) {
	throw new FatalInternalException("not written yet");
    }

    public void unlock(Session session) {
	throw new FatalInternalException("not written yet");
    }

    public int read() throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public int read(byte[] b) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void write(int b) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void write(byte[] b) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public long getFilePointer() throws IOException {
	throw new FatalInternalException("not written yet");
    }
}
