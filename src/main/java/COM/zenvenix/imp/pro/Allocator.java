package COM.zenvenix.imp.pro;

import COM.zenvenix.FatalInternalException;
import java.io.IOException;
import java.util.Properties;

/**
 * Allocates space in the data file; its state lives in the freemap file.
 * The data file is cut into chunks; the freemap holds one bit a chunk (set when allocated),
 * after the freemap file's header, in regions of a fixed number of chunks. The freespace index
 * holds the number of free chunks of each region, so full regions are skipped. nChunks is the
 * extent of the data file in chunks. Between begin and writing the header, changes stay in
 * memory, so abort can go back to what begin saw.
 */
public class Allocator {

    public int nChunks;

    public int nAllocatedChunks;

    /** Bytes of the freemap: freespaceIndexLength regions. */
    public int freemapLength;

    public int freespaceIndexLength;

    /** The region where the last search succeeded and the next one begins. */
    public int regionRover;

    public int[] freespaceIndex;

    private int regionChunks;
    private int chunkSize;
    private ObjectTable.CachedFreemap file;

    /** The freemap, read from the file when first needed; null until then. */
    private byte[] map;
    private int dirtyLow = Integer.MAX_VALUE, dirtyHigh;

    // the state begin saw
    private int savedNChunks, savedNAllocatedChunks, savedFreemapLength, savedFreespaceIndexLength,
	savedRegionRover;
    private int[] savedFreespaceIndex;

    private int countAlloc;
    private int countFree;

    /**
     * regionChunks chunks a region (at most 32767), chunkSize bytes a chunk; the third argument
     * is not used.
     */
    public Allocator(int regionChunks, int chunkSize, boolean p3, ObjectTable.CachedFreemap freemapFile) {
	this.regionChunks = regionChunks;
	this.chunkSize = chunkSize;
	file = freemapFile;
	freespaceIndex = new int[0];
    }

    /**
     * The offset of size free bytes, a multiple of proximity when that is not 0. The first
     * run that fits from the rover on is taken; else the data file grows.
     */
    public int alloc(int size, int proximity) {
	countAlloc++;
	map();
	// Chunks needed, rounded up: size 1000 with chunkSize 256 takes 4 chunks.
	int n = (size + chunkSize - 1) / chunkSize;
	// Alignment in chunks. A proximity below one chunk, or 0, gives 1, meaning any chunk:
	// proximity 1024 with chunkSize 256 aligns runs to every 4th chunk.
	int step = Math.max(1, proximity / chunkSize);
	int mapChunks = freespaceIndexLength * regionChunks;
	// A rover past the last region makes the first search empty, so the search starts over from 0.
	int rover = Math.min(regionRover, freespaceIndexLength) * regionChunks;
	// Search from the rover to the end first, then wrap to the chunks before it.
	int start = search(rover, mapChunks, n, step, mapChunks);
	if (start < 0)
	    start = search(0, rover, n, step, mapChunks);
	// Nothing fits: the run starts just after the last allocated chunk, and set grows the map to
	// hold it.
	if (start < 0) {
	    // after the last allocated chunk
	    start = mapChunks;
	    while (start > 0 && !isSet(start - 1))
		start--;
	    start = align(start, step);
	}
	set(start, start + n, true);
	// The next search begins in the region of this run.
	regionRover = start / regionChunks;
	return start * chunkSize;
    }

    private int search(int from, int to, int n, int step, int mapChunks) {
	int s = align(from, step);
	// A run must end inside the map. Runs past its end are left to the growth path of alloc.
	while (s < to && s + n <= mapChunks) {
	    int r = s / regionChunks;
	    // A full region has no room for any run starting in it, so jump to the first aligned chunk
	    // of the next region.
	    if (freespaceIndex[r] == 0) {
		s = align((r + 1) * regionChunks, step);
		continue;
	    }
	    int used = -1;
	    // Scanning the candidate run from its end finds the last used chunk, so the next candidate
	    // can begin past it.
	    for (int c = s + n - 1; c >= s; c--)
		if (isSet(c)) {
		    used = c;
		    break;
		}
	    if (used < 0)
		return s;
	    s = align(used + 1, step);
	}
	return -1;
    }

    private static int align(int chunk, int step) {
	// Rounds up to a multiple of step: chunk 5 with step 4 gives 8.
	return (chunk + step - 1) / step * step;
    }

    public void allocAt(int location, int size) {
	map();
	set(location / chunkSize, (location + size + chunkSize - 1) / chunkSize, true);
    }

    public void free(int location, int size) {
	countFree++;
	map();
	set(location / chunkSize, (location + size + chunkSize - 1) / chunkSize, false);
    }

    /** Makes everything below maxOffset free, and the data file that long. */
    public void freeAll(int maxOffset) {
	nChunks = (maxOffset + chunkSize - 1) / chunkSize;
	freespaceIndexLength = (nChunks + regionChunks - 1) / regionChunks;
	// Each region takes regionChunks / 8 bytes of the map, one bit a chunk.
	freemapLength = freespaceIndexLength * (regionChunks / 8);
	map = new byte[freemapLength];
	freespaceIndex = new int[freespaceIndexLength];
	for (int r = 0; r < freespaceIndexLength; r++)
	    freespaceIndex[r] = regionChunks;
	nAllocatedChunks = 0;
	regionRover = 0;
	// The whole new map is dirty, so the next flush overwrites everything in the file.
	dirtyLow = 0;
	dirtyHigh = freemapLength;
    }

