package COM.zenvenix.imp.pro;

import COM.zenvenix.FatalInternalException;
import java.io.IOException;
import java.util.Properties;

/**
 * Allocates space in the data file; its state lives in the freemap file.
 */
public class Allocator {

    public int nChunks;

    public int nAllocatedChunks;

    public int freemapLength;

    public int freespaceIndexLength;

    public int regionRover;

    public int[] freespaceIndex;

    public Allocator(int p1, int p2, boolean p3, ObjectTable.CachedFreemap freemapFile) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public int alloc(int size, int proximity) {
	throw new FatalInternalException("not written yet");
    }

    public void allocAt(int location, int size) {
	throw new FatalInternalException("not written yet");
    }

    public void free(int location, int size) {
	throw new FatalInternalException("not written yet");
    }

    public void freeAll(int maxOffset) {
	throw new FatalInternalException("not written yet");
    }

    public int getSize() {
	throw new FatalInternalException("not written yet");
    }

    public boolean checkFree(int location, int size) {
	throw new FatalInternalException("not written yet");
    }

    public void flushBuffer() {
	throw new FatalInternalException("not written yet");
    }

    public void close() throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void begin() {
	throw new FatalInternalException("not written yet");
    }

    public void abort() {
	throw new FatalInternalException("not written yet");
    }

    public void getCounters(Properties props, boolean resetCounters) {
	throw new FatalInternalException("not written yet");
    }
}