    /** The size of the data file in bytes. */
    public int getSize() {
	return nChunks * chunkSize;
    }

    public boolean checkFree(int location, int size) {
	map();
	for (int c = location / chunkSize; c < (location + size + chunkSize - 1) / chunkSize; c++)
	    if (c < freespaceIndexLength * regionChunks && isSet(c))
		return false;
	return true;
    }

    /** Writes the changed part of the freemap to the file. */
    public void flushBuffer() {
	// Nothing to write if the map was never read or nothing changed since the last flush.
	if (map == null || dirtyLow >= dirtyHigh)
	    return;
	try {
	    synchronized (file.getSCRAF()) {
		// The freemap starts after the file's header.
		file.seek(file.FREEMAP_HEADER_SIZE + dirtyLow);
		file.write(map, dirtyLow, dirtyHigh - dirtyLow);
	    }
	} catch (IOException e) {
	    throw new FatalInternalException("IOException writing the freemap: " + e);
	}
	dirtyLow = Integer.MAX_VALUE;
	dirtyHigh = 0;
    }

    public void close() {
	map = null;
    }

    public void begin() {
	savedNChunks = nChunks;
	savedNAllocatedChunks = nAllocatedChunks;
	savedFreemapLength = freemapLength;
	savedFreespaceIndexLength = freespaceIndexLength;
	savedRegionRover = regionRover;
	// The array is shared, not copied. set clones it before its first change, so the saved index
	// keeps what begin saw.
	savedFreespaceIndex = freespaceIndex;
    }

    /** Goes back to the state of begin; the freemap is read again from the file. */
    public void abort() {
	nChunks = savedNChunks;
	nAllocatedChunks = savedNAllocatedChunks;
	freemapLength = savedFreemapLength;
	freespaceIndexLength = savedFreespaceIndexLength;
	regionRover = savedRegionRover;
	freespaceIndex = savedFreespaceIndex;
	// Dropping the map makes map() read it again from the file on next use.
	map = null;
	dirtyLow = Integer.MAX_VALUE;
	dirtyHigh = 0;
    }

    public void getCounters(Properties props, boolean resetCounters) {
	props.put("COM.zenvenix.imp.pro.Allocator.countAlloc", Integer.toString(countAlloc));
	props.put("COM.zenvenix.imp.pro.Allocator.countFree", Integer.toString(countFree));
	if (resetCounters)
	    countAlloc = countFree = 0;
    }

    private void map() {
	if (map == null) {
	    map = new byte[freemapLength];
	    // An empty freemap has nothing to read.
	    if (freemapLength == 0)
		return;
	    try {
		synchronized (file.getSCRAF()) {
		    file.seek(file.FREEMAP_HEADER_SIZE);
		    file.readFully(map, 0, freemapLength);
		}
	    } catch (IOException e) {
		throw new FatalInternalException("IOException reading the freemap: " + e);
	    }
	}
    }

    private boolean isSet(int chunk) {
	// Chunk c is bit c & 7 of byte c >> 3: chunk 10 is bit 2 of byte 1.
	return (map[chunk >> 3] & (1 << (chunk & 7))) != 0;
    }

    /** Sets or clears the bits of chunks from to end, growing the freemap as needed. */
    private void set(int from, int end, boolean allocated) {
	// Grows in whole regions so end is covered.
	if (end > freespaceIndexLength * regionChunks)
	    grow((end + regionChunks - 1) / regionChunks);
	// Copy on write, so the array saved by begin stays as it was.
	if (freespaceIndex == savedFreespaceIndex)
	    freespaceIndex = freespaceIndex.clone();
	for (int c = from; c < end; c++) {
	    // Only bits that actually flip change the counts, so freeing a free chunk or allocating an
	    // allocated one counts nothing.
	    if (isSet(c) != allocated) {
		map[c >> 3] ^= 1 << (c & 7);
		freespaceIndex[c / regionChunks] += allocated ? -1 : 1;
		nAllocatedChunks += allocated ? 1 : -1;
	    }
	}
	// nChunks only grows. Freeing the last chunks does not shrink the data file.
	if (allocated && end > nChunks)
	    nChunks = end;
	// Dirty byte range widens to the bytes of the chunks touched: chunks 10 to 20 give bytes 1 up
	// to 3.
	dirtyLow = Math.min(dirtyLow, from >> 3);
	dirtyHigh = Math.max(dirtyHigh, (end + 7) >> 3);
    }

    private void grow(int regions) {
	byte[] m = new byte[regions * (regionChunks / 8)];
	// The old bytes keep their place. Bytes added for new regions start at zero, meaning free.
	System.arraycopy(map, 0, m, 0, freemapLength);
	map = m;
	int[] index = new int[regions];
	System.arraycopy(freespaceIndex, 0, index, 0, freespaceIndexLength);
	for (int r = freespaceIndexLength; r < regions; r++)
	    index[r] = regionChunks;
	freespaceIndex = index;
	freespaceIndexLength = regions;
	// the file may hold the old freespace index where the new regions go
	dirtyLow = Math.min(dirtyLow, freemapLength);
	// Everything from the old end to the new end must reach the file.
	dirtyHigh = m.length;
	freemapLength = m.length;
    }
}
